/*
 * Opens ContentsListActivity the way the home tab does: a "Voir tout" button is tapped on the main
 * screen, and the started intent is rebuilt as a new activity. Each test then checks the toolbar
 * title and the tabs. One test waits for the grid to load a rubric's last issue and inspects the
 * latest fetchContent request the stub server recorded. The other taps a cover and checks the
 * IssueDetailsActivity intent.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.stubserver.KioskServer;
import com.melvarex.views.ContentsGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A rubric's grid, opened from the home tab's "Voir tout": one tab per rubric, the covers loaded so
 * far, the rest fetched when the grid's end shows, the tapped rubric's tab, a cover's details page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsListActivityTest {

    /**
     * Set once in startServer and shared by all tests, so that they can read the requests the
     * server received.
     */
    private static KioskServer server;

    @BeforeClass
    public static void startServer() {
        server = KioskTestSupport.startServer();
    }

    @Test
    public void gridLoadsTheRestOfTheRubricAtItsEnd() throws Exception {
        ContentsListActivity contentsList = openRubric(0, "pls");
        assertEquals("Pour la Science", ((Toolbar) contentsList.findViewById(R.id.tool_bar)).getTitle().toString());
        // One tab for each of the three rubrics.
        assertEquals(3, ((TabLayout) contentsList.findViewById(R.id.tab_layout)).getTabCount());

        // The home tab loaded three of the rubric's four issues; the fourth is fetched for the grid.
        final ContentsGridView grid = gridOf(contentsList, "pls");
        // The grid starts with the three covers the home tab had, so a count of four means the
        // missing issue was fetched.
        KioskTestSupport.waitUntil("the rubric's fourth issue", () -> grid.getIssueCoverViewAdaptersList().size() == 4);
        List<KioskServer.ReceivedRequest> fetches = server.getReceivedRequests("fetchContent");
        // The most recent fetchContent request is taken as the grid's, so its contentIds must name
        // the fourth issue, PLS-577.
        assertTrue(fetches.get(fetches.size() - 1).parameters.get("contentIds").contains("PLS-577"));
    }

    @Test
    public void otherRubricOpensOnItsTabAndItsCoverOpensItsDetails() throws Exception {
        ContentsListActivity contentsList = openRubric(2, "dossiers");
        assertEquals("Dossiers", ((Toolbar) contentsList.findViewById(R.id.tool_bar)).getTitle().toString());
        // Preview 2 opens the dossiers rubric, so the tab at position 2 must be the selected one.
        assertEquals(2, ((TabLayout) contentsList.findViewById(R.id.tab_layout)).getSelectedTabPosition());

        ScreenTaps.tapItem(ScreenTaps.find(gridOf(contentsList, "dossiers"), RecyclerView.class), 0);

        // The list starts the details activity itself, so the intent is read off this activity's
        // shadow.
        Intent detailsIntent = shadowOf(contentsList).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals("DOS-12", detailsIntent.getStringExtra("contentId"));
    }

    /** A rubric opened from the "Voir tout" of its preview on the home tab (0: the magazine's). */
    private static ContentsListActivity openRubric(int preview, String rubricId) throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        // preview is the index among the "Voir tout" texts on the home tab, so 0 picks the first.
        ScreenTaps.tapText(main.findViewById(R.id.main_fragment_container), "Voir tout", preview);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(rubricId, intent.getStringExtra("rubricId"));
        // setup() drives the activity through create, start and resume, so its tabs and grids
        // exist when this returns.
        return Robolectric.buildActivity(ContentsListActivity.class, intent).setup().get();
    }

    private static ContentsGridView gridOf(ContentsListActivity activity, String rubricId) {
        // Each rubric tab is a fragment whose arguments carry its rubricId, and that fragment's
        // root view is the grid, hence the cast.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (rubricId.equals(fragment.getArguments().getString("rubricId"))) {
                View view = fragment.getView();
                assertNotNull(view);
                return (ContentsGridView) view;
            }
        }
        // Fails the test with the rubric id instead of returning null when no fragment carries it.
        throw new AssertionError("No grid for " + rubricId);
    }
}
