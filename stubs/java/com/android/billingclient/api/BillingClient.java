// Stand-in for Play Billing's BillingClient (billing service not available on the host). The
// device has no store to pay through: the catalogue and the account's purchases start empty, and
// every purchase flow ends unpaid (billing unavailable, or already owned for an owned product).
// Results of the connection and of purchase flows arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(int responseCode);
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /** Products the store sells, by SKU type. */
    static final Map<String, List<SkuDetails>> catalogue = new HashMap<>();
    /** Purchases held by the device's store account, by SKU type. */
    static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponseCode.OK);
            }
        });
    }

    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public List<Purchase> queryPurchases(String skuType) {
        synchronized (ownedPurchases) {
            List<Purchase> purchases = ownedPurchases.get(skuType);
            return purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases);
        }
    }

    public List<SkuDetails> querySkuDetails(String skuType, List<String> skuList) {
        List<SkuDetails> result = new ArrayList<>();
        synchronized (catalogue) {
            List<SkuDetails> products = catalogue.get(skuType);
            if (products != null) {
                for (SkuDetails skuDetails : products) {
                    if (skuList.contains(skuDetails.getSku())) {
                        result.add(skuDetails);
                    }
                }
            }
        }
        return result;
    }

    /**
     * No payment can be made on this device: the flow ends with ITEM_ALREADY_OWNED when the account
     * holds the product, BILLING_UNAVAILABLE otherwise.
     */
    public void launchBillingFlow(Activity activity, String sku, String skuType) {
        boolean isOwned = false;
        for (Purchase purchase : queryPurchases(skuType)) {
            isOwned |= sku != null && sku.equals(purchase.getSku());
        }
        final int responseCode = isOwned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.BILLING_UNAVAILABLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(responseCode, null);
            }
        });
    }

    /**
     * Removes a consumed in-app purchase from the account, so the product can be bought again.
     */
    public void consume(String purchaseToken) {
        synchronized (ownedPurchases) {
            List<Purchase> purchases = ownedPurchases.get(SkuType.INAPP);
            if (purchases == null) {
                return;
            }
            for (int index = purchases.size() - 1; index >= 0; index--) {
                if (purchases.get(index).getPurchaseToken().equals(purchaseToken)) {
                    purchases.remove(index);
                }
            }
        }
    }
}
