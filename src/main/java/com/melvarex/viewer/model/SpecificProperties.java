package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * The part of an enrichment that depends on its type, read from its "SpecificProperties" object.
 */
public interface SpecificProperties {
    void fillObjectFromJSON(JSONObject jsonObject);

    enum ScaleType {
        ASPECT_FIT, ASPECT_FILL
    }
}
