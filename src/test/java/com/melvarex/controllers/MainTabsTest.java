/*
 * Checks MainActivity's bottom tabs against the stub server, each tapped as a user does. Each
 * ScreenTaps.tapTab call returns the fragment that tab shows, and the test checks its type plus
 * one text or URL from the server's data. The other tests follow the fragment back stack and the
 * saved state when the home feed block opens the feeds tab, and time a double back press with
 * Robolectric's looper clock. Content that loads in the background is awaited with
 * KioskTestSupport.waitUntil instead of asserted right away.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.views.overview.RssFeedView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The bottom tabs of MainActivity (home, RSS feeds, partner search, my editions, more), each tapped as a user does, the home feed block's
 * link to the feeds tab, and the back button that exits only when pressed twice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Starts the stub server once for the class so the tabs have data to show.
     */
    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    /**
     * Feed articles arrive after the tab is shown, hence the wait. The search tab's WebView must
     * have loaded a page under the server root's "pages/archives" path.
     */
    @Test
    public void eachTabShowsItsScreen() throws Exception {
        MainActivity activity = ScreenTaps.startMainActivity().get();

        final Fragment rssFeeds = ScreenTaps.tapTab(activity, R.string.rss_feed);
        assertTrue(rssFeeds instanceof RssFeedParentFragment);
        KioskTestSupport.waitUntil("the first feed's articles", () ->
                ScreenTaps.findText(rssFeeds.getView(), "Une comète visible à l'œil nu") != null);

        Fragment search = ScreenTaps.tapTab(activity, R.string.rvf_search);
        assertTrue(search instanceof MCSearchFragment);
        assertNotNull(ScreenTaps.findText(search.getView(), activity.getString(R.string.rvf_search)));
        String searchUrl = shadowOf(ScreenTaps.find(search.getView(), WebView.class)).getLastLoadedUrl();
        assertTrue(searchUrl, searchUrl.startsWith(KioskTestSupport.startServer().getRoot() + "pages/archives"));

        Fragment library = ScreenTaps.tapTab(activity, R.string.my_editions);
        assertTrue(library instanceof LibraryFragment);
        assertNotNull(ScreenTaps.findText(library.getView(), activity.getString(R.string.my_editions)));

        Fragment more = ScreenTaps.tapTab(activity, R.string.more);
        assertTrue(more instanceof PlusSectionFragment);
        assertNotNull(ScreenTaps.findText(more.getView(), "Paramètres"));
        assertNotNull(ScreenTaps.findText(more.getView(), "Nous contacter"));

        Fragment home = ScreenTaps.tapTab(activity, R.string.home);
        assertTrue(home instanceof OverviewFragment);
        assertNotNull(ScreenTaps.findText(home.getView(), "Pour la Science n°580"));
    }

    /**
     * One back stack entry after start means home was added only once. The feed block's more
     * button must switch the container to the feeds fragment and add a second entry. A saved
     * "sasInterstitialCount" of 0 shows that this switch was not counted as a tab change.
     */
    @Test
    public void homeIsShownOnceAndTheFeedBlockOpensTheFeedsTabWithoutCountingATabChange() throws Exception {
        ActivityController<MainActivity> controller = ScreenTaps.startMainActivity();
        MainActivity activity = controller.get();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        assertEquals(1, fragmentManager.getBackStackEntryCount());

        final Fragment home = fragmentManager.findFragmentById(R.id.main_fragment_container);
        KioskTestSupport.waitUntil("the feed block", () -> ScreenTaps.find(home.getView(), RssFeedView.class) != null);
        ScreenTaps.find(home.getView(), RssFeedView.class).findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragmentManager.findFragmentById(R.id.main_fragment_container) instanceof RssFeedParentFragment);
        assertEquals(2, fragmentManager.getBackStackEntryCount());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(0, state.getInt("sasInterstitialCount"));
    }

    /**
     * Built directly with Robolectric after the device id is set, without waiting for server data,
     * since only the back handling is under test.
     */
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

        // No clock time passes after the second press, so this one falls inside its window and
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
