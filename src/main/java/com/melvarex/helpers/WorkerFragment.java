/*
 * Acts as a retained, headless coordinator that wires billing, local storage, data migration,
 * web-service loading and analytics together and relays their results over EventBus. onCreate
 * builds the managers and registers for events. Once secure data has loaded, it starts billing
 * setup and a background init task; when that task completes, the web-service chain call starts.
 * Billing and data-helper callbacks update the secure data handler and post UnlockContentEvent,
 * QueryPriceResultEvent, DataLoadedEvent or DisplayInterstitialEvent. Public purchase and query
 * methods do nothing until billing setup has succeeded, which isBillingSetUp records.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInitialisationCallback;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * setRetainInstance in onCreate keeps one instance across configuration changes, so its managers
 * and callbacks outlive activity recreation.
 */
public class WorkerFragment extends Fragment {
    /**
     * Set in onAttach and onCreate to the framework-managed instance. getWorkerFragment may also
     * create a bare instance, which has no managers until it is attached and created.
     */
    private static WorkerFragment workerFragment;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Written only by the billing setup callbacks. It gates every purchase and query method, the
     * subscription query at startup and the billing teardown in onDestroy.
     */
    private boolean isBillingSetUp;
    private BillingManager billingManager;
    private SecureDataHandler secureDataHandler;
    private DataWebServicesHelper dataWebServicesHelper;
    private V4MigrationManager v4MigrationManager;
    private LocalStorageManager localStorageManager;
    private FCAdObject fcAdObject;
    /**
     * Holds the parameters from the last successful ad JSON response and is sent along with the ad
     * object. It stays null if the JSON step failed.
     */
    private Map<String, String> fcadParameters;
    /**
     * On success, managed purchases are queried straight away, so owned items reach the secure
     * data store through onQueryManagedItemsInventoryFinished.
     */
    private BillingInitialisationCallback billingInitialisationCallback = new BillingInitialisationCallback() {
        @Override
        public void onBillingSetupSuccess() {
            isBillingSetUp = true;
            billingManager.queryManagedPurchases();
        }

        @Override
        public void onBillingSetupFailed() {
            isBillingSetUp = false;
        }
    };
    /**
     * Tracks one round of subscription date requests: each purchase triggers
     * requestDatesForSubscription, and each reply to onInventorySubscriptionDetailsReceived counts
     * toward the list size.
     */
    private BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {
        private List<Purchase> subscriptionPurchaseList;
        private boolean subscriptionUpdated;
        private int subscriptionCount;

        @Override
        public void onQueryManagedItemsInventoryFinished(List<String> contentIdsList) {
            // An empty inventory leaves the stored managed items untouched.
            if (!contentIdsList.isEmpty()) {
                secureDataHandler.addManagedItemsList(contentIdsList);
            }
        }

        @Override
        public void onQuerySubscriptionsInventoryFinished(List<Purchase> subscriptionIdList) {
            // The count and the changed flag are reset for each inventory round, so replies from
            // an earlier round are not mixed into this one.
            subscriptionPurchaseList = subscriptionIdList;
            subscriptionCount = 0;
            subscriptionUpdated = false;
            List<String> boughtSkuList = new ArrayList<>();
            for (Purchase purchase : subscriptionIdList) {
                boughtSkuList.add(purchase.getSku());
                // The dates come back asynchronously through
                // onInventorySubscriptionDetailsReceived, one reply per request.
                billingManager.requestDatesForSubscription(purchase, false);
            }
            // Receives the full list of currently bought SKUs, which is empty when the store
            // reports no subscriptions.
            secureDataHandler.cleanPurchasedSubscriptions(boughtSkuList);
            // The user property takes one of two values, chosen by whether the inventory holds any
            // subscription.
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonn\u00e9_store"
                    , (subscriptionIdList.isEmpty() ? "non_abonn\u00e9" : "abonn\u00e9"));
        }

