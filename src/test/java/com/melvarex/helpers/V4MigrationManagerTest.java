/*
 * Sets up on shadowed external storage what the previous app version left behind, then starts the
 * app's data chain and waits until the issue is reported on storage. That layout is an issue
 * folder holding its encrypted JSON and a PDF, plus an encrypted data file listing the issue as
 * consumable. The assertions check that the PDF and the saved pdfFileTime reach the folder the
 * current issue model points to, that the old folder is gone and that the issue counts as owned.
 * The server starts once per class; the @After hook destroys the controller from startDataChain,
 * so each test must call startDataChain before it ends.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An issue kept by the previous version of the app (its folder in the old media path, owned
 * through the old data file) is moved into the current issues folder at start.
 */
@RunWith(RobolectricTestRunner.class)
public class V4MigrationManagerTest {

    private ActivityController<FragmentActivity> activityController;

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @After
    public void stopDataChain() {
        activityController.destroy();
    }

    @Test
    public void previousVersionIssueIsMovedAtStart() throws Exception {
        KioskTestSupport.setDeviceId();
        // The old media path is the package folder under Android/data on external storage; both
        // the issue folder and the hidden .json data folder are built from it.
        String v4MediaPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName();
        File v4IssueFolder = new File(v4MediaPath + "/issues/HS-120");
        v4IssueFolder.mkdirs();
        // Written encrypted, the way the app reads issue metadata, with pdfFileTime 1500 so the
        // migrated copy can be compared against a known value.
        GenericFileUtils.saveEncryptedDataInExternalStorage(v4IssueFolder.getPath(), "HS-120.json",
                new JSONObject().put("contentId", "HS-120").put("pdfFileTime", 1500).toString());
        // Only the PDF's presence is checked after the move, so a bare PDF header is enough
        // content.
        Files.write(new File(v4IssueFolder, "HS-120.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        // The old data file lists HS-120 among consumable issues; the final isIssueOwned assertion
        // holds only if this list is carried over.
        GenericFileUtils.saveEncryptedDataInExternalStorage(v4MediaPath + "/.json", "app_data",
                new JSONObject().put("consumableIssuesList", new JSONArray().put("HS-120")).toString());

        activityController = KioskTestSupport.startDataChain();
        final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // waitUntil polls the condition, so the assertions below run only once the moved issue is
        // seen on storage.
        KioskTestSupport.waitUntil("migrated issue", () ->
                localStorageManager.isIssueOnStorage(genericMagDataHolder.getIssueByContentId("HS-120")));

        // The target folder is read from the issue model rather than built by hand, so the test
        // follows wherever the current issues folder is.
        File migratedFolder = new File(genericMagDataHolder.getIssueByContentId("HS-120").getLocalStoragePath());
        assertTrue(new File(migratedFolder, "HS-120.pdf").exists());
        JSONObject migratedIssue = new JSONObject(
                GenericFileUtils.readEncryptedFileFromExternalStorage(migratedFolder.getPath(), "HS-120.json"));
        assertEquals(1500, migratedIssue.getLong("pdfFileTime"));
        // The old folder must be gone, so a copy that leaves the source behind fails here.
        assertFalse(v4IssueFolder.exists());
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(genericMagDataHolder.getIssueByContentId("HS-120")));
    }
}
