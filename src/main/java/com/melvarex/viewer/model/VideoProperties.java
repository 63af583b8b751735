/*
 * Parses a video enrichment's source type, source name, player visibility and looping using only
 * opt reads, so no JSONException arises and all four fields are set on each call.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class VideoProperties implements SpecificProperties {

    public SourceType sourceType;
    public String source;
    public boolean playerVisible;
    public boolean loop;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        // Only exactly "Stream" gives ONLINE; anything else, including a missing key, gives LOCAL.
        this.sourceType = TextUtils.equals(jsonObject.optString("Type"),
                "Stream") ? SourceType.ONLINE : SourceType.LOCAL;
        this.source = jsonObject.optString("VideoSource");
        this.playerVisible = jsonObject.optInt("ShowPlayer") == 1;
        this.loop = jsonObject.optInt("Loop") == 1;
    }

    public enum SourceType {
        ONLINE, LOCAL
    }
}
