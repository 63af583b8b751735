/*
 * Opens the RSS tab of MainActivity against the stub server and checks that it has one page per
 * feed. The toolbar title follows the selected tab, and tapping the first news article opens the
 * "web_fragment" page. Pages and articles load in the background, so each check waits with
 * KioskTestSupport.waitUntil. feedPage finds a feed's page among the tab's child fragments by
 * their "title" argument.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RSS tab: one tab per feed with its title in the toolbar, and an article that opens in the
 * full-screen web page.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    /**
     * Two feeds give two tabs. Selecting tab 1 and then tab 0 checks that the toolbar title
     * changes in both directions. The news feed must list 4 articles before the first one is
     * tapped, and its page must carry the article's HTML and show the RSS title string.
     */
    @Test
    public void feedTabsShowTheirTitleAndAnArticleOpens() throws Exception {
        MainActivity activity = ScreenTaps.startMainActivity().get();
        Fragment rssFeeds = ScreenTaps.tapTab(activity, R.string.rss_feed);
        Toolbar toolbar = rssFeeds.getView().findViewById(R.id.toolbar);
        TabLayout tabLayout = rssFeeds.getView().findViewById(R.id.tab_layout);
        assertEquals(2, tabLayout.getTabCount());
        assertEquals("Actualités", toolbar.getTitle().toString());

        tabLayout.getTabAt(1).select();
        KioskTestSupport.waitUntil("the podcasts page", () -> "Podcasts".contentEquals(toolbar.getTitle()));
        tabLayout.getTabAt(0).select();
        KioskTestSupport.waitUntil("the news page", () -> "Actualités".contentEquals(toolbar.getTitle()));

        final RecyclerView articles = ScreenTaps.find(feedPage(rssFeeds, "Actualités").getView(), RecyclerView.class);
        KioskTestSupport.waitUntil("the news articles", () -> articles.getAdapter().getItemCount() == 4);
        ScreenTaps.tapItem(articles, 0);

        KioskTestSupport.waitUntil("the article page", () ->
                activity.getSupportFragmentManager().findFragmentByTag("web_fragment") != null);
        Fragment articlePage = activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        String html = articlePage.getArguments().getString("htmlData");
        assertTrue(html, html.contains("La comète passera au plus près de la Terre"));
        assertNotNull(ScreenTaps.findText(articlePage.getView(), activity.getString(R.string.rss_feed)));
    }

    /**
     * Matches each child fragment's "title" argument. An AssertionError is thrown when no page
     * matches, so a missing feed shows up as a test failure instead of a null.
     */
    private static Fragment feedPage(Fragment rssFeeds, String feedTitle) {
        for (Fragment page : rssFeeds.getChildFragmentManager().getFragments()) {
            if (feedTitle.equals(page.getArguments().getString("title"))) {
                return page;
            }
        }
        throw new AssertionError("No page for " + feedTitle);
    }
}
