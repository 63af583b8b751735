/*
 * Drives the bookmarks flow against the stub kiosk server. The free issue is downloaded, and a
 * bookmark is added and saved through the BookmarksManager singleton. The bookmarks page is then
 * opened from the More tab, and tapping the bookmark row is expected to start ReaderActivity with
 * the issue id and the page as extras.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.Bookmark;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.ReaderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The bookmarks, opened from the More tab's "Mes favoris" link (the bottom bar has no bookmarks
 * tab): a bookmark of a stored issue opens the reader at its page.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the class, before any test builds the main screen.
        KioskTestSupport.startServer();
    }

    @Test
    public void bookmarkOpensTheReaderAtItsPage() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        // Passing true waits until the downloads list is empty and the issue is on storage, so the
        // bookmark points at a stored issue.
        FreeIssueDownload.download(main, true);
        // As the reader does when a page is marked.
        BookmarksManager.getBookmarksManager().addBookmark(new Bookmark("PLS-578", "Chimie prébiotique", 1));
        // The data is written to the "bookmarks" file in the app's files dir, and waiting for that
        // file means the page opened next finds it.
        BookmarksManager.getBookmarksManager().saveBookmarksData(main);
        final File bookmarksFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookmarks");
        KioskTestSupport.waitUntil("the saved bookmarks", bookmarksFile::exists);

        Fragment more = ScreenTaps.tapTab(main, R.string.more);
        ScreenTaps.tapItemShowing(more.getView(), "Mes favoris");
        FullscreenFragment bookmarksPage = (FullscreenFragment) main.getSupportFragmentManager().findFragmentByTag("bookmarks_fragment");
        assertNotNull(bookmarksPage);
        final RecyclerView bookmarks = ScreenTaps.find(bookmarksPage.getView(), RecyclerView.class);
        // Two rows are expected, the issue and its bookmark, which is why the bookmark is tapped
        // at position 1 below.
        KioskTestSupport.waitUntil("the issue and its bookmark", () -> bookmarks.getAdapter().getItemCount() == 2);
        assertNotNull(ScreenTaps.findText(bookmarks, "Chimie prébiotique"));

        ScreenTaps.tapItem(bookmarks, 1);

        KioskTestSupport.waitUntil("the reader", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent readerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertEquals("PLS-578", readerIntent.getStringExtra("contentId"));
        // The page given to the Bookmark comes back as START_PAGE; the default of -1 makes a
        // missing extra fail the assertion.
        assertEquals(1, readerIntent.getIntExtra("START_PAGE", -1));
    }
}
