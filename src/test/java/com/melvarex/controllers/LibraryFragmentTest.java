/*
 * Drives MainActivity under Robolectric against the stub server, downloads a free issue with
 * FreeIssueDownload, then works the my-editions tab through ScreenTaps. The tests check what the
 * library's deletion mode does to the back button, to a running download's cover layer and to the
 * storage bar. Events posted on the default EventBus, followed by idling the main looper, deliver
 * the updates the screen listens to. A tab's views are looked up only after ScreenTaps.tapTab
 * returns its fragment, because that fragment's view exists only once the tab is shown.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.views.library.LibraryView;
import com.melvarex.views.widget.ToolbarWidget;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * My editions: a downloaded issue is listed, back leaves the deletion mode (on this tab only) and
 * keeps a running download's progress shown, and a selected issue is deleted from storage once the
 * deletion is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    /**
     * Runs once for the class, before any test, so every screen loads its issues and feeds from
     * the local stub server.
     */
    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    /**
     * The issue returned by the download holds the folder where its PDF was written. A grid count
     * of 1 shows that the downloaded issue is the only entry in the library.
     */
    @Test
    public void downloadedIssueIsListedThenDeleted() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        final Issue issue = FreeIssueDownload.download(main, true);
        File issueFolder = new File(issue.getLocalStoragePath());
        assertTrue(new File(issueFolder, "PLS-578.pdf").exists());

        Fragment library = ScreenTaps.tapTab(main, R.string.my_editions);
        LibraryView libraryView = library.getView().findViewById(R.id.library_view);
        ToolbarWidget toolbar = library.getView().findViewById(R.id.toolbar);
        final RecyclerView grid = ScreenTaps.find(libraryView, RecyclerView.class);
        assertEquals(1, grid.getAdapter().getItemCount());

        // First round: enter deletion mode, then press back. Back must end the mode, and with no
        // toast counted the press was taken by the library rather than by the activity's exit
        // prompt.
        ScreenTaps.tapMenuItem(toolbar, R.id.action_delete);
        assertTrue(libraryView.isDeletionModeActivated());
        main.onBackPressed();
        assertFalse(libraryView.isDeletionModeActivated());
        assertEquals(0, ShadowToast.shownToastCount());

        // Second round: enter the mode, select the first cover, ask to delete the selection and
        // confirm the dialog. Idling the looper lets the work posted by the click run.
        ScreenTaps.tapMenuItem(toolbar, R.id.action_delete);
        ScreenTaps.tapItem(grid, 0);
        ScreenTaps.tapMenuItem(toolbar, R.id.action_delete_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Removal from storage and the grid refresh are not awaited by the click, so the test
        // polls until both agree that the issue is gone. Once the deletion is done, the mode has
        // ended too.
        KioskTestSupport.waitUntil("the deletion", () ->
                !LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)
                        && grid.getAdapter().getItemCount() == 0);
        assertFalse(new File(issueFolder, "PLS-578.pdf").exists());
        assertFalse(libraryView.isDeletionModeActivated());
    }

    /**
     * Deletion mode is left on in the library, then the home tab is shown. Back must give the
     * activity's exit toast, which shows that the hidden library does not take the press.
     */
    @Test
    public void backOnAnotherTabIsNotTakenByTheLibrarysDeletionMode() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        FreeIssueDownload.download(main, true);
        Fragment library = ScreenTaps.tapTab(main, R.string.my_editions);
        ScreenTaps.tapMenuItem((ToolbarWidget) library.getView().findViewById(R.id.toolbar), R.id.action_delete);

        ScreenTaps.tapTab(main, R.string.home);
        main.onBackPressed();

        assertEquals(main.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A RUNNING event at 40 percent arrives while the check marks show. After back ends the mode,
     * the first cover's layer must still be visible, so leaving the mode does not hide the
     * progress.
     */
    @Test
    public void downloadProgressStaysOnTheCoverOnceDeletionModeEnds() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        Issue issue = FreeIssueDownload.download(main, true);
        Fragment library = ScreenTaps.tapTab(main, R.string.my_editions);
        LibraryView libraryView = library.getView().findViewById(R.id.library_view);
        ScreenTaps.tapMenuItem((ToolbarWidget) library.getView().findViewById(R.id.toolbar), R.id.action_delete);

        // An update of the issue is downloading while the check marks show.
        IssueDownloadEvent running = new IssueDownloadEvent(issue.contentId, IssueDownloadEvent.DownloadState.RUNNING);
        running.setProgress(40);
        // The post is followed by an idle so that the subscriber has handled the progress before
        // back is pressed.
        EventBus.getDefault().post(running);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(libraryView.isDeletionModeActivated());
        assertEquals(View.VISIBLE, libraryView.getCoverViewAtIndex(0).getCoverLayerView().getVisibility());
    }

    /**
     * The data partition is registered with 1000 blocks and 0 free or available blocks, so the bar
     * is hidden when the tab opens. Registering 250 of 1000 available and posting
     * UnlockContentEvent makes the library read the stats again and show the bar.
     */
    @Test
    public void diskSpaceBarComesBackOnceSpaceIsFree() throws Exception {
        String dataPath = Environment.getDataDirectory().getPath();
        ShadowStatFs.registerStats(dataPath, 1000, 0, 0);
        MainActivity main = ScreenTaps.startMainActivity().get();
        Fragment library = ScreenTaps.tapTab(main, R.string.my_editions);
        View spaceBar = library.getView().findViewById(R.id.space_view_progress_bar);
        assertEquals(View.GONE, spaceBar.getVisibility());

        ShadowStatFs.registerStats(dataPath, 1000, 250, 250);
        EventBus.getDefault().post(new UnlockContentEvent());
        // The event's handling runs on the main looper, so the bar's visibility changes only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, spaceBar.getVisibility());
    }
}
