/*
 * Drives the search screen the way a user reaches it: MainActivity is started with its server data
 * loaded, the search entry on the home tab is tapped, and the intent that tap records is used to
 * build SearchActivity. A keyword is then submitted through the SearchView, and each test waits
 * until the results grid has entries before it checks them. The second test goes on from the first
 * result to its pages, the slideshow and the issue-details intent, in that order, because each
 * screen is reached from the one before.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.views.ContentsGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The keyword search, opened from the home tab's toolbar: a submitted keyword lists the issues
 * whose pages hold it, and a result shows those pages, their slideshow and the issue's details.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void keywordListsTheIssuesThatHoldIt() throws Exception {
        SearchActivity search = searchFor("exoplanète");

        ContentsGridView grid = search.findViewById(R.id.content_grid_view);
        // One keyword gives exactly one issue here, so the single adapter entry must carry that
        // issue's title.
        assertEquals(1, grid.getIssueCoverViewAdaptersList().size());
        assertEquals("Pour la Science n°579", grid.getIssueCoverViewAdaptersList().get(0).title);
    }

    @Test
    public void resultShowsItsPagesTheirSlideshowAndTheIssueDetails() throws Exception {
        SearchActivity search = searchFor("gravitation");
        // find returns the first visible RecyclerView under the grid, found depth-first, and
        // tapItem scrolls to position 0 and sends a down and an up event at the item's centre.
        ScreenTaps.tapItem(ScreenTaps.find(search.findViewById(R.id.content_grid_view), RecyclerView.class), 0);

        SearchDetailsFragment details = (SearchDetailsFragment) search.getSupportFragmentManager().findFragmentByTag("terms_fragment");
        assertNotNull(details);
        assertNotNull(ScreenTaps.findText(details.getView(), "Page 1"));
        assertNotNull(ScreenTaps.findText(details.getView(), "Page 3"));

        // Position 1 is the second page row, so the slideshow is expected to open on index 1
        // rather than 0.
        ScreenTaps.tapItem((RecyclerView) details.getView().findViewById(R.id.recycler_view), 1);
        ExtractsSlideshowFragment slideshow = (ExtractsSlideshowFragment)
                search.getSupportFragmentManager().findFragmentByTag("extracts_fragment");
        assertEquals(1, ((ViewPager) slideshow.getView().findViewById(R.id.viewpager)).getCurrentItem());

        details.getView().findViewById(R.id.details_text_view).performClick();
        // Robolectric records a started intent instead of launching it, so the details activity is
        // checked through that intent only.
        Intent detailsIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals("PLS-580", detailsIntent.getStringExtra("contentId"));
    }

    /** Opens the search from the home tab and submits one keyword, until its results show. */
    private static SearchActivity searchFor(String keyword) throws Exception {
        final SearchActivity search = openSearch();
        ((SearchView) search.findViewById(R.id.action_search_input)).setQuery(keyword, true);
        final ContentsGridView grid = search.findViewById(R.id.content_grid_view);
        KioskTestSupport.waitUntil("search results", () -> !grid.getIssueCoverViewAdaptersList().isEmpty());
        return search;
    }

    private static SearchActivity openSearch() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        // tapText clicks the first visible TextView with the search label, or its nearest parent
        // that has a click listener.
        ScreenTaps.tapText(main.findViewById(R.id.main_fragment_container), main.getString(R.string.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // SearchActivity is built from the recorded intent, so any extras the home tab put in it
        // reach the screen under test.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }
}
