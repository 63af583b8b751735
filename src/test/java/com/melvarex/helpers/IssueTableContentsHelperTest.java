package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.stubserver.KioskServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An issue's table of contents is downloaded and cached under its own id: a supplement's cached
 * contents ("PLS-579-S") never stand for its parent's ("PLS-579"), and the answer comes back even
 * if memory is collected meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueTableContentsHelperTest {

    private KioskServer kioskServer;

    @Before
    public void setUp() throws Exception {
        kioskServer = KioskTestSupport.startServer();
        KioskTestSupport.setDeviceId();
    }

    @Test
    public void parentContentsAreDownloadedBesideTheSupplementsCachedOnes() throws Exception {
        File cacheFolder = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);
        cacheFolder.mkdirs();
        File supplementContents = new File(cacheFolder, "PLS-579-S_3.conts");
        Files.write(supplementContents.toPath(), "[{\"category\":\"Supplément\"}]".getBytes(StandardCharsets.UTF_8));
        Issue parent = new Issue();
        parent.fillObjectFromJSON(new JSONObject().put("contentId", "PLS-579").put("publicationDate", "2026-11-01")
                .put("tableOfContentsURL", kioskServer.getRoot() + "toc/PLS-579.json").put("tableOfContentsTimestamp", 5));
        IssueTableContentsHelper issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
        final String[] received = {null};

        issueTableContentsHelper.loadTableOfContentsForIssue(parent, data -> received[0] = data);
        System.gc(); // a collection while the file downloads must not lose the answer
        KioskTestSupport.waitUntil("parent table of contents", () -> received[0] != null);

        assertTrue(received[0], new File(cacheFolder, "PLS-579_5.conts").exists());
        assertTrue(supplementContents.exists());
        assertEquals(new JSONArray(received[0]).length(),
                issueTableContentsHelper.getIssueTableOfContentsThemeList().size());
    }
}
