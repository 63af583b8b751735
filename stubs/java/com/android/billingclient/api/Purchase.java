// Stand-in for Play Billing's Purchase (billing service not available on the host): one purchase
// owned by the device's store account.
package com.android.billingclient.api;

public class Purchase {

    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final boolean autoRenewing;

    public Purchase(String sku, String purchaseToken, String orderId, boolean autoRenewing) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
