package com.melvarex.fcad;

/**
 * Listener of an FCAdView: the display time is over, the ad was clicked (with its web link), or
 * its close button was pushed.
 */
public interface FCAdViewListener {
    void onFCAdEnd();

    void onFCAdClick(String url);

    void onFCAdClosed();
}
