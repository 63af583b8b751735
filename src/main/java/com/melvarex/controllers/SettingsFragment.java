/*
 * Runs the app's settings screen, built from app_preferences and stored in the "user_prefs" file.
 * After loading the XML it adjusts rows for notification permission and device mode. A listener
 * registered on the same preferences file copies the push and Wi-Fi switches into static
 * AppParameters fields and posts a PushActivationEvent when push is turned on. The listener is
 * added in onCreatePreferences and removed in onDestroy.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.events.PushActivationEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.R;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key shared by the XML switch and the change listener.
     */
    private static final String ACTIVATE_PUSH = "activate_push";

    private void configurePreferenceScreen() {

        SwitchPreferenceCompat activatePush = (SwitchPreferenceCompat) findPreference(ACTIVATE_PUSH);
        boolean isPushNotificationActivated = NotificationManagerCompat.from(Objects.requireNonNull(getContext())).areNotificationsEnabled();
        // When the system has notifications off, the switch is forced to that value, which is
        // false, and locked so it cannot be turned on from here.
        if(!isPushNotificationActivated) {
            activatePush.setChecked(NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
            activatePush.setEnabled(false);
        }

        Preference version = findPreference("application_version");
        // The version shown is a fixed literal, not read from the package.
        version.setSummary("5.2.2");

        Preference status = findPreference("application_status");
        // The status row is removed only when IS_FREE_DEVICE and IS_MOZZO_READER_DEVICE are both
        // false. Every other combination gets a summary.
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            status.setSummary(getString(R.string.mozzo_and_free_reader_device_mode));
        } else if (AppParameters.IS_FREE_DEVICE) {
            status.setSummary(getString(R.string.free_reader_mode));
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            status.setSummary(getString(R.string.mozzo_reader_mode));
        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference("preference_category");
            category.removePreference(status);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The switches are stored in "user_prefs", the file the listener below and MainActivity read.
        getPreferenceManager().setSharedPreferencesName("user_prefs");
        // The preferences file name is set before the XML is loaded so the switches read and write
        // "user_prefs".
        addPreferencesFromResource(R.xml.app_preferences);

        // Set listener on sharedPreference
        if (getActivity()!=null)
            getActivity().getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Runs after the XML is loaded because findPreference only finds rows that have been
        // inflated.
        configurePreferenceScreen();
    }

    @Override
    public void onDestroy() {
        // Remove listener on sharedPreference
        if (getActivity()!=null)
            getActivity().getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Push notifications switch change
        if (TextUtils.equals(key, ACTIVATE_PUSH)) {
            // A missing value counts as true, so push stays enabled by default.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key,true);
            // These values are sent as the analytics user property for the push switch.
            String pushNotificationEventStatus = AppParameters.PUSH_DISABLED ? "désactivé" : "activé";
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", pushNotificationEventStatus);

            // Only turning push on posts an event; turning it off just updates the flag.
            if (!AppParameters.PUSH_DISABLED) {
                EventBus.getDefault().post(new PushActivationEvent());
            }

        // WiFi only switch change
        } else if (TextUtils.equals(key, "wifi_only")) {
            // Defaults to false, allowing downloads on any network.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key,false);
        }
    }

}
