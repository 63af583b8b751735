/*
 * Parses a button enrichment's JSON into a push-or-switch type, two image names, a rotation angle
 * and a list of actions, each action parsed by the nested ButtonAction. Text values are matched
 * exactly, and every unmatched value falls to the last enum choice. A JSONException stops parsing
 * at that point and is only printed, so fields read earlier keep their new values.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed button settings for a button enrichment. A field whose key is absent keeps its default:
 * null, an empty list for the actions, or 0 for the angle.
 */
public class ButtonProperties implements SpecificProperties {

    public ButtonType buttonType;
    public List<ButtonAction> buttonActionsList = new ArrayList<>();
    public String imageOffName;
    public String imageOnName;
    public float angle;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Type")) {
                // Without "Type", buttonType stays null; any other value than exactly "Push", such
                // as "push" or "", gives SWITCH.
                this.buttonType = getButtonTypeFromJson(jsonObject.getString("Type"));
            }
            // optString gives "" for an absent key, so the image names become empty strings rather
            // than null.
            this.imageOffName = jsonObject.optString("ImageOff");
            this.imageOnName = jsonObject.optString("ImageOn");
            if (jsonObject.has("Angle")) {
                this.angle = (float) jsonObject.getDouble("Angle");
                // Negative angles clamp to zero: -15 becomes 0, while 30.5 stays 30.5. A
                // non-numeric value throws, so the actions are not read.
                if (angle < 0) {
                    angle = 0;
                }
            }
            if (jsonObject.has("Actions")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Actions");
                // Without "Actions" the list stays empty.
                buttonActionsList = new ArrayList<>();
                // The list is replaced on each call, not appended to. An element that is not an
                // object throws and keeps only the actions added before it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    ButtonAction buttonAction = new ButtonAction();
                    buttonAction.fillObjectFromJSON(jsonArray.getJSONObject(i));
                    buttonActionsList.add(buttonAction);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ButtonType getButtonTypeFromJson(String key) {
        if (TextUtils.equals(key, "Push")) {
            return ButtonType.PUSH;
        } else {
            return ButtonType.SWITCH;
        }
    }

    public enum ButtonType {
        PUSH, SWITCH
    }

    public static class ButtonAction {

        public Action buttonAction;
        public int destinationPageNumber;
        public String destinationURL;
        public String slaveId;

        /**
         * Every read uses an opt method, so this never throws.
         */
        public void fillObjectFromJSON(JSONObject jsonObject) {
            this.buttonAction = getButtonActionFromJson(jsonObject.optString("Type"));
            // Converts the 1-based "Page" to a 0-based index: 3 gives 2, and a missing page gives
            // -1.
            this.destinationPageNumber = jsonObject.optInt("Page") - 1;
            this.destinationURL = jsonObject.optString("Url");
            this.slaveId = jsonObject.optString("SlaveId");
        }

        /**
         * A missing "Type" arrives as "" and, like any unknown value, gives OPEN_EMAIL.
         */
        private Action getButtonActionFromJson(String key) {
            if (TextUtils.equals(key, "Activation")) {
                return Action.ACTIVATION;
            } else if (TextUtils.equals(key, "GoToPage")) {
                return Action.GO_TO_PAGE;
            } else if (TextUtils.equals(key, "URL")) {
                return Action.OPEN_URL;
            } else {
                return Action.OPEN_EMAIL;
            }
        }
    }

    public enum Action {
        ACTIVATION, GO_TO_PAGE, OPEN_URL, OPEN_EMAIL
    }
}
