package com.melvarex.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingInventoryCallback {

    /**
     * @param productIdsList product ids of the managed items owned by the store account
     */
    void onQueryManagedItemsInventoryFinished(List<String> productIdsList);

    void onQuerySubscriptionsInventoryFinished(List<Purchase> subscriptionPurchaseList);

    void onInventorySubscriptionDetailsReceived(String productId, String startDate, String endDate, boolean autoRenewing);
}
