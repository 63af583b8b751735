/*
 * Receives a purchase flow's results: consumption start and end, item purchase success or failure,
 * and subscription periods.
 */
package com.melvarex.billing;

public interface BillingPurchaseCallback {

    void onConsumptionStarted();

    void onConsumptionFinished(String contentId);

    void onItemPurchaseSuccess(String contentId, String productId);

    void onPurchaseFailure();

    void onSubscribedForAPeriod(String productId, String startDate, String endDate, boolean autoRenewing);
}
