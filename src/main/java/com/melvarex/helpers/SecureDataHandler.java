package com.melvarex.helpers;

import android.app.backup.BackupManager;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.StoreSubscription;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages user confidential data.
 * <p>
 * Internally there is a {@link SecureData} instance which contains every user sensitive information to save.
 */
public class SecureDataHandler extends ContextWrapper {

    /**
     * Base name of the encrypted file that both loadData and saveData use. Changing it leaves data
     * saved under the old name unread.
     */
    private static final String SECURE_FILE_NAME = "app_data";

    private SecureData secureData;
    private static SecureDataHandler secureDataHandler;
    private GenericMagDataHolder genericMagDataHolder;

    /**
     * {@link SecureData} instance which contains every user private information to save.
     */
    private class SecureData implements JSONParcelable {

        /**
         * Managed item ids are never written by parseToJSON or read by fillObjectFromJSON, so this
         * list lives only in memory and must be filled again after each start.
         */
        private List<String> managedItemList = new ArrayList<>();
        private List<PurchasedSubscription> purchasedSubscriptionList = new ArrayList<>();
        private EditorSubscription editorSubscription = new EditorSubscription();
        private CorporateData corporateData = new CorporateData();
        private String backupMail;
        private List<String> ownedItemsIdsList = new ArrayList<>();
        private Map<String, String> pricesMap = new HashMap<>();
        private Map<String, Integer> trialPeriodsMap = new HashMap<>();

        /*
         * JSONParcelable
         * =============================================
         */

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            // One try covers every key. A JSONException in one section stops the sections after
            // it, while the fields filled before it keep their values. Entries are added to the
            // current contents, so the lists are not replaced.
            try {

                if (jsonObject.has("purchasedSubscriptionList")) {
                    JSONArray purchasedSubscriptionsArray = jsonObject.getJSONArray("purchasedSubscriptionList");

                    for (int i = 0; i < purchasedSubscriptionsArray.length(); i++) {
                        PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
                        purchasedSubscription.fillObjectFromJSON(purchasedSubscriptionsArray.getJSONObject(i));
                        purchasedSubscriptionList.add(purchasedSubscription);
                    }
                }

                if (jsonObject.has("editorSubscription")) {
                    editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));
                }

                if (jsonObject.has("corporateData")) {
                    corporateData.fillObjectFromJSON(jsonObject.getJSONObject("corporateData"));
                }

                if (jsonObject.has("backupMail")) {
                    backupMail = jsonObject.getString("backupMail");
                }

                /*

                 Legacy key, no longer written

                 */
                if (jsonObject.has("consumableIssuesList")) {
                    // Ids from the legacy key go into the same owned list and skip duplicates, so
                    // a file holding both keys gives each id once.
                    JSONArray consumableIssuesObjectsArray = jsonObject.getJSONArray("consumableIssuesList");

                    for (int i = 0; i < consumableIssuesObjectsArray.length(); i++) {
                        String consumableElement = consumableIssuesObjectsArray.getString(i);
                        if (!ownedItemsIdsList.contains(consumableElement)) {
                            ownedItemsIdsList.add(consumableElement);
                        }
                    }
                }

                if (jsonObject.has("ownedItemsIdsList")) {
                    JSONArray purchasedItemsArray = jsonObject.getJSONArray("ownedItemsIdsList");

                    for (int i = 0; i < purchasedItemsArray.length(); i++) {
                        String ownedItem = purchasedItemsArray.getString(i);
                        if (!ownedItemsIdsList.contains(ownedItem)) {
                            ownedItemsIdsList.add(ownedItem);
                        }
                    }
                }

                if (jsonObject.has("pricesList")) {
                    JSONArray pricesArray = jsonObject.getJSONArray("pricesList");

                    for (int i = 0; i < pricesArray.length(); i++) {
                        JSONObject tmpPriceObject = pricesArray.getJSONObject(i);
                        // A repeated productId keeps the last price read. The same holds for trial
                        // periods below.
                        pricesMap.put(tmpPriceObject.getString("productId"),
                                tmpPriceObject.getString("price"));
                    }
                }

