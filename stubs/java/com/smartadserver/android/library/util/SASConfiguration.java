/*
 * Stand-in for the Smart AdServer SDK (not available here): the SDK's global configuration.
 * Only the members the app reaches by reflection (DataWebServicesHelper) and the placements'
 * check exist. Ad loads fail while no site id is configured.
 */
package com.smartadserver.android.library.util;

import android.content.Context;

public class SASConfiguration {

    private static SASConfiguration sharedInstance;

    private boolean configured;

    public static synchronized SASConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SASConfiguration();
        }
        return sharedInstance;
    }

    public void configure(Context context, int siteId, String baseUrl) {
        this.configured = siteId > 0;
    }

    public boolean isConfigured() {
        return configured;
    }
}
