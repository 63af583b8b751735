package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be filled from, and saved to, a JSON object.
 */
public interface JSONParcelable {
    void fillObjectFromJSON(JSONObject pJsonObject) throws JSONException;

    JSONObject parseToJSON();
}
