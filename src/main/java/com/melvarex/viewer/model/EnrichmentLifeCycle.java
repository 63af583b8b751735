/*
 * Holds when an enrichment appears and disappears and which animations play on entry and exit,
 * parsed from a JSON life-cycle object. Both delays start at Enrichment.DEFAULT_TIME_INTERVAL and
 * keep it when their key is absent. Animation types stay null unless present. Keys are read in a
 * fixed order, and a JSONException stops parsing at the failing key.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentLifeCycle {

    // CONST
    static public int ANIMATION_DURATION = 1000;

    // PUBLIC PROPERTIES
    public int activationDelay;
    public int deactivationDelay;
    public EntryAnimationType onShowEnrichmentAnimation;
    public ExitAnimationType onHideEnrichmentAnimation;

    /**
     * Package-private, so only classes in this package, such as Enrichment, can create one.
     */
    EnrichmentLifeCycle() {
        this.activationDelay = Enrichment.DEFAULT_TIME_INTERVAL;
        this.deactivationDelay = Enrichment.DEFAULT_TIME_INTERVAL;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("AddAfterDelay")) {
                // getInt accepts numbers and numeric strings. A value like "abc" throws and leaves
                // both animations and the removal delay unread.
                this.activationDelay = jsonObject.getInt("AddAfterDelay");
            }
            if (jsonObject.has("DisplayAnimation")) {
                this.onShowEnrichmentAnimation = getEntryAnimationTypeFromJson(jsonObject.getString("DisplayAnimation"));
            }
            if (jsonObject.has("HideAnimation")) {
                this.onHideEnrichmentAnimation = getExitAnimationTypeFromJson(jsonObject.getString("HideAnimation"));
            }
            if (jsonObject.has("RemoveAfterDelay")) {
                this.deactivationDelay = jsonObject.getInt("RemoveAfterDelay");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The match is case-sensitive, and an unknown or empty name gives FADE_IN, so "fromLeft" fades
     * in.
     */
    private EntryAnimationType getEntryAnimationTypeFromJson(String key) {
        if (TextUtils.equals(key, "FromLeft")) {
            return EntryAnimationType.FROM_LEFT;
        } else if (TextUtils.equals(key, "FromTop")) {
            return EntryAnimationType.FROM_TOP;
        } else if (TextUtils.equals(key, "FromRight")) {
            return EntryAnimationType.FROM_RIGHT;
        } else if (TextUtils.equals(key, "FromBottom")) {
            return EntryAnimationType.FROM_BOTTOM;
        } else {
            return EntryAnimationType.FADE_IN;
        }
    }

    /**
     * Mirrors the entry mapping: unmatched names, including "", give FADE_OUT.
     */
    private ExitAnimationType getExitAnimationTypeFromJson(String key) {
        if (TextUtils.equals(key, "ToLeft")) {
            return ExitAnimationType.TO_LEFT;
        } else if (TextUtils.equals(key, "ToTop")) {
            return ExitAnimationType.TO_TOP;
        } else if (TextUtils.equals(key, "ToRight")) {
            return ExitAnimationType.TO_RIGHT;
        } else if (TextUtils.equals(key, "ToBottom")) {
            return ExitAnimationType.TO_BOTTOM;
        } else {
            return ExitAnimationType.FADE_OUT;
        }
    }

    public enum EntryAnimationType {
        FROM_LEFT, FROM_TOP, FROM_RIGHT, FROM_BOTTOM, FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT, TO_TOP, TO_RIGHT, TO_BOTTOM, FADE_OUT
    }
}
