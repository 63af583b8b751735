/*
 * Builds one page enrichment from JSON in two stages: shared fields (id, name, type, permanence,
 * zone, display mode, life cycle, effects), then a type-specific properties object. The
 * constructor creates the zone, life cycle and effect list up front, and parsing fills those
 * objects in place, so their defaults survive when a key is absent. The parsed type decides which
 * SpecificProperties implementation is created, and that object then parses the
 * "SpecificProperties" sub-object. A JSONException stops the remaining steps and is only printed.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enrichment {

    // CONST
    static final int DEFAULT_TIME_INTERVAL = -1;

    // PUBLIC PROPERTIES
    public String id;
    public String name;
    public EnrichmentType enrichmentType;
    public boolean isPermanent;
    public PlacementZone placementZone;
    public DisplayType displayType;
    public EnrichmentLifeCycle enrichmentLifeCycle;
    public List<AnimationEffect> animationEffectList;
    public SpecificProperties specificProperties;

    public Enrichment() {
        this.placementZone = new PlacementZone();
        this.enrichmentLifeCycle = new EnrichmentLifeCycle();
        this.animationEffectList = new ArrayList<>();
    }

    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            this.id = jsonObject.optString("Id");
            this.name = jsonObject.optString("Name");
            // A missing "Type" reads as "" and, like any unknown type, gives MASK.
            this.enrichmentType = getEnrichmentTypeFromJson(jsonObject.optString("Type"));
            // Only a value read as 1 gives true; an absent key reads as 0 and so gives false.
            this.isPermanent = jsonObject.optInt("Permanent") == 1;
            if (jsonObject.has("Zone")) {
                // Fills the zone made in the constructor, so without "Zone" it stays a transparent
                // rectangle with no points.
                this.placementZone.fillObjectFromJSON(jsonObject.getJSONObject("Zone"));
            }
            if (jsonObject.has("DisplayType")) {
                // Without "DisplayType", displayType stays null; unknown names give DEFAULT.
                this.displayType = getDisplayTypeFromName(jsonObject.getString("DisplayType"));
            }
            if (jsonObject.has("LifeCycle")) {
                this.enrichmentLifeCycle.fillObjectFromJSON(jsonObject.getJSONObject("LifeCycle"));
            }
            if (jsonObject.has("Effects")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Effects");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Effects are appended to the constructor's list rather than replacing it. An
                    // element without "Type" throws, which also skips the step below and leaves
                    // specificProperties null.
                    animationEffectList.add(getAnimationEffectFromJson(object.getString("Type")));
                }
            }
            // Created from the type even without a "SpecificProperties" key, so a "Video"
            // enrichment with no sub-object still gets a VideoProperties whose fields keep their
            // defaults.
            this.specificProperties = getSpecificPropertyByEnrichmentType(enrichmentType);
            if (jsonObject.has("SpecificProperties")) {
                this.specificProperties.fillObjectFromJSON(jsonObject.getJSONObject("SpecificProperties"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private EnrichmentType getEnrichmentTypeFromJson(String key) {
        if (TextUtils.equals(key, "Button")) {
            return EnrichmentType.BUTTON;
        } else if (TextUtils.equals(key, "Diaporama")) {
            return EnrichmentType.SLIDESHOW;
        } else if (TextUtils.equals(key, "Web")) {
            return EnrichmentType.WEB;
        } else if (TextUtils.equals(key, "Audio")) {
            return EnrichmentType.AUDIO;
        } else if (TextUtils.equals(key, "Video")) {
            return EnrichmentType.VIDEO;
        } else {
            return EnrichmentType.MASK;
        }
    }

    private AnimationEffect getAnimationEffectFromJson(String key) {
        if (TextUtils.equals(key, "Bump")) {
            return AnimationEffect.BUMP;
        } else if (TextUtils.equals(key, "Rotate")) {
            return AnimationEffect.ROTATE;
        } else {
            return AnimationEffect.ALPHA;
        }
    }

    private DisplayType getDisplayTypeFromName(String key) {
        if (TextUtils.equals(key, "OnlyFullscreen")) {
            return DisplayType.FULLSCREEN_ONLY;
        } else if (TextUtils.equals(key, "OnlyZone")) {
            return DisplayType.ZONE_ONLY;
        } else {
            return DisplayType.DEFAULT;
        }
    }

    /**
     * MASK falls to the default branch and gets MaskProperties.
     */
    private SpecificProperties getSpecificPropertyByEnrichmentType(EnrichmentType type) {
        switch (type) {
            case BUTTON:
                return new ButtonProperties();
            case SLIDESHOW:
                return new SlideshowProperties();
            case WEB:
                return new WebProperties();
            case AUDIO:
                return new AudioProperties();
            case VIDEO:
                return new VideoProperties();
            default:
                return new MaskProperties();
        }
    }

    public enum EnrichmentType {
        BUTTON, SLIDESHOW, WEB, AUDIO, VIDEO, MASK
    }

    public enum DisplayType {
        DEFAULT, ZONE_ONLY, FULLSCREEN_ONLY
    }

    public enum AnimationEffect {
        ALPHA, BUMP, ROTATE
    }
}
