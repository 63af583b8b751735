/*
 * A store subscription product: its id, a visibility flag, a billing periodicity and the rubric
 * ids it covers. fillObjectFromJSON and parseToJSON use the same periodicity codes and the same
 * 1/0 encoding for visible, so the output of parseToJSON reads back into the same fields. The
 * rubric list is created by the instance initializer and appended to on each fill. The
 * subscription is nil when productId is empty.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription implements JSONParcelable, NullObject {
    /**
     * In order, these values pair with the JSON codes d7, m1, m3, m6 and y1.
     */
    public enum Periodicity {WEEKLY, MONTHLY, QUARTERLY, SEMI_ANNUALLY, ANNUALLY}

    public List<String> associatedRubricIds;
    public Periodicity periodicity;
    public String productId;
    public boolean visible;

    {
        // Runs before any constructor body, so the list exists from construction on.
        associatedRubricIds = new ArrayList<>();
    }

    @Override
    public void fillObjectFromJSON(JSONObject pJsonObject) throws JSONException {
        // productId and rubrics are required and throw when missing. visible is true only for the
        // integer 1, so an absent key gives false.
        productId = pJsonObject.getString("productId");
        visible = pJsonObject.optInt("visible") == 1;

        if (pJsonObject.has("periodicity")) {
            // Unknown codes leave periodicity unchanged, which is null on a fresh object; "m3",
            // for example, gives QUARTERLY.
            if (TextUtils.equals(pJsonObject.getString("periodicity"), "d7")) {
                periodicity = Periodicity.WEEKLY;
            } else if (TextUtils.equals(pJsonObject.getString("periodicity"), "m1")) {
                periodicity = Periodicity.MONTHLY;
            } else if (TextUtils.equals(pJsonObject.getString("periodicity"), "m3")) {
                periodicity = Periodicity.QUARTERLY;
            } else if (TextUtils.equals(pJsonObject.getString("periodicity"), "m6")) {
                periodicity = Periodicity.SEMI_ANNUALLY;
            } else if (TextUtils.equals(pJsonObject.getString("periodicity"), "y1")) {
                periodicity = Periodicity.ANNUALLY;
            }
        }

        // Ids are appended without clearing, so filling the same object twice lists each id twice.
        JSONArray jsonArray = pJsonObject.getJSONArray("rubrics");
        for (int i = 0; i < jsonArray.length(); i++) {
            associatedRubricIds.add(jsonArray.getString(i));
        }
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }

    public boolean isRubricIncluded(String pRubricId) {
        return associatedRubricIds.contains(pRubricId);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("productId", productId);
            jsonObject.put("visible", visible ? 1 : 0);

            // A null periodicity writes no key, and fillObjectFromJSON then leaves the field
            // untouched.
            if (periodicity == Periodicity.WEEKLY) {
                jsonObject.put("periodicity", "d7");
            } else if (periodicity == Periodicity.MONTHLY) {
                jsonObject.put("periodicity", "m1");
            } else if (periodicity == Periodicity.QUARTERLY) {
                jsonObject.put("periodicity", "m3");
            } else if (periodicity == Periodicity.SEMI_ANNUALLY) {
                jsonObject.put("periodicity", "m6");
            } else if (periodicity == Periodicity.ANNUALLY) {
                jsonObject.put("periodicity", "y1");
            }

            jsonObject.put("rubrics", new JSONArray(associatedRubricIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
