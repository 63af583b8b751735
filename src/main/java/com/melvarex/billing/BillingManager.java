/*
 * Wraps one BillingClient bound to an activity and reports results to callbacks set beforehand.
 * The callbacks are used without null checks, so the matching setter must run before the query or
 * purchase that uses it. Starting a purchase records the content id and item type in fields.
 * onPurchasesUpdated then routes each returned purchase by that type: subscriptions go to the
 * billing server for their dates, consumables are consumed, and other items are reported as
 * bought. Failures reach the purchase callback and are posted on the EventBus as PURCHASE_FAILED
 * with a mapped code.
 */
package com.melvarex.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melvarex.events.BillingEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the store's purchases, inventory and price queries for the application, and has the
 * periods of subscriptions validated by the billing server (GOOGLE_BILLING_URL). Results go to the
 * callbacks; purchase failures are also posted as BillingEvents.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {

    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * Read when the connection listener fires, not captured at call time. A second
     * startBillingSetup call before an earlier result arrives sends that earlier result to the
     * newer callback.
     */
    private BillingInitialisationCallback billingInitialisationCallback;
    private QueryDetailsCallback queryDetailsCallback;
    private BillingInventoryCallback billingInventoryCallback;
    private BillingPurchaseCallback billingPurchaseCallback;

    // The purchase flow in progress: the store only reports the products bought.
    private String purchasingContentId;
    private PurchaseItemType purchasingItemType;

    // Kept here because WebserviceProxy holds its callbacks weakly.
    private final List<WebserviceProxy.WebserviceProxyCallback> pendingValidationCallbacks = new ArrayList<>();

    public BillingManager(Activity activity) {
        this.activity = activity;
        // The manager itself is the purchases listener, so every purchase result comes back to
        // onPurchasesUpdated.
        this.billingClient = new BillingClient(activity, this);
    }

    // region Callbacks
    public void setQueryPricesCallback(QueryDetailsCallback queryDetailsCallback) {
        this.queryDetailsCallback = queryDetailsCallback;
    }

    public void setInventoryCallback(BillingInventoryCallback billingInventoryCallback) {
        this.billingInventoryCallback = billingInventoryCallback;
    }

    public void setBillingCallback(BillingPurchaseCallback billingPurchaseCallback) {
        this.billingPurchaseCallback = billingPurchaseCallback;
    }
    // endregion

    public void startBillingSetup(BillingInitialisationCallback callback) {
        this.billingInitialisationCallback = callback;
        billingClient.startConnection(new BillingClient.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    billingInitialisationCallback.onBillingSetupSuccess();
                } else {
                    billingInitialisationCallback.onBillingSetupFailed();
                }
            }
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }

    // region Inventory
    /** Returns the number of in-app items the store holds for the user. */
    public int queryManagedPurchases() {
        List<String> productIdsList = new ArrayList<>();
        // Each held purchase adds its sku, so the returned count is the number of entries passed
        // to the inventory callback.
        for (Purchase purchase : billingClient.queryPurchases(BillingClient.SkuType.INAPP)) {
            productIdsList.add(purchase.getSku());
        }
        billingInventoryCallback.onQueryManagedItemsInventoryFinished(productIdsList);
        return productIdsList.size();
    }

    /** Returns the number of subscriptions the store holds for the user. */
    public int querySubPurchases() {
        // The store's list is passed on to the callback as is, and its size is returned.
        List<Purchase> subscriptionList = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        billingInventoryCallback.onQuerySubscriptionsInventoryFinished(subscriptionList);
        return subscriptionList.size();
    }

    /**
     * Asks the billing server for the period of a subscription. The answer goes to the purchase
     * callback for a subscription just bought, to the inventory callback otherwise.
     */
    public void requestDatesForSubscription(final Purchase purchase, final boolean isNewPurchase) {
        // With no billing URL, a new purchase fails with DEFAULT_ERROR_CODE. An inventory check
        // ends with no callback at all, because onValidationFailed acts only for new purchases.
        if (Utils.isEmptyString(AppParameters.GOOGLE_BILLING_URL)) {
            onValidationFailed(isNewPurchase, WebserviceProxy.DEFAULT_ERROR_CODE);
            return;
        }
        if (isNewPurchase) {
            // VERIFICATION_STARTED is posted only for a purchase just made, so inventory checks
            // stay silent on the event bus.
            EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED));
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.PRODUCT_ID, purchase.getSku());
        parameters.put(GenericConst.PURCHASE_TOKEN, purchase.getPurchaseToken());
        parameters.put(GenericConst.ORDER_ID, purchase.getOrderId());
        parameters.put(GenericConst.PRODUCT_TYPE, String.valueOf(GenericConst.PURCHASE_TYPE_SUBSCRIPTION));

        WebserviceProxy.WebserviceProxyCallback validationCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int taskCode, boolean dataFetchOnline, @Nullable JSONObject resultData) {
                // Each answer path removes the callback first, so the list holds only requests
                // still waiting.
                pendingValidationCallbacks.remove(this);
                // A successful answer without an END_DATE counts as a failure, the same as a null
                // body.
                if (resultData == null || Utils.isEmptyString(resultData.optString(GenericConst.END_DATE))) {
                    onValidationFailed(isNewPurchase, WebserviceProxy.DEFAULT_ERROR_CODE);
                    return;
                }
                String startDate = resultData.optString(GenericConst.START_DATE);
                String endDate = resultData.optString(GenericConst.END_DATE);
                boolean autoRenewing = resultData.optBoolean(GenericConst.AUTO_RENEWING);
                if (isNewPurchase) {
                    billingPurchaseCallback.onSubscribedForAPeriod(purchase.getSku(), startDate, endDate, autoRenewing);
                } else {
                    billingInventoryCallback.onInventorySubscriptionDetailsReceived(purchase.getSku(), startDate, endDate, autoRenewing);
                }
            }

            @Override
            public void onServiceError(int taskCode, @Nullable JSONObject resultData) {
                pendingValidationCallbacks.remove(this);
                // The server's "errorCode" is used when present, otherwise DEFAULT_ERROR_CODE.
                onValidationFailed(isNewPurchase, resultData == null ? WebserviceProxy.DEFAULT_ERROR_CODE
                        : resultData.optInt("errorCode", WebserviceProxy.DEFAULT_ERROR_CODE));
            }

            @Override
            public void onNetworkError(int taskCode, int errorCode) {
                pendingValidationCallbacks.remove(this);
                onValidationFailed(isNewPurchase, errorCode);
            }
        };
        // Added before the call so that a strong reference exists for as long as the request runs.
        pendingValidationCallbacks.add(validationCallback);

        new WebserviceProxy.WebserviceProxyBuilder(activity.getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(parameters)
                .responseCallback(validationCallback)
                .build()
                .callWebservice();
    }

    /**
     * A subscription the server does not confirm stays unpaid; for one just bought the purchase
     * fails.
     */
    private void onValidationFailed(boolean isNewPurchase, int errorCode) {
        // For an inventory check nothing is reported, so that subscription gets no details
        // callback.
        if (isNewPurchase) {
            onPurchaseFailed(errorCode);
        }
    }
    // endregion

    // region Purchases
    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        // These fields are overwritten by each purchase start, so only one purchase flow is
        // tracked at a time.
        purchasingContentId = contentId;
        purchasingItemType = purchaseItemType;
        billingClient.launchBillingFlow(activity, productId, BillingClient.SkuType.INAPP);
    }

    public void purchaseSubscription(String productId) {
        // A subscription has no content id, so callbacks for it never receive one from this field.
        purchasingContentId = null;
        purchasingItemType = PurchaseItemType.SUBSCRIPTION;
        billingClient.launchBillingFlow(activity, productId, BillingClient.SkuType.SUBS);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any non-OK code counts as a failure, and so does an OK code with a null or empty list.
        // For example, OK with an empty list calls onPurchaseFailed(OK), which matches neither
        // special code and posts code 1.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            onPurchaseFailed(responseCode);
            return;
        }
        // Every purchase in the list is handled with the single type recorded when the flow
        // started.
        for (Purchase purchase : purchases) {
            if (purchasingItemType == PurchaseItemType.SUBSCRIPTION) {
                requestDatesForSubscription(purchase, true);
            } else if (purchasingItemType == PurchaseItemType.CONSUMABLE) {
                billingPurchaseCallback.onConsumptionStarted();
                // onConsumptionFinished follows the consume call directly, in the same pass, with
                // the content id recorded at purchase start.
                billingClient.consume(purchase.getPurchaseToken());
                billingPurchaseCallback.onConsumptionFinished(purchasingContentId);
            } else {
                billingPurchaseCallback.onItemPurchaseSuccess(purchasingContentId, purchase.getSku());
            }
        }
    }

    /**
     * Posts the failure with the code that OnBillingEventAction reads: 7 for an item already owned,
     * 11 for the app's network error, 1 for any other answer.
     */
    private void onPurchaseFailed(int errorCode) {
        billingPurchaseCallback.onPurchaseFailure();
        BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
        // Example: a validation network error reaches here through onNetworkError with its
        // errorCode. If that code equals WebserviceProxy.NETWORK_ERROR, the event carries 11.
        if (errorCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingEvent.setErrorCode(7);
        } else if (errorCode == WebserviceProxy.NETWORK_ERROR) {
            billingEvent.setErrorCode(11);
        } else {
            billingEvent.setErrorCode(1);
        }
        EventBus.getDefault().post(billingEvent);
    }
    // endregion

    // region Product details
    public void querySubscriptionsDetails(List<String> productIdList) {
        queryDetails(BillingClient.SkuType.SUBS, PurchaseItemType.SUBSCRIPTION, productIdList);
    }

    /**
     * The store does not tell managed from consumable items: in-app items are given as MANAGED.
     */
    public void queryInappItemsDetails(List<String> productIdList) {
        queryDetails(BillingClient.SkuType.INAPP, PurchaseItemType.MANAGED, productIdList);
    }

    private void queryDetails(String skuType, PurchaseItemType purchaseItemType, List<String> productIdList) {
        List<AvailableForPurchaseItem> availableItemList = new ArrayList<>();
        // One item is built for each returned SkuDetails, in the order returned, and every item
        // gets the same purchaseItemType passed in.
        for (SkuDetails skuDetails : billingClient.querySkuDetails(skuType, productIdList)) {
            availableItemList.add(new AvailableForPurchaseItem(skuDetails.getSku(), skuDetails.getPrice(),
                    purchaseItemType, skuDetails.getFreeTrialPeriodInDays()));
        }
        // The callback is called even when no details came back, and then receives an empty list.
        queryDetailsCallback.onQueryProductIdDetailsResponse(availableItemList);
    }
    // endregion
}
