/*
 * Stand-in for the Smart AdServer SDK (not available here): the SDK's global configuration.
 * Only the members the app reaches by reflection (DataWebServicesHelper) exist. It keeps the
 * site id and base URL; ad loads fail while it is not configured.
 */
package com.smartadserver.android.library.util;

import android.content.Context;

public class SASConfiguration {

    private static SASConfiguration sharedInstance;

    private int siteId;
    private String baseUrl;
    private boolean configured;

    public static synchronized SASConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SASConfiguration();
        }
        return sharedInstance;
    }

    public void configure(Context context, int siteId, String baseUrl) {
        this.siteId = siteId;
        this.baseUrl = baseUrl;
        this.configured = siteId > 0;
    }

    public boolean isConfigured() {
        return configured;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
