// Stand-in for Play Billing's BillingClient (billing service not available on the host). The
// device has no store to pay through: the store lists the products it is asked for, each at the
// price that the system property kiosk.billing.price gives, the account holds no purchase, and every
// purchase flow ends unpaid (billing unavailable). Results of the connection and of purchase flows
// arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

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

    /** The account holds no purchase. */
    public List<Purchase> queryPurchases(String skuType) {
        return new ArrayList<>();
    }

    /** Every product asked for is listed, at the price of the setting kiosk.billing.price, with no trial. */
    public List<SkuDetails> querySkuDetails(String skuType, List<String> skuList) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : skuList) {
            skuDetailsList.add(new SkuDetails(sku, System.getProperty("kiosk.billing.price", "4,90 \u20ac"), 0));
        }
        return skuDetailsList;
    }

    /** No payment can be made on this device: the flow ends with BILLING_UNAVAILABLE. */
    public void launchBillingFlow(Activity activity, String sku, String skuType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.BILLING_UNAVAILABLE, null);
            }
        });
    }

    /** The account holds no purchase, so there is nothing to consume. */
    public void consume(String purchaseToken) {
    }
}
