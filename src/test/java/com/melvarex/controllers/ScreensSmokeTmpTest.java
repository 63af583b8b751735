package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTmpTest {
    @Test
    public void smoke() throws Exception {
        KioskServer.shared();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(100); }
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            nav.setSelectedItemId(item.getItemId());
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            System.out.println("SMOKE tab " + item.getTitle() + " -> " + f);
        }
        int[] layouts = {R.layout.issue_details_activity, R.layout.contents_list_activity, R.layout.search_layout, R.layout.search_details_layout,
            R.layout.search_options_popup_layout, R.layout.extracts_fragment_layout, R.layout.extracts_page, R.layout.full_screen_fragment_layout,
            R.layout.full_screen_web_fragment_layout, R.layout.web_fragment_layout, R.layout.interstitial_fragment_layout, R.layout.about_layout,
            R.layout.backup_layout, R.layout.support_layout, R.layout.corporate_account_layout, R.layout.editor_subscription_layout,
            R.layout.issue_table_contents_layout, R.layout.user_feedback_popup_layout, R.layout.mc_search_layout, R.layout.bookmarks_parent_layout,
            R.layout.plus_section_layout, R.layout.library_layout, R.layout.overview_layout, R.layout.rss_feed_parent_layout, R.layout.rss_feed_list_layout,
            R.layout.splash_screen_layout};
        for (int layout : layouts) {
            try {
                FrameLayout parent = new FrameLayout(main);
                LayoutInflater.from(main).inflate(layout, parent, true);
                parent.measure(1080 | 0x40000000, 1920 | 0x40000000);
                parent.layout(0, 0, 1080, 1920);
                System.out.println("SMOKE ok " + main.getResources().getResourceEntryName(layout));
            } catch (Throwable t) {
                System.out.println("SMOKE FAIL " + main.getResources().getResourceEntryName(layout) + " " + t);
                t.printStackTrace(System.out);
            }
        }
        String[] actions = {"OPEN_SETTINGS_VIEW", "OPEN_SEARCH_VIEW", "OPEN_EDITOR_SUBSCRIPTION", "OPEN_CORPORATE_SIGN_IN", "OPEN_BOOKMARKS_VIEW", "OPEN_STORE_SUBSCRIPTION"};
        for (String a : actions) {
            try {
                UIActionManager.performUIAction(main, new UIAction(UIAction.UIActionType.valueOf(a)));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("SMOKE ok action " + a + " next=" + shadowOf(main).getNextStartedActivity());
            } catch (Throwable t) {
                System.out.println("SMOKE FAIL action " + a + " " + t);
                t.printStackTrace(System.out);
            }
        }
    
        { java.lang.reflect.Field rf = KioskServer.class.getDeclaredField("receivedRequests"); rf.setAccessible(true); for (Object r : (java.util.List<?>) rf.get(KioskServer.shared())) System.out.println("SMOKE request " + ((KioskServer.ReceivedRequest) r).path); System.out.println("SMOKE root " + System.getProperty("kiosk.server.root")); }
        android.view.ViewGroup content = main.findViewById(R.id.content_view);
        System.out.println("SMOKE overview children " + (content == null ? -1 : content.getChildCount()));
        com.melvarex.pourlascience.GenericMagDataHolder holder = com.melvarex.pourlascience.GenericMagDataHolder.getSharedInstance();
        System.out.println("SMOKE issues " + holder.getLoadedIssuesList().size() + " rubrics " + holder.getIssueRubrics().size() + " plus " + holder.getPlusSectionLinkList().size() + " rss " + holder.getRssFeedList().size());
        try {
            String contentId = holder.getLoadedIssuesList().get(0).contentId;
            Intent di = new Intent(main, IssueDetailsActivity.class).putExtra("contentId", contentId);
            Robolectric.buildActivity(IssueDetailsActivity.class, di).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMOKE ok details " + contentId);
        } catch (Throwable t) { System.out.println("SMOKE FAIL details " + t); t.printStackTrace(System.out); }
        try {
            Intent ci = new Intent(main, ContentsListActivity.class).putExtra("rubricId", holder.getIssueRubrics().get(0).getRubricId());
            Robolectric.buildActivity(ContentsListActivity.class, ci).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMOKE ok contents list");
        } catch (Throwable t) { System.out.println("SMOKE FAIL contents " + t); t.printStackTrace(System.out); }
        try {
            Robolectric.buildActivity(SearchActivity.class).setup();
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.melvarex.events.DataLoadedEvent());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMOKE ok search data before search");
        } catch (Throwable t) { System.out.println("SMOKE FAIL search " + t); t.printStackTrace(System.out); }
        try {
            main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, MCSearchFragment.newInstance("Recherche")).commitNow();
            System.out.println("SMOKE ok mcsearch");
        } catch (Throwable t) { System.out.println("SMOKE FAIL mcsearch " + t); t.printStackTrace(System.out); }
        try {
            SettingsFragment settings = new SettingsFragment();
            main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, settings).commitNow();
            ((androidx.preference.SwitchPreferenceCompat) settings.findPreference("wifi_only")).performClick();
            System.out.println("SMOKE settings wifi_only prefs=" + main.getSharedPreferences("user_prefs", 0).getAll() + " flag=" + com.melvarex.model.AppParameters.DOWNLOAD_ON_WIFI_ONLY);
        } catch (Throwable t) { System.out.println("SMOKE FAIL settings " + t); t.printStackTrace(System.out); }
    }
}
