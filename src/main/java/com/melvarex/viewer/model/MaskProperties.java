/*
 * Parses a mask enrichment's scale mode, image name and content source. Exact string matches map
 * each value, unknown text falls back to a default, and an absent key leaves its field null.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskProperties implements SpecificProperties {

    public ScaleType scaleType;
    public String imageName;
    public MaskContent maskContent;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("ScaleType")) {
                // Without "ScaleType", scaleType stays null; any value other than "AspectFit"
                // gives ASPECT_FILL.
                this.scaleType = getScaleTypeFromJson(jsonObject.getString("ScaleType"));
            }
            // Reads as "" when absent.
            this.imageName = jsonObject.optString("Image");
            if (jsonObject.has("Type")) {
                // This "Type" comes from the specific-properties object, not the enrichment's own
                // type. Absent leaves maskContent null, and unknown values give EMPTY.
                this.maskContent = getMaskContentFromName(jsonObject.getString("Type"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ScaleType getScaleTypeFromJson(String key) {
        if (TextUtils.equals(key, "AspectFit")) {
            return ScaleType.ASPECT_FIT;
        } else {
            return ScaleType.ASPECT_FILL;
        }
    }

    private MaskContent getMaskContentFromName(String key) {
        if (TextUtils.equals(key, "FromMag")) {
            return MaskContent.FROM_MAG;
        } else if (TextUtils.equals(key, "FromPicture")) {
            return MaskContent.FROM_PICTURE;
        } else {
            return MaskContent.EMPTY;
        }
    }

    public enum MaskContent {
        FROM_MAG, FROM_PICTURE, EMPTY
    }
}