        @Override
        public void onInventorySubscriptionDetailsReceived(String productId, String startDate, String endDate, boolean subscriptionStatus) {
            subscriptionCount++;
            if (secureDataHandler.addStoreSubscriptionPeriod(productId, startDate, endDate, subscriptionStatus)) {
                subscriptionUpdated = true;
            }
            // Unlock is posted once every reply has arrived and at least one stored period
            // changed. With 3 purchases, replies 1 and 2 only count; reply 3 posts the event if
            // any of the three returned true. Because of >=, a further reply in the same round
            // posts again if a change was seen.
            if (subscriptionCount >= subscriptionPurchaseList.size() && subscriptionUpdated) {
                EventBus.getDefault().post(new UnlockContentEvent());
            }
        }
    };
    private DataWebServicesHelper.DataWebServicesHelperCallback dataWebServicesHelperCallback = new DataWebServicesHelper.DataWebServicesHelperCallback() {
        // Sends the Firebase instance token to the server once it is available. Later token
        // refreshes arrive through onPushTokenRefreshed instead.
        private OnSuccessListener<InstanceIdResult> onFirebaseInstanceSuccessListener = new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                dataWebServicesHelper.sendRegistrationToServer(token);
            }
        };

        @Override
        public void onOverviewDataLoaded() {
            // Posted on every overview load, before the one-time startup section below.
            EventBus.getDefault().post(new DataLoadedEvent());

            // Corporate apps run the migration on every overview load. It is scoped to the
            // signed-in account's hashed login, or runs with no login, which selects the
            // non-corporate branch of startV4IssuesMigration.
            if (AppParameters.IS_APPLICATION_A_CORPORATE) {
                CorporateData.CorporateAccount activeAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();
                if (activeAccount.isAccountSignedIn()) {
                    // The login is lowercased before hashing, so the key is the same whatever case
                    // was typed; resolveIssueFilePath builds its folder name the same way.
                    String activeAccountEncodedLogin = Utils.md5(activeAccount.getCorporateLogin().toLowerCase());
                    startV4IssuesMigration(activeAccountEncodedLogin);
                } else {
                    startV4IssuesMigration("");
                }
            }

            // Everything below runs once per helper instance: after
            // setOneTimeStartupOperationsCompleted, later loads return here.
            if (dataWebServicesHelper.isOneTimeStartupOperationsCompleted()) {
                return;
            }
            // If billing setup has not succeeded by this point, the subscription inventory is not
            // queried at this start; only the managed-purchase query from the setup callback runs.
            if (isBillingSetUp) {
                billingManager.querySubPurchases();
            }
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(onFirebaseInstanceSuccessListener);
            // Non-corporate apps migrate only here, once per start and with no login.
            if (!AppParameters.IS_APPLICATION_A_CORPORATE) {
                startV4IssuesMigration("");
            }
            // The in-house interstitial is asked for once per start, when the app data names one.
            if (!Utils.isEmptyString(AppParameters.FCAD_INTERSTITIAL_ID)) {
                queryForInterstitial();
            }
            dataWebServicesHelper.setOneTimeStartupOperationsCompleted();
        }

        @Override
        public void applyUpdatesToIssuesOnStorage() {
            // Created on the calling thread and captured by the task. The task checks each stored
            // issue and rebuilds the stored map only when at least one issue was refreshed;
            // launchBackgroundTask then posts refresh_library_task.
            final CheckContentUpdateManager contentUpdateManager = new CheckContentUpdateManager(genericMagDataHolder);
            launchBackgroundTask("refresh_library_task", new Runnable() {
                @Override
                public void run() {
                    boolean issueRefreshed = false;
                    for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
                        if (contentUpdateManager.refreshLocalIssueData(issue)) {
                            issueRefreshed = true;
                        }
                    }
                    if (issueRefreshed) {
                        localStorageManager.refreshStoredIssuesMap();
                    }
                }
            });
        }
    };
    private FCAdObjectListener fcAdObjectListener = new FCAdObjectListener() {
        @Override
        public void onFCADJSONReceived(boolean success, Map<String, String> parameters) {
            if (success) {
                fcadParameters = parameters;
            }
        }

        @Override
        public void onFCAdReadyToDisplay() {
            // If the JSON step never succeeded, fcadParameters is still null when the event is
            // posted.
            EventBus.getDefault().post(new DisplayInterstitialEvent(fcAdObject, fcadParameters));
        }
    };
    private QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {
        @Override
        public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> productIdList) {
            // Stays false for an empty product list, so the event below then reports no change.
            boolean newPricesAvailable = false;
            if (!productIdList.isEmpty()) {
                Map<String, String> newPricesMap = new HashMap<>();
                Map<String, Integer> newTrialDaysMap = new HashMap<>();
                for (AvailableForPurchaseItem item : productIdList) {
                    String oldPrice = secureDataHandler.getPriceForProductId(item.getProductId());
                    // TextUtils.equals treats two nulls as equal, so a product with neither a
                    // stored nor a received price is not added.
                    if (!TextUtils.equals(item.getPrice(), oldPrice)) {
                        newPricesMap.put(item.getProductId(), item.getPrice());
                    }
                    if (item.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
                        // For subscriptions, the trial-days key is the productId of the data
                        // holder's StoreSubscription rather than the item's own id.
                        StoreSubscription subscription = genericMagDataHolder.getStoreSubscriptionByProductId(item.getProductId());
                        int oldTrialDays = secureDataHandler.getTrialPeriodForProductId(subscription.productId);
                        if (item.getTrialPeriodInDays() != oldTrialDays) {
                            newTrialDaysMap.put(subscription.productId, item.getTrialPeriodInDays());
                        }
                    }
                }
                // Either map being non-empty sets the flag, so the event reports true when prices,
                // trial lengths or both changed.
                if (!newPricesMap.isEmpty()) {
                    secureDataHandler.addPricesToMap(newPricesMap);
                    newPricesAvailable = true;
                }
                if (!newTrialDaysMap.isEmpty()) {
                    secureDataHandler.addTrialPeriodsToMap(newTrialDaysMap);
                    newPricesAvailable = true;
                }
            }
            // Posted on every response, including an empty one, so listeners waiting on a price
            // query always get an answer.
            EventBus.getDefault().post(new QueryPriceResultEvent(newPricesAvailable));
        }
    };
    private BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        @Override
        public void onConsumptionStarted() {
            //nothing happens here
        }

        @Override
        public void onConsumptionFinished(String contentId) {
            // On the consumable path the content id is recorded as owned, whereas
            // onItemPurchaseSuccess records the product id as a managed item.
            secureDataHandler.addOwnedItemId(contentId);
            EventBus.getDefault().post(new UnlockContentEvent());
            sendIssuePurchasedEvent(contentId);
        }

        @Override
        public void onItemPurchaseSuccess(String contentId, String productId) {
            secureDataHandler.addManagedItem(productId);
            EventBus.getDefault().post(new UnlockContentEvent());
            sendIssuePurchasedEvent(contentId);
        }

        @Override
        public void onPurchaseFailure() {
            //nothing happens here
        }

        // Sends nothing when the content id matches no loaded issue.
        private void sendIssuePurchasedEvent(String contentId) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (issue.isNil()) return;
            AnalyticTag tag = AnalyticTag.newInstance("\u00e9dition_achet\u00e9e");
            tag.addParameter("productId", issue.productId);
            tag.addParameter("contentId", issue.contentId);
            tag.addParameter("code", issue.idForPublisher);
            tag.addParameter("nom", issue.issueName);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }

        @Override
        public void onSubscribedForAPeriod(String productId, String startDate, String endDate, boolean subscriptionStatus) {
            // Unlock is posted only when the stored period changed, but the analytics tag below is
            // sent on every call.
            if (secureDataHandler.addStoreSubscriptionPeriod(productId, startDate, endDate, subscriptionStatus)) {
                EventBus.getDefault().post(new UnlockContentEvent());
            }

            AnalyticTag tag = AnalyticTag.newInstance("abonnement_souscrit");
            tag.addParameter("productId", productId);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }
    };

    /**
     * Lazily creates an unattached instance when none exists; onAttach and onCreate later replace
     * it with the instance the framework uses.
     */
    public static WorkerFragment getWorkerFragment() {
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
        }
        return workerFragment;
    }

    /**
     * Runs from onCreate's loadData callback, on a background task. The file path is set before
     * the stored-issue map is refreshed, the first-run reset happens before the cached list is
     * read, and the web-service chain starts only on completion.
     */
    private void performInitOperations() {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                CorporateData corporateData = secureDataHandler.getCorporateData();
                // When auto-connect is off, all corporate accounts are signed out at start.
                // Downloads are cancelled only if that sign-out reports a change; with
                // auto-connect on, sign-out is not attempted at all because of short-circuit
                // evaluation.
                if (!corporateData.isAutoConnectEnabled() && corporateData.signOutAllCorporateAccounts()) {
                    DownloadManager.getDownloadManager().cancelAllDownloads();
                }
                resolveIssueFilePath();
                localStorageManager.refreshStoredIssuesMap();
                resetAppCachedData();
                fillIssueListWithLocalData();
                v4MigrationManager.migrateAppData();
                v4MigrationManager.generateContentIdsList();
                v4MigrationManager.migrateLegacyOwnedContentIds();
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                // false: the chain runs without forcing a refresh.
                launchDataWebServicesCalls(false);
            }

            private void fillIssueListWithLocalData() {
                // Restores the issue list cached by a previous run. On the first run of a new
                // version, resetAppCachedData has just emptied this file, so nothing is loaded.
                String cachedIssueListJson = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, "content_list");
                if (!Utils.isEmptyString(cachedIssueListJson)) {
                    // On a JSONException the loop stops, and issues added before the bad element
                    // stay in the holder.
                    try {
                        JSONArray cachedIssueListJsonArray = new JSONArray(cachedIssueListJson);
                        for (int i = 0; i < cachedIssueListJsonArray.length(); i++) {
                            Issue issue = new Issue();
                            issue.fillObjectFromJSON(cachedIssueListJsonArray.getJSONObject(i));
                            genericMagDataHolder.addIssue(issue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Acts only on the first run of the current version number. It zeroes the timestamps
            // of stored issues, empties the cached content list and clears the user_prefs
            // preferences.
            private void resetAppCachedData() {
                if (!genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                    return;
                }
                for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
                    issue.issueTimestamp = 0;
                }
                GenericFileUtils.saveEncryptedDataInPrivateStorage(genericMagDataHolder, "content_list", "");
                SharedPreferences sharedPreferences = genericMagDataHolder.getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();
            }
        });
    }

    /**
     * Builds a new ad object on each call, replacing any previous one. It fills the request map
     * with the standard properties and starts the request; results arrive through
     * fcAdObjectListener.
     */
    private void queryForInterstitial() {
        String interstitialId = AppParameters.FCAD_INTERSTITIAL_ID;

        fcAdObject = new FCAdObject(GenericMagDataHolder.getSharedInstance(), interstitialId, AppParameters.FCAD_SERVER_URL, FCAdObject.FCAdType.INTERSTITIAL);
        fcAdObject.setFCAdObjectListener(fcAdObjectListener);

        HashMap<String, String> fcadData = new HashMap<>();
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), fcadData);

        fcAdObject.launchFCAdRequest(fcadData);
    }

    /**
     * With session protection on and a signed-in account, each account's files go to a subfolder
     * named by the MD5 of its lowercased login (base path, separator, hash). Otherwise the base
     * path is used. This writes a global, so it is rerun when the corporate login changes.
     */
    private void resolveIssueFilePath() {
        CorporateData corporateData = secureDataHandler.getCorporateData();
        if (corporateData.isSessionProtectionEnabled() && !corporateData.getSignedInCorporateAccount().isNil()) {
            CorporateData.CorporateAccount activeAccount = corporateData.getSignedInCorporateAccount();
            String validStringValue = Utils.md5(activeAccount.getCorporateLogin().toLowerCase());

            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath() + File.separator + validStringValue;
        } else {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath();
        }
    }

    /**
     * The boolean is returned as a string across the task boundary and parsed back on completion,
     * so unlock is posted only when owned issues were moved.
     */
    private void startV4IssuesMigration(final String activeAccountEncodedLogin) {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                boolean newIssueIdsAdded;
                if (Utils.isEmptyString(activeAccountEncodedLogin)) {
                    v4MigrationManager.migrateMagBookmarks();
                    newIssueIdsAdded = v4MigrationManager.moveMagOwnedIssues();
                } else {
                    v4MigrationManager.migrateCorporateBookmarksForAccount(activeAccountEncodedLogin);
                    newIssueIdsAdded = v4MigrationManager.moveCorporateOwnedIssues(activeAccountEncodedLogin);
                }
                if (newIssueIdsAdded) {
                    localStorageManager.refreshStoredIssuesMap();
                }
                return String.valueOf(newIssueIdsAdded);
            }

            @Override
            public void executeOnCompletion(String result) {
                boolean newIssueIdsAdded = Boolean.parseBoolean(result);
                if (newIssueIdsAdded) {
                    EventBus.getDefault().post(new UnlockContentEvent());
                }
            }
        });
    }

    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(contentIds);
    }

    /**
     * Runs the runnable on the task executor and, when it finishes, posts a WorkerEvent carrying
     * taskId, such as refresh_library_task, so subscribers can tell which task ended.
     */
    public void launchBackgroundTask(final String taskId, final Runnable task) {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                task.run();
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                EventBus.getDefault().post(new WorkerEvent(taskId));
            }
        });
    }

    public void launchDataWebServicesCalls(boolean forceRefresh) {
        dataWebServicesHelper.launchDataWebServicesChainCall(forceRefresh);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Also set here so getWorkerFragment returns the attached instance even before onCreate
        // runs.
        workerFragment = this;
    }

    /**
     * Runs on a background thread. The helper is told of the change and data is reloaded; the file
     * path is recomputed before the stored-issue map is rebuilt on a task that posts
     * refresh_library_task.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCorporateLoginEventReceived(CorporateLoginEvent event) {
        dataWebServicesHelper.notifyCorporateLoginStateChanged();
        launchDataWebServicesCalls(false);
        resolveIssueFilePath();
        launchBackgroundTask("refresh_library_task", new Runnable() {
            @Override
            public void run() {
                localStorageManager.refreshStoredIssuesMap();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerFragment = this;
        // Pairs with the unregister in onDestroy; with a retained instance this runs once per
        // fragment lifetime, not once per activity.
        EventBus.getDefault().register(this);
        setRetainInstance(true);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        billingManager = new BillingManager(getActivity());
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setInventoryCallback(billingInventoryCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Billing setup and the init operations wait until secure data has loaded, since both read
        // it and the billing callbacks write to it.
        secureDataHandler.loadData(new Runnable() {
            @Override
            public void run() {
                billingManager.startBillingSetup(billingInitialisationCallback);
                performInitOperations();
            }
        });
        // These fields are assigned after loadData is started, and the init runnable reads them,
        // so they have to be set by the time that runnable runs.
        v4MigrationManager = new V4MigrationManager(genericMagDataHolder);
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        dataWebServicesHelper = new DataWebServicesHelper(getActivity());
        dataWebServicesHelper.setDataWebServicesHelperCallback(dataWebServicesHelperCallback);
        dataWebServicesHelper.setV4MigrationManager(v4MigrationManager);
    }

    @Override
    public void onDestroy() {
        // Billing is torn down only if its setup succeeded.
        if (isBillingSetUp) {
            billingManager.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // Only successful downloads are tagged, with one tag name for owned issues and another for
        // previews.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            Issue issue = genericMagDataHolder.getIssueByContentId(event.getIssueContentId());
            if (issue.isNil()) return;
            AnalyticTag tag = AnalyticTag.newInstance("\u00e9dition_t\u00e9l\u00e9charg\u00e9e");
            if (!secureDataHandler.isIssueOwned(issue)) {
                tag = AnalyticTag.newInstance("preview_t\u00e9l\u00e9charg\u00e9e");
            }
            tag.addParameter("code", issue.idForPublisher);
            tag.addParameter("contentId", issue.contentId);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        }
    }

    @Override
    public void onPause() {
        // Secure data is persisted each time the fragment pauses.
        secureDataHandler.saveData();
        super.onPause();
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPurchaseIssueEventReceived(PurchaseIssueEvent event) {
        // Runs on a background thread and buys the issue with its own product id and item type.
        Issue issue = genericMagDataHolder.getIssueByContentId(event.getContentId());
        purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
    }

    /**
     * Shown only while the main screen is in front (other screens show their own), on the store
     * subscriptions screen when it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        if (!isResumed()) return;
        // The snackbar or message is anchored to the subscriptions screen's view when that
        // fragment is present and has a view; otherwise the activity's content root is used.
        Fragment storeSubscriptionFragment = getActivity().getSupportFragmentManager().findFragmentByTag(GenericConst.STORE_SUBSCRIPTION_FRAGMENT_TAG);
        View parentView = storeSubscriptionFragment != null && storeSubscriptionFragment.getView() != null
                ? storeSubscriptionFragment.getView() : getActivity().findViewById(android.R.id.content);
        new OnBillingEventAction(getActivity()).handleBillingEvent(event, parentView);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent event) {
        // Forwards each refreshed push token to the server on a background thread.
        dataWebServicesHelper.sendRegistrationToServer(event.getToken());
    }

    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        // Does nothing until billing setup succeeds, and no event is posted in that case.
        if (!isBillingSetUp) {
            return;
        }
        billingManager.purchaseItem(contentId, productId, purchaseItemType);
    }

    public void purchaseSubscription(String productId) {
        // Same gate as purchaseItem: silently ignored without billing.
        if (!isBillingSetUp) {
            return;
        }
        billingManager.purchaseSubscription(productId);
    }

    public void queryDetailsForSubscriptions(List<String> subscriptionIds) {
        // Results return through the query details callback, which compares and stores prices and
        // trial lengths.
        if (!isBillingSetUp) {
            return;
        }
        billingManager.querySubscriptionsDetails(subscriptionIds);
    }

    public void queryPriceForIssues(String productId) {
        // The single product id is wrapped in a list because the billing query takes a list;
        // without billing, the list is simply dropped.
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        if (!isBillingSetUp) {
            return;
        }
        billingManager.queryInappItemsDetails(productIdList);
    }

    /**
     * Queries the store again for the purchases and subscriptions of the user, and posts the
     * outcome: their counts, or a failure (1: other failure) when billing is not set up.
     */
    public void restorePurchases() {
        BillingEvent billingEvent;
        if (isBillingSetUp) {
            billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS);
            // RESTORE_SUCCESS carries the return values of both query calls, made in order:
            // managed purchases first, then subscriptions.
            billingEvent.setRestoreData(billingManager.queryManagedPurchases(), billingManager.querySubPurchases());
        } else {
            billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_FAILED);
            // Without billing no store query runs, and the failure event carries error code 1.
            billingEvent.setErrorCode(1);
        }
        EventBus.getDefault().post(billingEvent);
    }

    /**
     * Zeroes the timestamps of every loaded issue, then asks the helper for an update check with
     * false. The toast is shown only while the fragment is attached, since getString needs a
     * context.
     */
    public void resetAllCachedIssuesTimestamps() {
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            issue.issueTimestamp = 0;
        }
        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied(false);
        if (isAdded()) {
            Toast.makeText(getContext(), getString(R.string.data_reset), Toast.LENGTH_LONG).show();
        }
    }
}
