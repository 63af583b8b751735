package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The two interstitials: the in-house one that the server's app data names, shown over the home
 * tab once the ad is fetched, and the ad service's one, shown after a number of tab changes.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private static final String TAG = "interstitial_fragment";

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void inHouseInterstitialOpensItsLinkAndEndsAfterItsDuration() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        KioskTestSupport.waitUntil("the in-house interstitial",
                () -> mainActivity.getSupportFragmentManager().findFragmentByTag(TAG) != null);
        DialogFragment interstitial = (DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(TAG);
        shadowOf(Looper.getMainLooper()).idle();
        FCAdView adView = findAdView(interstitial.getDialog().getWindow().getDecorView());
        adView.getChildAt(0).performClick();
        Intent browser = shadowOf(mainActivity.getApplication()).getNextStartedActivity();
        assertEquals(KioskServer.shared().getRoot() + "pages/boutique.html", browser.getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(mainActivity.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    @Test
    public void adServiceInterstitialShowsAfterTabChangesAndClosesOnTap() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // As the app data would set them for an app with the ad service: site, page, format and
        // the number of tab changes before the interstitial.
        AppParameters.SAS_SITE_ID = 1;
        AppParameters.SAS_INTERSTITIAL_PAGE_ID = "accueil";
        AppParameters.SAS_INTERSTITIAL_FORMAT_ID = 1234;
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = 3;
        SASConfiguration.getSharedInstance().configure(mainActivity, AppParameters.SAS_SITE_ID, AppParameters.SAS_BASE_URL);
        Dialog before = ShadowDialog.getLatestDialog();

        int[] tabs = {R.string.more, R.string.home, R.string.more};
        Dialog ad = null;
        for (int index = 0; index < tabs.length && ad == null; index++) {
            MainScreenSupport.selectTab(mainActivity, tabs[index]);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest != null && latest.isShowing()
                    && latest.findViewById(android.R.id.content) != null) {
                ad = latest;
            }
        }
        assertTrue("no ad-service interstitial after " + tabs.length + " tab changes", ad != null);
        TextView adPanel = (TextView) ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Publicité", adPanel.getText().toString());
        adPanel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
    }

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
