/*
 * Opens a four-page issue written by ReaderTestSupport at index 0 and drives the search bar
 * through its views: a click on the search icon, text set in the edit field, then the IME search
 * action. Hits are checked by the page fill colour, the current index and the latest toast. The
 * activity and controller fields must be refreshed through showReader after any recreate, because
 * a recreated activity is a new instance with a new fragment.
 */
package com.melvarex.reader;

import static com.melvarex.reader.ReaderTestSupport.PAGE_COLORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's text search: a word is found forward and back, a missing word is told, and after a
 * rotation the search goes on with the same word, in reading order on a right-to-left issue. Pages
 * 2 and 4 hold the word "atome".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderSearchTest {

    /**
     * Kept as a field so the rotation test can recreate the same controller and then look up the
     * new activity.
     */
    private ActivityController<ReaderActivity> reader;
    private ReaderActivity activity;
    private ReaderViewController pages;

    /**
     * START_PAGE 0 fixes the start at the cover for both directions. The colour wait makes sure
     * page 0 is drawn before any search is typed.
     */
    private void openIssue(String readingDirection) throws Exception {
        reader = Robolectric.buildActivity(ReaderActivity.class, ReaderTestSupport.readIssueIntent("4251",
                ReaderTestSupport.writeIssue("4251")).putExtra("START_PAGE", 0).putExtra("readingDirection", readingDirection)).setup();
        showReader();
        assertEquals(PAGE_COLORS[0], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[0]));
    }

    private void showReader() {
        activity = reader.get();
        pages = (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    /**
     * The icon is clicked before the field is used, as a user would open the search bar. Sending
     * IME_ACTION_SEARCH stands for pressing the keyboard's search key.
     */
    private void search(String word) {
        activity.findViewById(R.id.search_image_view).performClick();
        EditText searchText = activity.findViewById(R.id.search_edit_text);
        searchText.setText(word);
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsWordForwardAndBackAndTellsWhenNotFound() throws Exception {
        openIssue("LR");
        search("atome");
        // The first hit after the cover is page 2, index 1, filled with PAGE_COLORS[1].
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[1]));

        // Next skips index 2, whose word is galaxie, and lands on the other atome at index 3.
        activity.findViewById(R.id.next_button_image_view).performClick();
        assertEquals(PAGE_COLORS[3], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[3]));
        assertEquals(3, pages.getCurrentPageIndex());

        // Previous returns to index 1, the only earlier hit.
        activity.findViewById(R.id.previous_button_image_view).performClick();
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[1]));
        assertEquals(1, pages.getCurrentPageIndex());

        // A word found on no page leaves the index at 1 and ends with the not-found toast. The
        // earlier hits also showed toasts, so the total is at least three by then.
        search("quasar");
        KioskTestSupport.waitUntil("not found message",
                () -> activity.getString(R.string.text_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pages.getCurrentPageIndex());
        assertTrue(ShadowToast.shownToastCount() >= 3);
    }

    @Test
    public void searchGoesOnWithTheSameWordAfterRotation() throws Exception {
        openIssue("RL");
        search("atome");
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[1]));
        // The toast numbers pages from 1, so index 1 appears as Page 2/4.
        assertEquals("Page 2/4", ShadowToast.getTextOfLatestToast());

        // recreate() stands for the rotation. The fields are refreshed and the looper runs for
        // half a second before Next, which must reuse the word typed before the rotation.
        reader.recreate();
        showReader();
        ReaderTestSupport.idleFor(500);
        activity.findViewById(R.id.next_button_image_view).performClick();
        assertEquals(PAGE_COLORS[3], ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.5f, PAGE_COLORS[3]));
        // In RL reading order the next hit after page 2 is still page 4, out of 4.
        assertEquals("Page 4/4", ShadowToast.getTextOfLatestToast());
    }
}
