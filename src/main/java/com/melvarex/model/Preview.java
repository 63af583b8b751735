/*
 * Tracks a preview of one content item: the duration granted at creation and the duration spent so
 * far. JSON reading and writing cover only contentId and spentPreviewDuration, so
 * initialPreviewDuration is not restored when an object is read from JSON.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Preview implements JSONParcelable {
    public String contentId;
    public long initialPreviewDuration;
    public long spentPreviewDuration;

    public Preview() {}

    public Preview(String pContentId, long pInitialPreviewDuration) {
        contentId = pContentId;
        initialPreviewDuration = pInitialPreviewDuration;
    }

    @Override
    public boolean equals(Object pPreview) {
        // Equality looks only at contentId; the durations play no part.
        return getClass() == pPreview.getClass() && TextUtils.equals(((Preview) pPreview).contentId, contentId);
    }

    @Override
    public void fillObjectFromJSON(JSONObject pJsonObject) {
        // If a key is missing, the exception is printed and any field read before it keeps its new
        // value.
        try {
            contentId = pJsonObject.getString("contentId");
            spentPreviewDuration = pJsonObject.getLong("spentPreviewDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("spentPreviewDuration", spentPreviewDuration);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure null is returned instead of a partial object.
            return null;
        }
    }
}
