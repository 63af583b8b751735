/*
 * A titled set of feed URLs read from JSON. The feed is nil when its title is empty, and a missing
 * "xmlFiles" array makes it nil by nulling the title.
 */
package com.melvarex.model;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RssFeed implements JSONParcelable, NullObject {
    private List<String> feedUrls = new ArrayList<>();
    private String title;

    @Override
    public void fillObjectFromJSON(JSONObject pJsonObject) {
        title = pJsonObject.optString("title");

        // Clearing first means a refill replaces the URLs rather than appending to them.
        if (!feedUrls.isEmpty()) {
            feedUrls.clear();
        }

        JSONArray jsonArray = pJsonObject.optJSONArray("xmlFiles");

        // Without the array the title is set to null, so isNil returns true even when a title was
        // present.
        if (jsonArray == null) {
            title = null;
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            String feedUrl = jsonArray.optString(i);
            // Empty entries are skipped: ["x", "", "y"] stores two URLs.
            if (!Utils.isEmptyString(feedUrl)) {
                feedUrls.add(feedUrl);
            }
        }
    }

    public List<String> getFeedUrls() {
        return feedUrls;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(title);
    }

    @Override
    public JSONObject parseToJSON() {
        return null;
    }
}
