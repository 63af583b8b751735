// Stand-in for Play Billing's SkuDetails (billing service not available on the host): a product
// of the store catalogue with its displayed price.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final int freeTrialPeriodInDays;

    public SkuDetails(String sku, String price, int freeTrialPeriodInDays) {
        this.sku = sku;
        this.price = price;
        this.freeTrialPeriodInDays = freeTrialPeriodInDays;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public int getFreeTrialPeriodInDays() {
        return freeTrialPeriodInDays;
    }
}
