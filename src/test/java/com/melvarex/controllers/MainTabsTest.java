package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The bottom tabs of MainActivity, each tapped as a user does, and the back button that exits only
 * when pressed twice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        MainActivity activity = ScreenTaps.startMainActivity().get();

        final Fragment rssFeeds = ScreenTaps.tapTab(activity, R.string.rss_feed);
        assertTrue(rssFeeds instanceof RssFeedParentFragment);
        KioskTestSupport.waitUntil("the first feed's articles", () ->
                ScreenTaps.findText(rssFeeds.getView(), "Une comète visible à l'œil nu") != null);

        Fragment library = ScreenTaps.tapTab(activity, R.string.my_editions);
        assertTrue(library instanceof LibraryFragment);
        assertNotNull(ScreenTaps.findText(library.getView(), activity.getString(R.string.my_editions)));

        Fragment bookmarks = ScreenTaps.tapTab(activity, R.string.bookmarks);
        assertTrue(bookmarks instanceof BookmarksParentFragment);
        assertTrue(bookmarks.getChildFragmentManager().findFragmentById(R.id.content_layout) instanceof BookmarksFragment);

        Fragment more = ScreenTaps.tapTab(activity, R.string.more);
        assertTrue(more instanceof PlusSectionFragment);
        assertNotNull(ScreenTaps.findText(more.getView(), "Paramètres"));
        assertNotNull(ScreenTaps.findText(more.getView(), "Nous contacter"));

        Fragment home = ScreenTaps.tapTab(activity, R.string.home);
        assertTrue(home instanceof OverviewFragment);
        assertNotNull(ScreenTaps.findText(home.getView(), "Pour la Science n°580"));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        KioskTestSupport.setDeviceId();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Once the toast's two seconds are over, a press only shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
