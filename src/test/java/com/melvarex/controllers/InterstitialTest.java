/*
 * Covers two interstitials on MainActivity. The first test registers recursive fragment lifecycle
 * callbacks that record when the ad fragment's view is created and when the InterstitialFragment
 * detaches. It taps the ad through the main looper and checks that at least five seconds passed
 * and that a view intent for the ad link was started. The second test sets the ad service's
 * AppParameters, configures its SDK, and switches tabs while scanning the shown dialogs for a
 * "Publicité" panel. It then taps the panel and checks that it is hidden.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.stubserver.KioskServer;
import com.smartadserver.android.library.util.SASConfiguration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The two interstitials: the in-house one that the server's app data names, shown over the home
 * tab once the ad is fetched, and the ad service's one, shown after a number of tab changes.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void inHouseInterstitialOpensItsLinkAndEndsAfterItsDuration() throws Exception {
        KioskTestSupport.setDeviceId();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String adLink = KioskServer.shared().getRoot() + "pages/boutique.html";
        // Registering a ResolveInfo for this exact view intent makes the ad link resolvable, so
        // tapping the ad can start an activity for it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.exemple.navigateur";
        browser.activityInfo.name = "Navigateur";
        shadowOf(mainActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)), browser);
        // The looper may run past the ad's five seconds in one go, so what the user sees is
        // recorded as it happens: the ad shown (and tapped while it shows), then closed.
        long[] shownAndClosedAt = {-1, -1};
        // The true argument registers the callbacks recursively, so fragments nested inside other
        // fragments are reported too.
        mainActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @NonNull View view, Bundle savedInstanceState) {
                // The moment the ad fragment's view is created counts as the moment the ad shows.
                if (fragment instanceof FCAdFragment) {
                    shownAndClosedAt[0] = SystemClock.uptimeMillis();
                    FCAdView adView = findAdView(view);
                    // The click is posted rather than run here, so it happens after this callback
                    // returns, while the ad is showing.
                    new Handler(Looper.getMainLooper()).post(() -> adView.getChildAt(0).performClick());
                }
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                // The end is the InterstitialFragment's detach, not the ad fragment's.
                if (fragment instanceof InterstitialFragment) {
                    shownAndClosedAt[1] = SystemClock.uptimeMillis();
                }
            }
        }, true);
        KioskTestSupport.waitUntil("the in-house interstitial shown and closed", () -> shownAndClosedAt[1] >= 0);
        // uptimeMillis follows the looper's clock, so time the looper runs through counts toward
        // the 5000 ms.
        assertTrue(shownAndClosedAt[1] - shownAndClosedAt[0] >= 5000);
        // The view intent is read from the application's shadow rather than the activity's.
        assertEquals(adLink, shadowOf(mainActivity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void adServiceInterstitialShowsAfterTabChangesAndClosesOnTap() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // As the app data would set them for an app with the ad service: site, page, format and
        // the number of tab changes before the interstitial.
        AppParameters.SAS_SITE_ID = 1;
        AppParameters.SAS_INTERSTITIAL_PAGE_ID = "accueil";
        AppParameters.SAS_INTERSTITIAL_FORMAT_ID = 1234;
        // A count of 3 matches the three tab changes in the list below.
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = 3;
        // The SDK is configured with the site id just set, before any tab change.
        SASConfiguration.getSharedInstance().configure(mainActivity, AppParameters.SAS_SITE_ID, AppParameters.SAS_BASE_URL);
        int[] tabs = {R.string.more, R.string.home, R.string.more};
        TextView adPanel = null;
        // The loop stops after the first tab change that leaves the panel showing, or after the
        // last tab.
        for (int index = 0; index < tabs.length && adPanel == null; index++) {
            MainScreenSupport.selectTab(mainActivity, tabs[index]);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The shown-dialogs list keeps dialogs that were closed, so only those still
                // showing are searched.
                android.view.View content = dialog.isShowing() ? dialog.findViewById(android.R.id.content) : null;
                // The panel is taken as the first child of the dialog's content view.
                android.view.View panel = content == null ? null : ((android.view.ViewGroup) content).getChildAt(0);
                if (panel instanceof TextView && "Publicité".contentEquals(((TextView) panel).getText())) {
                    adPanel = (TextView) panel;
                }
            }
        }
        assertTrue("no ad-service interstitial after " + tabs.length + " tab changes", adPanel != null);
        adPanel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is false once the dialog holding the panel has closed.
        assertFalse(adPanel.isShown());
    }

    /**
     * Depth-first search of the view tree, returning the first FCAdView found, or null when there
     * is none.
     */
    private static FCAdView findAdView(android.view.View view) {
        if (view instanceof FCAdView) {
            return (FCAdView) view;
        }
        for (int index = 0; view instanceof android.view.ViewGroup && index < ((android.view.ViewGroup) view).getChildCount(); index++) {
            FCAdView found = findAdView(((android.view.ViewGroup) view).getChildAt(index));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
