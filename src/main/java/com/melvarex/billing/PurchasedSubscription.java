/*
 * Stores one subscription's product id, period and renewal flag, reads and writes them as JSON,
 * and answers whether it is valid today or covers a given publication date. Both validity checks
 * go through isPublicationDateDuringSubscription, which needs both ends of the period set.
 */
package com.melvarex.billing;

import com.melvarex.model.GenericConst;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A store subscription bought on this device, with the period the billing server validated.
 * Dates are "yyyy-MM-dd" strings, compared as text like the editor subscription periods. A
 * subscription without product id is nil.
 */
public class PurchasedSubscription implements JSONParcelable, NullObject {

    private String productId;
    private String startDate;
    private String endDate;
    private boolean autoRenewing;

    public PurchasedSubscription() {
    }

    public PurchasedSubscription(String productId) {
        this.productId = productId;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when the product id is absent, so such JSON fails to
        // load; absent dates stay null and make every date check return false.
        productId = jsonObject.getString(GenericConst.PRODUCT_ID);
        startDate = jsonObject.optString(GenericConst.START_DATE, null);
        endDate = jsonObject.optString(GenericConst.END_DATE, null);
        autoRenewing = jsonObject.optBoolean(GenericConst.AUTO_RENEWING);
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(GenericConst.PRODUCT_ID, productId);
            // org.json drops a key whose value is null, so unset dates are left out and come back
            // as null when read.
            jsonObject.put(GenericConst.START_DATE, startDate);
            jsonObject.put(GenericConst.END_DATE, endDate);
            jsonObject.put(GenericConst.AUTO_RENEWING, autoRenewing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }

    public String getProductId() {
        return productId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    /**
     * Valid while the store renews it, or until the end of its period.
     */
    public boolean isSubscriptionStillValid() {
        if (isNil()) {
            return false;
        }
        // Today is formatted in the device time zone, with Locale.US digits, in the same pattern
        // as the stored dates.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // An auto-renewing subscription counts as valid whatever its dates; otherwise today must
        // lie within the period.
        return autoRenewing || isPublicationDateDuringSubscription(today);
    }

    /**
     * @param publicationDate "yyyy-MM-dd"
     */
    public boolean isPublicationDateDuringSubscription(String publicationDate) {
        if (Utils.isEmptyString(publicationDate) || Utils.isEmptyString(startDate) || Utils.isEmptyString(endDate)) {
            return false;
        }
        // Text comparison orders these dates correctly because the fields run year, month, day and
        // are zero-padded. Both ends are inclusive: a date equal to startDate or to endDate
        // passes.
        return publicationDate.compareTo(startDate) >= 0 && publicationDate.compareTo(endDate) <= 0;
    }
}
