/*
 * Checks that the two settings switches reached from the More tab change the static AppParameters
 * flags at once, and that a new MainActivity start sets the flags back from what was saved. The
 * second test turns push off, closes the settings dialog and returns to the home tab, where a
 * banner tagged with the push description offers to turn push on again. A settings row is switched
 * by clicking its row view in the preference list, found through the adapter position of its key,
 * and each click is followed by idling the main looper so that its listeners have run before the
 * checks.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings from the More tab: turning push off and Wi-Fi-only on takes effect at once, and
 * the next start of the app reads both back. With push off, the home tab offers to turn it on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Tag under which the settings screen is looked up in the fragment manager.
     */
    private static final String TAG = "settings_fragment";

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void switchesAreSavedAndReadBackAtTheNextStart() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        SettingsFragment settings = MainScreenSupport.openMoreLink(mainActivity, "Paramètres", TAG, SettingsFragment.class);
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("activate_push")).isChecked());
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("wifi_only")).isChecked());
        // With no application_status preference present, the settings screen shows only the
        // switches that are checked here.
        assertNull(settings.findPreference("application_status"));

        // One click on each row flips its state: push goes from on to off and Wi-Fi-only goes from
        // off to on.
        tapRow(settings, "activate_push");
        tapRow(settings, "wifi_only");
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);

        // The flags are cleared before the new start, so that true values afterwards can only come
        // from what that start reads back.
        AppParameters.PUSH_DISABLED = false;
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = false;
        MainActivity nextStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);
        settings = MainScreenSupport.openMoreLink(nextStart, "Paramètres", TAG, SettingsFragment.class);
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("activate_push")).isChecked());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("wifi_only")).isChecked());
    }

    @Test
    public void homeBannerForPushOpensSettingsAndGoesOnceTurnedOn() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        tapRow(MainScreenSupport.openMoreLink(mainActivity, "Paramètres", TAG, SettingsFragment.class), "activate_push");
        ((DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(TAG)).dismiss();
        MainScreenSupport.selectTab(mainActivity, R.string.home);

        String bannerTag = mainActivity.getString(R.string.activate_push_description);
        // The banner is found by its view tag, which is the push description text, so the same
        // lookup returning null at the end shows that the banner has gone.
        View banner = mainActivity.findViewById(R.id.main_fragment_container).findViewWithTag(bannerTag);
        banner.findViewById(R.id.action_button).performClick();
        // The banner's button has opened the settings screen again, and a second click on the push
        // row switches push back on.
        tapRow(MainScreenSupport.screenIn(mainActivity, TAG, SettingsFragment.class), "activate_push");
        assertFalse(AppParameters.PUSH_DISABLED);
        assertNull(mainActivity.findViewById(R.id.main_fragment_container).findViewWithTag(bannerTag));
    }

    private static void tapRow(SettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        // The adapter maps a preference key to its row position, which keeps the test working if
        // the order of the rows changes.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so this relies on
        // both switches being on the first screen of the list.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
