/*
 * Stand-in for the Smart AdServer SDK (not available here): the state of an interstitial.
 * SASInterstitialHelper takes the third constant as the "ready" state.
 */
package com.smartadserver.android.library.model;

public enum SASAdStatus {
    NOT_AVAILABLE,
    LOADING,
    READY,
    SHOWING,
    EXPIRED
}
