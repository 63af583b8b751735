package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings from the More tab: turning push off and Wi-Fi-only on takes effect at once, and
 * the next start of the app reads both back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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

        tapRow(settings, "activate_push");
        tapRow(settings, "wifi_only");
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);

        AppParameters.PUSH_DISABLED = false;
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = false;
        MainActivity nextStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);
        settings = MainScreenSupport.openMoreLink(nextStart, "Paramètres", TAG, SettingsFragment.class);
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("activate_push")).isChecked());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("wifi_only")).isChecked());
    }

    private static void tapRow(SettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
