/*
 * Drives DownloadManager end to end against the in-process stub server: each test starts the data
 * chain, queues issue PLS-580 through DownloadIssueAction, then polls with
 * KioskTestSupport.waitUntil, which idles the main looper and delivers any started DownloadService
 * commands between checks. Tests that mean to interrupt a transfer set the system property
 * "kiosk.server.bytesPerSecond" before starting it. They clear it before resuming, and the @After
 * clears it again so the next test starts without it. An issue counts as installed only when three
 * signals agree: the download list is empty, its JSON file is in its folder, and
 * LocalStorageManager reports it on storage.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.stubserver.KioskServer;
import com.melvarex.utils.GenericFileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * An issue downloads into its folder (PDF, enrichment, reflow, its encrypted description), can be
 * paused and resumed from where it stopped, and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static KioskServer server;
    /**
     * Hosts the DownloadManager and WorkerFragment fragments added by startDataChain; destroyed
     * after each test.
     */
    private ActivityController<FragmentActivity> activityController;
    private DownloadManager downloadManager;
    private Issue issue;
    private File issueFolder;

    @BeforeClass
    public static void startServer() {
        // KioskServer.shared() hands back one shared instance, so every test in the class talks to
        // the same server and request log.
        server = KioskTestSupport.startServer();
    }

    @Before
    public void startDownloadManager() throws Exception {
        // Clears the managers' static instances, loads the app data and waits until PLS-580 is
        // known, so the lookup below finds a real issue rather than a nil one.
        activityController = KioskTestSupport.startDataChain();
        // Must follow startDataChain, which cleared the static DownloadManager field and added a
        // new DownloadManager fragment to the activity.
        downloadManager = DownloadManager.getDownloadManager();
        issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-580");
        // ALL asks for every part, which is why the first test can expect the PDF, the enrichment
        // and the reflow files together.
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        issueFolder = new File(issue.getLocalStoragePath());
    }

    @After
    public void stopDownloadManager() {
        // Cleared here as well, so a test that fails before clearing it does not leave it set for
        // the next one.
        System.clearProperty("kiosk.server.bytesPerSecond");
        activityController.destroy();
    }

    @Test
    public void issueDownloadsIntoItsFolder() throws Exception {
        DownloadIssueAction.execute(activityController.get(), issue);
        waitForInstalledIssue();

        // Matching the issue's declared pdfSize byte for byte shows the final PDF is complete.
        assertEquals(issue.pdfSize, new File(issueFolder, "PLS-580.pdf").length());
        assertTrue(new File(issueFolder, "enrichment/published_v1.json").exists());
        assertTrue(new File(issueFolder, "enrichment/galerie-1.png").exists());
        assertTrue(new File(issueFolder, "enrichment/film.mp4").exists());
        assertTrue(new File(issueFolder, "enrichment/entretien.wav").exists());
        assertTrue(new File(issueFolder, "reflow/reflow.json").exists());
        // The issue's description is stored encrypted, so it is read back through the decrypting
        // helper before it is parsed.
        JSONObject storedIssue = new JSONObject(
                GenericFileUtils.readEncryptedFileFromExternalStorage(issueFolder.getPath(), "PLS-580.json"));
        assertEquals("PLS-580", storedIssue.getString("contentId"));
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        System.setProperty("kiosk.server.bytesPerSecond", "1024");
        final File pdfPart = new File(issueFolder, "PLS-580.pdf_tmp");
        DownloadIssueAction.execute(activityController.get(), issue);
        // Waiting for some progress makes the stop below interrupt a transfer already under way,
        // not one still queued.
        KioskTestSupport.waitUntil("first bytes", () -> downloadManager.getCurrentlyDownloadingIssueProgress() > 0);

        downloadManager.stopDownload();
        // The stopped transfer keeps what it received in the partial file.
        KioskTestSupport.waitUntil("pause", () -> !downloadManager.isDownloadRunning() && pdfPart.length() > 0);
        // Strictly smaller than pdfSize proves the pause cut the PDF short, so the resume has
        // bytes left to fetch.
        assertTrue(pdfPart.length() < issue.pdfSize);
        // The paused issue stays the current one, which continueDownloadForIssue relies on to pick
        // it up again.
        assertEquals(issue.contentId, downloadManager.getCurrentlyDownloadingIssue().contentId);

        // Cleared before resuming so the rest of the PDF can arrive within the 20-second limit of
        // waitUntil.
        System.clearProperty("kiosk.server.bytesPerSecond");
        downloadManager.continueDownloadForIssue(issue);
        waitForInstalledIssue();

        List<KioskServer.ReceivedRequest> pdfRequests = server.getReceivedRequests("files/PLS-580.pdf");
        // The last PDF request is the one sent on resume.
        String resumeRange = pdfRequests.get(pdfRequests.size() - 1).range;
        assertNotNull(resumeRange);
        // The range must start past zero and leave its end open: "bytes=4096-" matches, while
        // "bytes=0-" or "bytes=0-4095" do not.
        assertTrue(resumeRange.matches("bytes=[1-9][0-9]*-"));
        assertEquals(issue.pdfSize, new File(issueFolder, "PLS-580.pdf").length());
    }

    @Test
    public void completePartialPdfIsInstalledWithoutDownloading() throws Exception {
        // Left by a run that stopped after the PDF's last byte.
        issueFolder.mkdirs();
        // A partial file exactly pdfSize bytes long; the cast to int limits this setup to PDFs
        // under 2 GiB.
        Files.write(new File(issueFolder, "PLS-580.pdf_tmp").toPath(), new byte[(int) issue.pdfSize]);

        DownloadIssueAction.execute(activityController.get(), issue);
        waitForInstalledIssue();

        assertEquals(issue.pdfSize, new File(issueFolder, "PLS-580.pdf").length());
        // Reflow present shows the run went on to the other parts after taking the PDF from the
        // partial file.
        assertTrue(new File(issueFolder, "reflow/reflow.json").exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        System.setProperty("kiosk.server.bytesPerSecond", "1024");
        final File pdfPart = new File(issueFolder, "PLS-580.pdf_tmp");
        DownloadIssueAction.execute(activityController.get(), issue);
        KioskTestSupport.waitUntil("first bytes", () -> downloadManager.getCurrentlyDownloadingIssueProgress() > 0);

        downloadManager.cancelDownload(issue);
        // An empty download list marks the end of the cancellation.
        KioskTestSupport.waitUntil("cancellation", () -> downloadManager.getDownloadsList().isEmpty());

        // Cancelling removes the partial file as well as any final PDF, unlike the pause, which
        // keeps the partial file.
        assertFalse(pdfPart.exists());
        assertFalse(new File(issueFolder, "PLS-580.pdf").exists());
    }

    @Test
    public void cancellingThePausedIssueStartsTheNextOne() throws Exception {
        System.setProperty("kiosk.server.bytesPerSecond", "1024");
        // A second issue queued behind PLS-580, so that cancelling the paused one leaves another
        // to download.
        final Issue next = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-578");
        next.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(activityController.get(), issue);
        DownloadIssueAction.execute(activityController.get(), next);
        KioskTestSupport.waitUntil("first bytes", () -> downloadManager.getCurrentlyDownloadingIssueProgress() > 0);
        downloadManager.stopDownload();
        KioskTestSupport.waitUntil("pause", () -> !downloadManager.isDownloadRunning());

        System.clearProperty("kiosk.server.bytesPerSecond");
        // No continue call follows: the test expects the cancellation alone to move the manager on
        // to the queued issue.
        downloadManager.cancelDownload(issue);

        KioskTestSupport.waitUntil("the next issue", () -> downloadManager.getDownloadsList().isEmpty()
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(next));
    }

    /**
     * Polls the three installation signals named above; used after every full download of PLS-580.
     */
    private void waitForInstalledIssue() throws Exception {
        KioskTestSupport.waitUntil("installed issue", () -> downloadManager.getDownloadsList().isEmpty()
                && new File(issueFolder, "PLS-580.json").exists()
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }
}
