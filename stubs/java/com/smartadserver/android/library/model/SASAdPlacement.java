/*
 * Stand-in for the Smart AdServer SDK (not available here): where an ad is placed (site, page,
 * format). Built by SASInterstitialHelper and SASBannerLayout through reflection.
 */
package com.smartadserver.android.library.model;

public class SASAdPlacement {

    private final long siteId;
    private final long formatId;

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting, boolean master) {
        this.siteId = siteId;
        this.formatId = formatId;
    }

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting) {
        this(siteId, pageId, formatId, keywordTargeting, true);
    }

    public long getSiteId() {
        return siteId;
    }

    public long getFormatId() {
        return formatId;
    }

    /**
     * An ad can be served when the SDK is configured and the placement names a site and a format.
     */
    public boolean isServable() {
        return com.smartadserver.android.library.util.SASConfiguration.getSharedInstance().isConfigured()
                && siteId > 0 && formatId > 0;
    }
}
