/*
 * Drives ReaderActivity under Robolectric with native graphics, building it from an Intent and
 * reading its page state through the ReaderViewController fragment hosted in
 * reader_fragment_layout. Each test checks what is drawn by sampling pixel colours through
 * ReaderTestSupport, and checks position through getCurrentPageIndex. The first test needs a
 * finished download from the test server and launches the reader twice through ReadIssueAction, so
 * the second launch depends on state left by the first. The other two write an issue folder
 * directly and set reading direction or landscape mode as Intent extras.
 */
package com.melvarex.reader;

import static com.melvarex.reader.ReaderTestSupport.PAGE_COLORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * An owned issue opens in the reader at the start page ReadIssueAction hands on or at its saved
 * page, shows that page, and pages turn by swiping: one page or two facing pages a view, left to
 * right or right to left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    /**
     * The controller is a fragment in reader_fragment_layout, so this lookup finds it only after
     * setup() has taken the activity through creation; callers cast the result without a null
     * check.
     */
    private static ReaderViewController pagesOf(ReaderActivity activity) {
        return (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    @Test
    public void downloadedIssueOpensAtStartPageThenAtThePageItWasLeftAt() throws Exception {
        KioskTestSupport.startServer();
        ActivityController<FragmentActivity> app = ReaderTestSupport.downloadIssue("PLS-578");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-578");
        int issueColor = Color.parseColor("#DAA520");

        // The 1 is the start page. Robolectric records the activity ReadIssueAction starts rather
        // than launching it, so the Intent is taken from the shadow and built by hand.
        new ReadIssueAction(app.get()).execute(issue, 1);
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        ReaderViewController pages = pagesOf(reader.get());
        // Samples at half the width and nine tenths of the height. waitForColor returns the last
        // colour it read, so a failed wait reports the colour actually drawn.
        assertEquals(issueColor, ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.9f, issueColor));
        assertEquals(1, pages.getCurrentPageIndex());
        // A leftward swipe goes forward in a left-to-right issue, so index 1 becomes 2 once the
        // looper has run for half a second.
        ReaderTestSupport.swipe(pages.getView(), true);
        ReaderTestSupport.idleFor(500);
        assertEquals(2, pages.getCurrentPageIndex());
        reader.get().findViewById(R.id.exit_reader_image_view).performClick();
        assertTrue(reader.get().isFinishing());
        // The first reader goes down through pause, stop and destroy before the second launch,
        // which must then reopen at index 2 with no START_PAGE given.
        reader.pause().stop().destroy();

        new ReadIssueAction(app.get()).execute(issue);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // With no start page argument the Intent carries no START_PAGE, so the index 2 asserted
        // below can only come from the page the first reader was left at.
        assertFalse(intent.hasExtra("START_PAGE"));
        pages = pagesOf(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        assertEquals(issueColor, ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.9f, issueColor));
        assertEquals(2, pages.getCurrentPageIndex());
        // downloadIssue leaves its activity alive for the caller, who must destroy it.
        app.destroy();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsFacingPagesAndSwipesToNextSpread() throws Exception {
        File issueDir = ReaderTestSupport.writeIssue("4243");
        // With the land qualifier and landscapeMode D the reader shows two facing pages. Starting
        // at index 1, the left half (30% across) shows PAGE_COLORS[1] and the right half (70%
        // across) shows PAGE_COLORS[2].
        Intent intent = ReaderTestSupport.readIssueIntent("4243", issueDir)
                .putExtra("START_PAGE", 1).putExtra("landscapeMode", "D");

        ReaderViewController pages = pagesOf(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        View pagesView = pages.getView();
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pagesView, 0.3f, 0.5f, PAGE_COLORS[1]));
        assertEquals(PAGE_COLORS[2], ReaderTestSupport.colorAt(pagesView, 0.7f, 0.5f));

        // One leftward swipe moves a whole spread, so the left half then shows colour 3 and the
        // current index is 3, not 2.
        ReaderTestSupport.swipe(pagesView, true);
        assertEquals(PAGE_COLORS[3], ReaderTestSupport.waitForColor(pagesView, 0.3f, 0.5f, PAGE_COLORS[3]));
        assertEquals(3, pages.getCurrentPageIndex());
    }

    @Test
    public void rightToLeftIssueOpensAtItsCoverAndSwipesRightToNextPage() throws Exception {
        File issueDir = ReaderTestSupport.writeIssue("4244");
        // With RL and no START_PAGE the reader opens at index 0, the cover.
        Intent intent = ReaderTestSupport.readIssueIntent("4244", issueDir).putExtra("readingDirection", "RL");

        ReaderViewController pages = pagesOf(Robolectric.buildActivity(ReaderActivity.class, intent).setup().get());
        View pagesView = pages.getView();
        assertEquals(PAGE_COLORS[0], ReaderTestSupport.waitForColor(pagesView, 0.5f, 0.5f, PAGE_COLORS[0]));

        // In right-to-left reading the next page lies to the left, so it is reached by a rightward
        // swipe (leftwards false).
        ReaderTestSupport.swipe(pagesView, false);
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pagesView, 0.5f, 0.5f, PAGE_COLORS[1]));
    }
}
