/*
 * Gives the app one shared AnalyticsManager, created lazily through a static getter, whose methods
 * accept user properties and tags.
 */
package com.melvarex.helpers;

import com.melvarex.model.AnalyticTag;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {
    private static AnalyticsManager analyticsManagerSharedInstance = null;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AnalyticsManager getAnalyticsManagerInstance() {
        if (analyticsManagerSharedInstance == null) {
            analyticsManagerSharedInstance = new AnalyticsManager();
        }

        return analyticsManagerSharedInstance;
    }


    public void setUserProperty(String key, String value) {
    }

    public void sendTag(AnalyticTag analyticsTag) {
    }

    public void sendOneNextTag() {
    }
}
