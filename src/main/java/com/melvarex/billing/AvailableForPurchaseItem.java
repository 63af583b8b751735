/*
 * Immutable value for one store product: its id, its price string as the store formats it, the
 * item type chosen by the query, and its free trial length. BillingManager.queryDetails builds it
 * from SkuDetails.
 */
package com.melvarex.billing;

/**
 * A product the store sells, with its price formatted for display.
 */
public class AvailableForPurchaseItem {

    private final String productId;
    private final String price;
    private final PurchaseItemType purchaseItemType;
    /**
     * The trial length as getFreeTrialPeriodInDays reports it for the product.
     */
    private final int trialPeriodInDays;

    public AvailableForPurchaseItem(String productId, String price, PurchaseItemType purchaseItemType, int trialPeriodInDays) {
        this.productId = productId;
        this.price = price;
        this.purchaseItemType = purchaseItemType;
        this.trialPeriodInDays = trialPeriodInDays;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public int getTrialPeriodInDays() {
        return trialPeriodInDays;
    }
}
