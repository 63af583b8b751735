/*
 * Opens a four-page issue at the cover before each test, then drives the thumbnails rail and the
 * bookmarks panel through their views and checks where the reader lands. Taps on list rows are
 * sent to the enclosing RecyclerView at the row's centre, converted into that list's own
 * coordinates, so the list's own touch handling picks the row. Bookmark state is checked both in
 * the list's rows and in the shared BookmarksManager. The last test seeds that manager with
 * another issue's bookmark.
 */
package com.melvarex.reader;

import static com.melvarex.reader.ReaderTestSupport.PAGE_COLORS;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.Bookmark;
import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The reader's tools on an owned issue: the thumbnails rail and the reader bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolsTest {

    /**
     * Kept so the thumbnail test can watch the thumbCache folder inside the issue folder.
     */
    private File issueDir;
    private ReaderActivity activity;
    private ReaderViewController pages;

    @Before
    public void openIssue() throws Exception {
        // Each test rewrites the folder for content id 4250 and builds its own activity. The
        // colour wait ensures the cover is drawn before any tool is used.
        issueDir = ReaderTestSupport.writeIssue("4250");
        activity = Robolectric.buildActivity(ReaderActivity.class,
                ReaderTestSupport.readIssueIntent("4250", issueDir).putExtra("START_PAGE", 0)).setup().get();
        pages = (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        assertEquals(PAGE_COLORS[0], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[0]));
    }

    /**
     * Thumbnail pixels need not equal the page colour exactly, so each channel may differ by at
     * most 23. A pixel of 240, 10, 5 counts as red.
     */
    private static boolean isNear(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    /**
     * The tap goes to the RecyclerView, not the row, at the child's centre in list coordinates. A
     * child at window x 120 and 80 wide, inside a list at window x 20, is tapped at x 140.
     */
    private void tapOn(View child) {
        int[] childLocation = new int[2];
        int[] parentLocation = new int[2];
        child.getLocationInWindow(childLocation);
        View parent = (View) child.getParent();
        // Climbs the parents until it reaches a RecyclerView. A child outside any RecyclerView
        // would reach a parent that is not a View, and the cast would throw.
        while (!(parent instanceof RecyclerView)) {
            parent = (View) parent.getParent();
        }
        parent.getLocationInWindow(parentLocation);
        ReaderTestSupport.tap(parent, childLocation[0] - parentLocation[0] + child.getWidth() / 2f,
                childLocation[1] - parentLocation[1] + child.getHeight() / 2f, false);
    }

    @Test
    public void thumbnailsRailShowsPageThumbnailsAndOpensTappedPage() throws Exception {
        // The rail is not opened until thumbCache/3.bin exists in the issue folder.
        KioskTestSupport.waitUntil("thumbnails", () -> new File(issueDir, "thumbCache/3.bin").exists());
        activity.findViewById(R.id.show_chemin_de_fer_image_view).performClick();
        final RecyclerView rail = activity.findViewById(R.id.recycler_view);
        // Position 2 holds page 3. It counts as ready only when its preview holds a bitmap whose
        // centre is near PAGE_COLORS[2], so an unbound cell or a non-bitmap drawable keeps the
        // wait going.
        KioskTestSupport.waitUntil("thumbnail of page 3 in the rail", () -> {
            View cell = rail.getLayoutManager().findViewByPosition(2);
            ImageView preview = cell == null ? null : cell.findViewById(R.id.preview_image_view);
            if (preview == null || !(preview.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            android.graphics.Bitmap thumb = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            return thumb != null && isNear(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2), PAGE_COLORS[2]);
        });

        // Tapping that cell must turn the reader to index 2, as checked by the colour at the
        // centre.
        tapOn(rail.getLayoutManager().findViewByPosition(2));

        assertEquals(PAGE_COLORS[2], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[2]));
        assertEquals(2, pages.getCurrentPageIndex());
    }

    @Test
    public void bookmarkIsAddedOpenedAndDeleted() throws Exception {
        // Each add click records the page shown at that moment, so every goToPage comes before its
        // click. The first bookmark is given the typed title Atomes.
        activity.findViewById(R.id.bookmarks_image_view).performClick();
        pages.goToPage(1);
        ((EditText) activity.findViewById(R.id.bookmark_edit_text)).setText("Atomes");
        activity.findViewById(R.id.add_bookmark_button).performClick();
        pages.goToPage(3);
        // The second bookmark gets no typed title and is expected to carry the default
        // new_bookmark title.
        activity.findViewById(R.id.add_bookmark_button).performClick();
        // Going back to the cover first means that opening the bookmark below shows up as a move
        // to index 1.
        pages.goToPage(0);
        ReaderTestSupport.idleFor(300);

        // Rows follow the order the bookmarks were added: row 0 is index 1 and row 1 is index 3.
        final RecyclerView list = activity.findViewById(R.id.bookmarks_recycler_view);
        View firstRow = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Atomes", ((TextView) firstRow.findViewById(R.id.bookmark_title_text_view)).getText().toString());
        TextView secondTitle = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.bookmark_title_text_view);
        assertEquals(activity.getString(R.string.new_bookmark), secondTitle.getText().toString());

        tapOn(firstRow.findViewById(R.id.bookmark_title_text_view));
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[1]));

        // Deleting row 0 must leave only the bookmark at page index 3, in the manager and as the
        // single row of the list.
        firstRow.findViewById(R.id.delete_bookmark_image_view).performClick();
        ReaderTestSupport.idleFor(300);
        List<Bookmark> left = BookmarksManager.getBookmarksManager().getBookmarksListForContentId("4250");
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).pageNumber);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.new_bookmark), ((TextView) list.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.bookmark_title_text_view)).getText().toString());
    }

    @Test
    public void deletingBookmarkKeepsOtherIssuesBookmarkOfSameLabel() throws Exception {
        // A bookmark of another issue, with the same default title, is put at the front of the
        // shared list before this issue's bookmark is added through the panel.
        Bookmark otherIssue = new Bookmark("4200", activity.getString(R.string.new_bookmark), 2);
        BookmarksManager.getBookmarksManager().getBookmarksList().add(0, otherIssue);
        activity.findViewById(R.id.bookmarks_image_view).performClick();
        activity.findViewById(R.id.add_bookmark_button).performClick();
        ReaderTestSupport.idleFor(300);

        RecyclerView list = activity.findViewById(R.id.bookmarks_recycler_view);
        // The panel is expected to list only this issue's bookmark, so row 0 is it. Deleting it
        // must not remove the 4200 entry that shares its title.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.delete_bookmark_image_view).performClick();
        ReaderTestSupport.idleFor(300);
        assertEquals(0, BookmarksManager.getBookmarksManager().getBookmarksListForContentId("4250").size());
        assertEquals(1, BookmarksManager.getBookmarksManager().getBookmarksListForContentId("4200").size());
    }
}