                if (jsonObject.has("trialPeriodsList")) {
                    JSONArray trialPeriodArray = jsonObject.getJSONArray("trialPeriodsList");

                    for (int i = 0; i < trialPeriodArray.length(); i++) {
                        JSONObject tmpTrialPeriodObject = trialPeriodArray.getJSONObject(i);
                        trialPeriodsMap.put(tmpTrialPeriodObject.getString("productId"),
                                tmpTrialPeriodObject.getInt("period"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();

            try {
                // Empty lists and maps are left out instead of written as empty arrays. The reader
                // checks has() for each key, so a missing key gives the same empty state.
                if (!purchasedSubscriptionList.isEmpty()) {
                    JSONArray purchasedSubscriptionArray = new JSONArray();

                    for (PurchasedSubscription purchasedSubscription : purchasedSubscriptionList) {
                        purchasedSubscriptionArray.put(purchasedSubscription.parseToJSON());
                    }

                    jsonObject.put("purchasedSubscriptionList", purchasedSubscriptionArray);
                }

                // The editor subscription is written only while connected, so a disconnected one
                // reloads as a default EditorSubscription. corporateData is always written.
                if (editorSubscription.isConnectedToEditor()) {
                    jsonObject.put("editorSubscription", editorSubscription.parseToJSON());
                }

                jsonObject.put("corporateData", corporateData.parseToJSON());

                if (!Utils.isEmptyString(backupMail)) {
                    jsonObject.put("backupMail", backupMail);
                }

                if (!ownedItemsIdsList.isEmpty()) {
                    JSONArray ownedItemsArray = new JSONArray(ownedItemsIdsList);
                    jsonObject.put("ownedItemsIdsList", ownedItemsArray);
                }

                if (!pricesMap.isEmpty()) {
                    JSONArray pricesArray = new JSONArray();

                    for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
                        JSONObject tmpPriceObject = new JSONObject();
                        tmpPriceObject.put("productId", entry.getKey());
                        tmpPriceObject.put("price", entry.getValue());

                        pricesArray.put(tmpPriceObject);
                    }

                    jsonObject.put("pricesList", pricesArray);
                }

                if (!trialPeriodsMap.isEmpty()) {
                    JSONArray trialPeriodArray = new JSONArray();

                    for (Map.Entry<String, Integer> entry : trialPeriodsMap.entrySet()) {
                        JSONObject tmpPeriodObject = new JSONObject();
                        tmpPeriodObject.put("productId", entry.getKey());
                        tmpPeriodObject.put("period", entry.getValue());

                        trialPeriodArray.put(tmpPeriodObject);
                    }

                    jsonObject.put("trialPeriodsList", trialPeriodArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON failure the whole snapshot becomes null, not a partial object.
                jsonObject = null;
            }

            return jsonObject;
        }
    }

    /**
     * The base context is the GenericMagDataHolder shared instance, so it must exist before the
     * first call to getSecureDataHandler.
     */
    private SecureDataHandler() {
        super(GenericMagDataHolder.getSharedInstance());

        secureData = new SecureData();
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    /**
     * The single instance is created on the first call, and later calls return that same instance.
     */
    public static SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    /**
     * HELPER Check if an item id is already marked as owned in the list.
     *
     * @param itemId Id of item
     * @return boolean True if item is already owned
     */
    private boolean isItemIdOwned(final String itemId) { return secureData.ownedItemsIdsList.contains(itemId); }

    /**
     * HELPER Check if an item of the item Id list is managed by purchase
     *
     * @param productList List of ProductId
     * @return boolean True if item is already owned
     */
    private boolean isManagedItemPurchased(final List<String> productList) {
        return !Collections.disjoint(secureData.managedItemList, productList);
    }

    /**
     * HELPER Check if a publication date is in a period covered by a store subscription.
     * For this we :
     * <p> - loop through all the {@link StoreSubscription} found
     * <p> - check which one contains the rubric id we are looking for
     * <p> - then we check if the {@link PurchasedSubscription} corresponding to the {@link StoreSubscription} productId is coherent for the publication date we are looking for
     *
     * @param rubricId        RubricId where the issue with publication date you are looking for is defined
     * @param publicationDate Date of issue we want to check if it is included in the store subscription period
     * @return true if publication date is in the validity period of a store subscription contains in the issue rubric
     */
    private boolean isPublicationDateDuringStoreSubscription(final String rubricId, final String publicationDate) {
        for (StoreSubscription ss : genericMagDataHolder.getStoreSubscriptionsList()) {
            // The lookup returns a nil placeholder rather than null for an unknown product, which
            // is why isNil() is checked before the date test.
            PurchasedSubscription ps = getPurchasedSubscriptionByProductId(ss.productId);

            if (ss.isRubricIncluded(rubricId) && !ps.isNil() && ps.isPublicationDateDuringSubscription(publicationDate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Add an item to the managed list, will (or will not) be purchased depending on the current user state.
     *
     * @param productId item id to check
     */
    public void addManagedItem(final String productId) {
        // Repeated ids are ignored here, but addManagedItemsList copies its input as given,
        // duplicates included.
        if (secureData.managedItemList.contains(productId)) {
            return;
        }

        secureData.managedItemList.add(productId);
    }

    /**
     * Clean the current managed list and replace by a new one
     *
     * @param managedItems new managed items ID list
     */
    public void addManagedItemsList(final List<String> managedItems) {
        secureData.managedItemList.clear();
        secureData.managedItemList.addAll(managedItems);
    }

    /**
     * Add an item id to the owned items list, if it is not empty and not already owned.
     * This method does not save the app secure data. Please call {@link #saveData()} to save the current purchase data.
     *
     * @param itemId  Product Id of purchased item to add
     */
    public void addOwnedItemId(final String itemId) {
        if (Utils.isEmptyString(itemId) || isItemIdOwned(itemId)) {
            return;
        }
        secureData.ownedItemsIdsList.add(itemId);
    }

    /**
     * Add a map of prices available from store to the current list
     *
     * @param pricesMap : Map of prices to add (link store SKU with store price)
     */
    public void addPricesToMap(Map<String, String> pricesMap) {
        // Map writes are synchronized on this handler. putAll overwrites the existing entry for a
        // key that is already present.
        synchronized (this) {
            secureData.pricesMap.putAll(pricesMap);
        }
    }

    /**
     * Add a period corresponding to a store subscription. This will be added or override if a subscription already exist for this store.
     *
     * @param productId  Product ID of the subscription.
     * @param startDate  Starting date of subscription to register
     * @param endDate    End date of subscription to register
     * @param autoRenew  false if subscription is not auto renewing
     *
     * @return true if dates has changed
     */
    public boolean addStoreSubscriptionPeriod(final String productId,
                                              final String startDate,
                                              final String endDate,
                                              final boolean autoRenew) {
        // A missing subscription is created and added to the list before the comparison, so the
        // entry remains even when the method returns false.
        PurchasedSubscription purchasedSubscription = getPurchasedSubscriptionByProductId(productId);

        if (purchasedSubscription.isNil()) {
            purchasedSubscription = new PurchasedSubscription(productId);
            secureData.purchasedSubscriptionList.add(purchasedSubscription);
        }

        // TextUtils.equals treats two nulls as equal. The result is true if start, end or
        // auto-renew differs, for example when only autoRenew goes from true to false.
        boolean subscriptionDatesChanged = !TextUtils.equals(purchasedSubscription.getStartDate(), startDate)
                || !TextUtils.equals(purchasedSubscription.getEndDate(), endDate)
                || (purchasedSubscription.isAutoRenewing() != autoRenew);

        if (!subscriptionDatesChanged) {
            return false;
        }

        purchasedSubscription.setStartDate(startDate);
        purchasedSubscription.setEndDate(endDate);
        purchasedSubscription.setAutoRenewing(autoRenew);

        return true;
    }

    /**
     * Add a map of trial periods available from store to the current list
     *
     * @param trialPeriodsMap : Map of trial periods to add (link store SKU with trial period)
     */
    public void addTrialPeriodsToMap(Map<String, Integer> trialPeriodsMap) {
        synchronized (this) {
            secureData.trialPeriodsMap.putAll(trialPeriodsMap);
        }
    }

    /**
     * Clean the current purchased subscriptions list, and leave only the entries whose product id is in list.
     *
     * @param productList : List of products to keep while cleaning the list of subscriptions.
     */
    public void cleanPurchasedSubscriptions(List<String> productList) {
        // The loop below removes every entry when productList is empty, so both paths end with an
        // empty list.
        if (productList.isEmpty()) {
            secureData.purchasedSubscriptionList.clear();
        }

        for (Iterator<PurchasedSubscription> it = secureData.purchasedSubscriptionList.iterator(); it.hasNext(); ) {
            PurchasedSubscription tmpSubscription = it.next();
            if (!productList.contains(tmpSubscription.getProductId())) {
                it.remove();
            }
        }
    }

    /**
     * @return Latest active {@link EditorSubscription} handled by the application. Return default {@link EditorSubscription} if there is none.
     */
    public EditorSubscription getActiveEditorSubscription() {
        return secureData.editorSubscription;
    }

    /**
     * @return saved backup email
     */
    public String getBackupMail() {
        return secureData.backupMail;
    }

    /**
     * Get the corporate data object
     *
     * @return CorporateData object saved inside SecureData.
     */
    public CorporateData getCorporateData() {
        return secureData.corporateData;
    }

    /**
     * Get price registered for a given SKU
     *
     * @param productId Product Id you want the corresponding price
     * @return Price found for product ID. Return an empty string if there is no information for product ID.
     */
    public String getPriceForProductId(String productId) {
        // An unknown id gives "". A key stored with a null value still returns null.
        return secureData.pricesMap.containsKey(productId) ? secureData.pricesMap.get(productId) : "";
    }

    /**
     * Return the purchased subscription with a product Id.
     * Return a nil object if no purchased subscription is found with this product Id;
     *
     * @param productId : Product Id you want the associated subscription.
     * @return The purchased subscription associated with the product Id. Return a nil object if no information was found for this product Id.
     */
    public PurchasedSubscription getPurchasedSubscriptionByProductId(String productId) {
        // The first entry with a matching product id wins. TextUtils.equals lets a null productId
        // match an entry whose id is null.
        for (PurchasedSubscription tmpSubscription : secureData.purchasedSubscriptionList) {
            if (TextUtils.equals(tmpSubscription.getProductId(), productId)) {
                return tmpSubscription;
            }
        }

        return new PurchasedSubscription();
    }

    /**
     * Get trial period registered for a given SKU
     *
     * @param productId Product Id you want the corresponding trial period
     * @return Trial period found for product ID. Return 0 if there is no information for product ID.
     */
    public int getTrialPeriodForProductId(String productId) {
        return secureData.trialPeriodsMap.containsKey(productId) ? secureData.trialPeriodsMap.get(productId) : 0;
    }

    /**
     * CHECK if there is a subscription registered on this android device
     *
     * @return boolean True if a registered purchased subscription is still valid
     */
    public boolean hasActiveStoreSubscription() {
        for (Iterator<PurchasedSubscription> iterator = secureData.purchasedSubscriptionList.iterator(); iterator.hasNext(); ) {
            PurchasedSubscription tmpSubscription = iterator.next();

            if (tmpSubscription.isSubscriptionStillValid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * CHECK if a given article is owned by User:
     * <p>
     * - directly because entitlement is linked to this article
     * <p>
     * - indirectly through a subscription
     *
     * @param contentId ContentId of article
     * @return True if article is owned.
     */
    public boolean isArticleOwned(String contentId) {
        // Any valid store subscription or a connected editor account grants every article,
        // whatever its rubric. Only otherwise is the article id checked against owned items.
        if (hasActiveStoreSubscription() || secureData.editorSubscription.isConnectedToEditor()) {
            return true;
        } else {
            return isItemIdOwned(contentId);
        }
    }

    /**
     * CHECK if an issue is owned by User:
     * <p>
     * - directly because entitlement is linked to this issue
     * <p>
     * - indirectly through a subscription
     *
     * @param issue Issue to check.
     * @return True if issue is owned.
     */
    public boolean isIssueOwned(final Issue issue) {
        IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        // The checks run from cheapest to most specific. The free flags and offered content return
        // before any subscription or purchase is looked at.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE
                || issue.isFree
                || issueRubric.getOfferedContentIdsList().contains(issue.contentId)) {
            return true;
        }

        // A supplement is owned exactly when its parent issue is owned. The parent goes through
        // the same checks, including the recording steps below.
        if (issue.isSupplement) {
            Issue parentIssue = genericMagDataHolder.getIssueByContentId(issue.parentContentId);
            return isIssueOwned(parentIssue);
        }

        // Case we have a managed issue, we check if we have a purchase of a related product set
        if (issue.purchaseItemType == PurchaseItemType.MANAGED && isManagedItemPurchased(issue.getAllProductIds())) {
            // A managed purchase is recorded as an owned item id. This happens in memory only
            // until saveData is called.
            addOwnedItemId(issue.contentId);
            return true;
        }

        boolean publicationDateDuringEditorSubscriptionPeriod = secureData.editorSubscription.isDateWithinEditorSubscriptionPeriod(issueRubric.getRubricId(), issue.publicationDate);
        boolean isAnOfferedEditorContent = secureData.editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId);

        // Editor access is never recorded in the owned list, so it ends as soon as the editor
        // connection or its period ends.
        if (secureData.editorSubscription.isConnectedToEditor()
                && (publicationDateDuringEditorSubscriptionPeriod || isAnOfferedEditorContent)) {
            return true;
        }

        // When IGNORE_REGISTERED_PURCHASES is off, an issue covered by a store subscription is
        // recorded as owned. Once saved, it stays owned after the subscription expires.
        if (isPublicationDateDuringStoreSubscription(issueRubric.getRubricId(), issue.publicationDate)) {
            if (!AppParameters.IGNORE_REGISTERED_PURCHASES) {
                addOwnedItemId(issue.contentId);
            }
            return true;
        }

        // This is the last fallback and covers single purchases, legacy ids and issues recorded by
        // the steps above.
        return isItemIdOwned(issue.contentId);
    }

    /**
     * @param productId ProductId of subscription you want to check if still valid
     * @return true if subscription is still valid for current date.
     */
    public boolean isSubscriptionStillValidForProductId(final String productId) {
        // Only the first entry with this product id is checked, and an unknown id counts as not
        // valid.
        for (PurchasedSubscription ps : secureData.purchasedSubscriptionList) {
            if (TextUtils.equals(ps.getProductId(), productId)) {
                return ps.isSubscriptionStillValid();
            }
        }

        return false;
    }

    /**
     * Load data asynchronously from the encrypted file in internal storage.
     * <p>
     * Once the data are loaded, call the given callback Runnable.
     *
     * @param executeOnCompletion Runnable called once data are loaded
     */
    public void loadData(final Runnable executeOnCompletion) {
        // The callback runs even when the file is empty or not valid JSON, leaving the current
        // data unchanged. Valid content is merged into the current data, not swapped in.
        ReadFileCallback readFileCallback = new ReadFileCallback() {
            @Override
            public void onReturnData(String jsonString) {
                try {
                    if (!Utils.isEmptyString(jsonString)) {
                        secureData.fillObjectFromJSON(new JSONObject(jsonString));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                executeOnCompletion.run();
            }
        };

        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, readFileCallback);
    }

    /**
     * Save all the current {@link SecureData} asynchronously to an encrypted file in private storage
     */
    public void saveData() {
        // The JSON is built on the calling thread when this is called, so later changes are not
        // included until the next call.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, secureData.parseToJSON().toString(), null);
        // Android then schedules a backup of the app's data file
        new BackupManager(getBaseContext()).dataChanged();
    }

    /**
     * Save backup mail
     *
     * @param backupMail Backup mail to save
     */
    public void setBackupMail(String backupMail) {
        secureData.backupMail = backupMail;
    }
}
