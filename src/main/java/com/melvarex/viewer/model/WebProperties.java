/*
 * Parses a web enrichment's source kind and resource string from JSON, mapping the kind by exact
 * text match.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebProperties implements SpecificProperties {

    public SourceType sourceType;
    public String source;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Type")) {
                // Without "Type", sourceType stays null; values other than "Web" or "Embed", such
                // as "web" or "", give LOCAL.
                this.sourceType = getTypeFromName(jsonObject.getString("Type"));
            }
            // Reads as "" when "Resource" is absent.
            this.source = jsonObject.optString("Resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SourceType getTypeFromName(String key) {
        if (TextUtils.equals(key, "Web")) {
            return SourceType.WEB;
        } else if (TextUtils.equals(key, "Embed")) {
            return SourceType.EMBED;
        } else {
            return SourceType.LOCAL;
        }
    }

    public enum SourceType {
        WEB, EMBED, LOCAL
    }
}
