/*
 * Carries an interstitial ad object and its string parameters from the poster to the subscriber
 * that displays it, keeping the references it is given.
 */
package com.melvarex.events;

import com.melvarex.fcad.FCAdObject;

import java.util.Map;

/**
 * An interstitial ad is ready to be displayed.
 */
public class DisplayInterstitialEvent {
    private FCAdObject fcAdObject;
    private Map<String, String> fcadParameters;

    public DisplayInterstitialEvent(FCAdObject fcAdObject, Map<String, String> fcadParameters) {
        this.fcAdObject = fcAdObject;
        this.fcadParameters = fcadParameters;
    }

    public FCAdObject getFcAdObject() {
        return fcAdObject;
    }

    public Map<String, String> getFcadParameters() {
        return fcadParameters;
    }
}
