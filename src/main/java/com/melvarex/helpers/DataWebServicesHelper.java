package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.fcad.R;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class in charge of handling the WebServices-fetched data, and to store it to private
 * storage.
 * The {@link com.melvarex.helpers.DataWebServicesHelper.DataWebServicesHelperCallback
 * DataWebServicesHelperCallback} interface notifies when overview data has been loaded and when
 * updates can be applied to issues on storage.
 */
class DataWebServicesHelper extends ContextWrapper implements
        WebserviceProxy.WebserviceProxyCallback
{
    /** Interface that defines callback methods to notify views when overview rubrics data
     *  have been loaded, and when application can apply updates to issues on storage.*/
    protected interface DataWebServicesHelperCallback {

        /** Method called to notify that all data pertaining to overview entries display has
         *  been downloaded.*/
        void onOverviewDataLoaded();

        /** Method called to notify that application can apply updates to issues on storage.*/
        void applyUpdatesToIssuesOnStorage();
    }

    /**
     * Name of the private-storage file that storeContentList writes the encrypted JSON array of
     * loaded issues to.
     */
    protected static final String LOADED_ISSUES_LIST_FILE_NAME = "content_list";

    /**
     * Each asynchronous request carries one of these codes, and onJSONObjectReturned uses it to
     * pick a branch, so the values must stay distinct. FETCH_CONTENT and CHECK_CONTENT_UPDATE
     * share a branch.
     */
    private static final int APPLICATION_DATA_TASK_CODE   = 129;
    private static final int OVERVIEW_CONTENT_LIST_TASK_CODE   = 139;
    private static final int FETCH_CONTENT_TASK_CODE   = 231;
    private static final int CHECK_CONTENT_UPDATE_TASK_CODE   = 251;
    private static final int CONTENT_IDS_LIST_TASK_CODE   = 920;

    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private LocalStorageManager localStorageManager;
    private CorporateLoginManager corporateLoginManager;
    private EditorSubscriptionManager editorSubscriptionManager;
    private V4MigrationManager v4MigrationManager;

    /**
     * Held weakly so this helper does not keep the view alive. It starts as a reference to null,
     * so callers only ever need to null-check get().
     */
    private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;

    /**
     * True only while a refreshed application data response waits for onOverviewDataLoaded to be
     * sent. It is cleared each time that callback fires.
     */
    private boolean isFetchDataRefreshed;
    /**
     * Set only through setOneTimeStartupOperationsCompleted. While false, a non-refreshed
     * application data response still notifies the overview.
     */
    private boolean oneTimeStartupOperationsCompleted;
    /**
     * Set by notifyCorporateLoginStateChanged and cleared at the end of the next application data
     * response. It blocks corporate auto-connect for that one response and forces an overview
     * notification.
     */
    private boolean corporateLoginStateChanged;

    /**
     * The corporate and editor managers are created lazily. v4MigrationManager stays null until
     * setV4MigrationManager is called.
     */
    protected DataWebServicesHelper(Context context) {
        super(context);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Sets content id {@code contentId} into {@code contentIdsList} list if the issue is not already
     * loaded and not already part of the list.
     * @param contentIdsList - The list that may, on completing, contain {@code contentId}.
     * @param contentId - The content id of the issue that may not be part of the loaded issues
     *                    list.
     */
    private void addContentIdIfNotLoaded(List<String> contentIdsList, String contentId) {
        // Ids of issues already loaded are skipped. The contains check keeps each id once, in
        // first-seen order.
        if (genericMagDataHolder.getIssueByContentId(contentId).isNil()
                && !contentIdsList.contains(contentId)) {
            contentIdsList.add(contentId);
        }
    }

    /**
     * Adds to the {@code requestParameters} map the corporate user token if a corporate account
     * is signed in.
     * @param requestParameters - The map of request parameters to add the new parameter to.
     */
    private void addCorporateUserToken(Map<String, String> requestParameters){
        final CorporateData.CorporateAccount signedInCorporateAccount =
                secureDataHandler.getCorporateData().getSignedInCorporateAccount();

        // With no signed-in account the map gets no kioskUserToken key at all.
        if (signedInCorporateAccount.isAccountSignedIn()) {
            requestParameters.put("kioskUserToken", signedInCorporateAccount.getCorporateToken());
        }
    }

    /**
     * Stores the url in the shared preferences and downloads the splash screen image from it,
     * if the url is not empty and the image is not already downloaded.
     * @param userPreferences - The shared preferences to store the url to.
     * @param sharedPrefKey - The key string that the url is stored in user preferences with.
     * @param splashImageURL - The url of the remote image.
     */
    private void downloadSplashScreenImageAtURL(SharedPreferences userPreferences,
                                                String sharedPrefKey, String splashImageURL){
        // An empty URL leaves the stored preference unchanged and downloads nothing.
        if(Utils.isEmptyString(splashImageURL)) {
            return;
        }
        // The new url is stored in the shared preferences.
        userPreferences.edit().putString(sharedPrefKey, splashImageURL).apply();
        // The constructor must be given the url as a string and a long for the
        // timestamp.
        final Uri splashBkUri = Uri.parse(splashImageURL);
        // The query part holding the timestamp is removed from the url string.
        final String splashBkURLString = splashImageURL
                .substring(0, splashImageURL.lastIndexOf('?'));
        // The URL is expected to carry a query whose first value is numeric. For example
        // "…/bk.png?t=1500" gives the base "…/bk.png" and the timestamp 1500.
        final List<String> queryParams =
                new ArrayList<>(splashBkUri.getQueryParameterNames());

        // The timestamp is the first request parameter, hence pos 0.
        final long splashBkTimestamp =
                Long.parseLong(splashBkUri.getQueryParameter(queryParams.get(0)));

        // The fetcher receives the URL without its query, with the timestamp passed separately.
        final ImageFetcher imageFetcher = new ImageFetcher(genericMagDataHolder, splashBkURLString,
                splashBkTimestamp, Bitmap.CompressFormat.PNG);
        // The image is already downloaded, no need to access the server anymore.
        if (imageFetcher.isImageDownloaded()) {
            return;
        }
        imageFetcher.loadImage();
    }

    /** Downloads the splash screen images from the remote urls if they are not already
     *  downloaded.*/
    private void downloadSplashScreenImagesIfUpdated(){
        final SharedPreferences userPreferences =
                getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        downloadSplashScreenImageAtURL(userPreferences, "splash_bk_url",
                AppParameters.SPLASHSCREEN_BACKGROUND_URL);
        downloadSplashScreenImageAtURL(userPreferences, "splash_logo_url",
                AppParameters.SPLASHSCREEN_LOGO_URL);
        // Splash screen signature logo may not be part of that magazine.
        if(AppParameters.IS_SIGNATURE_VISIBLE) {
            downloadSplashScreenImageAtURL(userPreferences, "splash_signature_logo_url",
                    AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL);
        } else {
            // When the signature is hidden, the marker "gone" is stored under the key instead of a
            // URL.
            userPreferences.edit().putString("splash_signature_logo_url", "gone").apply();
        }
    }

    /** Asynchronously execute a webservice task to fetch the content ids list of the overview
     *  rubrics.
     *  @param delayBetweenCalls - if {@code true}, a minimum delay is applied between calls of
     *                             this webservice.*/
    private void getContentIdsListJSONWithDelay(boolean delayBetweenCalls){

        // Only RUBRIC_PREVIEW entries contribute. With none, rubricIds is sent as "[]".
        final List<String> overviewRubricIds = new ArrayList<>();
        for(OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if(entry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                overviewRubricIds.add(((RubricPreviewEntry)entry).rubricId);
            }
        }
        // The URL parameters are built.
        final Map<String, String> requestParameters = new HashMap<>();
        // For example, rubric ids r1 and r2 are sent as ["r1","r2"].
        requestParameters.put("rubricIds", new JSONArray(overviewRubricIds).toString());
        addCorporateUserToken(requestParameters);

        // The answer comes back through onJSONObjectReturned with CONTENT_IDS_LIST_TASK_CODE and
        // posts a ContentIdListLoadedEvent.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.FETCH_CONTENT_IDS_LIST_URL)
                .withParameters(requestParameters)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(delayBetweenCalls)
                .responseCallback(this)
                .withTaskCode(CONTENT_IDS_LIST_TASK_CODE)
                .build()
                .callWebservice();
    }

    /**
     * <p>Returns a list of not yet loaded content ids to fetch for the overview.</p>
     * <p>Mainly constructed from the entries present in overviews received from the webservices,
     * this method also completes the list with the issues on storage and the content ids found
     * on device by the migration manager.</p>
     *
     * @return A list of content ids.
     */
    private List<String> getContentIdsToFetchForOverview() {
        // The priority order is à la une ids, then displayed rubric ids, then issues on storage,
        // then migrated ids. Duplicates keep their first position.
        final List<String> contentIds = new ArrayList<>();
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            // An A_LA_UNE entry is not a RUBRIC_PREVIEW, so the next check skips the rest of the
            // loop for it.
            if (entry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                addContentIdIfNotLoaded(contentIds, ((ALaUneEntry) entry).contentId);
            }
            if (entry.entryType != OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                continue;
            }
            RubricPreviewEntry rubricEntry = (RubricPreviewEntry) entry;
            for (int i = 0; i < rubricEntry.getDisplayedContentIds().size(); i++) {
                addContentIdIfNotLoaded(contentIds, rubricEntry.getDisplayedContentIds().get(i));
            }
        }
        // Issues on storage.
        for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
            addContentIdIfNotLoaded(contentIds, issue.contentId);
        }
        // Content ids found on device by the migration manager.
        for (String contentId : v4MigrationManager.getOnDeviceContentIdsList()) {
            // setV4MigrationManager must have been called before a refreshed application data
            // response reaches this point.
            addContentIdIfNotLoaded(contentIds, contentId);
        }
        return contentIds;
    }

    /**
     * Asynchronously execute a web service call to fetch the details of the specific content
     * {@code contentIds IDs} and parse them.
     *
     * @param contentIds The content IDs to download the remote data from.
     * @param taskCode The task code to identify the asynchronous call.
     */
    private void getFetchContentJSONForContentIds(List<String> contentIds, int taskCode) {
        // The list is sent as given. An empty list goes out as "[]".
        final Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("contentIds", new JSONArray(contentIds).toString());
        addCorporateUserToken(requestParameters);
        // Unlike the application data and ids calls, this response is neither saved to internal
        // storage nor delayed. The task code selects the overview or the plain fetch branch of the
        // response handler.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.FETCH_CONTENT_URL)
                .withParameters(requestParameters)
                .responseCallback(this)
                .withTaskCode(taskCode)
                .build()
                .callWebservice();
    }


    /** Tries to initialize the SAS library global configuration through reflection, if the
     *  library is available, so it can be used later on when displaying ads.*/
    private void initSASConfigurationIfAvailable(){
        // Reflection lets the app run without the SAS library. When the class is missing the
        // exception is only logged and ad configuration is skipped.
        try {
            Class<?> smartAdServerConfigurationClass =
                    Class.forName("com.smartadserver.android.library.util.SASConfiguration");
            // getSharedInstance is static, hence the null receiver.
            Object smartAdServerConfigurationInstance =
                    smartAdServerConfigurationClass.getMethod("getSharedInstance").invoke(null);
            // The lookup needs this exact (Context, int, String) signature. Any other signature
            // ends in a logged NoSuchMethodException.
            smartAdServerConfigurationClass.getMethod("configure",
                    Context.class, int.class, String.class)
                    .invoke(smartAdServerConfigurationInstance, getApplicationContext(),
                            AppParameters.SAS_SITE_ID, AppParameters.SAS_BASE_URL);

        } catch (ClassNotFoundException |NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronously fetches the data parameters of the application.
     *
     * @param delayBetweenCalls - if {@code true}, a minimum delay is applied between calls of
     *                            this web service.
     */
    private void requestAppDataParameters(boolean delayBetweenCalls){
        // Managing corporate request parameter.
        final Map<String, String> requestParameters = new HashMap<>();
        // Without a signed-in corporate account the request has no parameters.
        addCorporateUserToken(requestParameters);
        // This is the first link of the chain. Its response in onJSONObjectReturned launches every
        // other request.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                GenericConst.FETCH_APPLICATION_DATA_URL)
                .withParameters(requestParameters)
                .responseCallback(this)
                .saveToInternalStorage()
                .applyDelayBetweenCalls(delayBetweenCalls)
                .withTaskCode(APPLICATION_DATA_TASK_CODE)
                .build()
                .callWebservice();
    }

    /** Asynchronously initialize a {@link CorporateLoginManager} instance to verify if
     *  the user should be auto-connected to the corporate service.*/
    private void requestCorporateData(){
        // If not corporate, or if the login state has just changed, the authentication task is
        // discarded.
        if(!AppParameters.IS_APPLICATION_A_CORPORATE || corporateLoginStateChanged) {
            return;
        }
        final CorporateData corporateData = secureDataHandler.getCorporateData();
        // Corporate auto connection strategy may not be the default one.
        if(AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.DISABLED) {
            // The DISABLED and ENABLED strategies override the stored setting. Any other strategy
            // keeps what the user last chose.
            corporateData.setAutoConnectEnabled(false);
        } else if(AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.ENABLED) {
            corporateData.setAutoConnectEnabled(true);
        }

        final CorporateData.CorporateAccount signedInCorporateAccount =
                corporateData.getSignedInCorporateAccount();
        // If the corporate auto connection is enabled and an account is signed in, the
        // authentication task is initialized.
        if(corporateData.isAutoConnectEnabled() &&
                signedInCorporateAccount.isAccountSignedIn()){
            // A new manager replaces any previous one held in the field.
            corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
            corporateLoginManager.connectToCorporate(
                    signedInCorporateAccount.getCorporateLogin(),
                    signedInCorporateAccount.getCorporatePassword());
        }
    }

    /** Asynchronously initialize a {@link EditorSubscriptionManager} instance to verify if
     *  the user should be auto-connected to the editor service.*/
    private void requestEditorSubscriptionData(){
        // Editor subscription is not available for this application.
        if(!AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
            return;
        }
        EditorSubscription loggedInEditor = secureDataHandler.getActiveEditorSubscription();
        // If the user is connected to the editor, the connection is renewed.
        if(loggedInEditor.isConnectedToEditor()) {
            // A stored editor login is replayed on each application data response.
            editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
            editorSubscriptionManager.connectToEditor(
                    loggedInEditor.getEditorSubscriptionLogin(),
                    loggedInEditor.getEditorSubscriptionPassword(),
                    true);
        } else {
            //Allowing segmentation of users based on their editor subscription status.
            AnalyticsManager.getAnalyticsManagerInstance().
                    setUserProperty("abonnement_éditeur", "déconnecté");
        }
    }

    /** Constructs a {@link JSONArray} out of the ids and timestamps collections parsed
     *  from the loaded issues list. Local contents update is done by sending those ids and
     *  timestamps to the web server for validation.
     * @param applyDelay if delay should be applied between calls to webservices.*/
    protected void checkUpdateForCachedIssuesWithMinDelayApplied(boolean applyDelay){

        // The two lists are parallel: contentTs[i] belongs to contentIds[i]. For example, ids
        // ["a","b"] go with timestamps [1700,1800]. With no loaded issues both are sent as "[]".
        final List<String> contentIds = new ArrayList<>();
        final List<Long> contentTimestamps = new ArrayList<>();
        // Browses the already loaded content and adds their id and timestamp.
        for(Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            contentIds.add(issue.contentId);
            contentTimestamps.add(issue.issueTimestamp);
        }
        // The URL parameters are built.
        final Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("contentIds", new JSONArray(contentIds).toString());
        requestParameters.put("contentTs", new JSONArray(contentTimestamps).toString());
        addCorporateUserToken(requestParameters);
        // Asynchronously call the web service to receive further updated content timestamps.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(requestParameters)
                .withTaskCode(CHECK_CONTENT_UPDATE_TASK_CODE)
                .applyDelayBetweenCalls(applyDelay)
                .responseCallback(this)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    /**
     * Asynchronously fetches from server the data of the issues whose id is included in
     * {@code contentIds} and which are not loaded yet.
     * @param contentIds - The list of IDs of the issues to fetch the data from server.
     */
    protected void fetchIssueJSONForContentIds(List<String> contentIds){
        // Loaded ids and repeats are dropped, keeping the first occurrence.
        final List<String> issuesToDownloadContentIds = new ArrayList<>();
        for(String contentId : contentIds) {
            // The content id refers to a not already loaded content, hence one that must be
            // downloaded.
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() &&
                    !issuesToDownloadContentIds.contains(contentId)) {
                issuesToDownloadContentIds.add(contentId);
            }
        }
        // This call runs even when every id is already loaded, sending "[]".
        getFetchContentJSONForContentIds(issuesToDownloadContentIds, FETCH_CONTENT_TASK_CODE);
    }

    protected boolean isOneTimeStartupOperationsCompleted() {
        return oneTimeStartupOperationsCompleted;
    }

    /**
     * Launch the download of magazine-specific remote data.
     * @param delayBetweenCalls - if {@code true}, a minimum delay is applied between calls of
     *                            the web services.
     */
    protected void launchDataWebServicesChainCall(boolean delayBetweenCalls){
        // Only the application data request starts here. The content ids, overview fetch and
        // update check follow from its response.
        requestAppDataParameters(delayBetweenCalls);
    }

    /** Notifies of a corporate login state change, which means the corporate auto connection
     *  shall not occur on the next application data response.*/
    protected void notifyCorporateLoginStateChanged(){
        // This is consumed by exactly one application data response, which then resets the flag.
        corporateLoginStateChanged = true;
    }

    @Override
    public void onJSONObjectReturned(int taskCode, boolean isIntermediateResult,
                                     final JSONObject returnedJSONArray) {

        if(taskCode == APPLICATION_DATA_TASK_CODE) {
            try {
                // A parse error is only logged, and the steps below still run.
                FetchDataJSONParser.parseJson(returnedJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // These three run on every application data response, before the overview logic.
            initSASConfigurationIfAvailable();
            requestEditorSubscriptionData();
            requestCorporateData();

            // The ids list request is delayed only when the response is not an intermediate
            // result.
            getContentIdsListJSONWithDelay(!isIntermediateResult);

            isFetchDataRefreshed = isIntermediateResult;
            // If the fetchData is a refreshed one, an asynchronous download of the overview is
            // launched.
            if (isFetchDataRefreshed) {
                // An empty list means the overview can be shown at once. Otherwise notification
                // waits for the OVERVIEW_CONTENT_LIST_TASK_CODE response.
                List<String> contentIdsToFetch = getContentIdsToFetchForOverview();
                // If there are any issue to be fetched to display the overview with the latest
                // data, the task is launched.
                // If not, a callback is sent to the Overview view to inform that it can be
                // displayed, and a check for updates is launched.
                if(contentIdsToFetch.isEmpty()) {
                    // The associated callback is sent back to the overview view so it can be
                    // displayed.
                    if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                        dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                    }
                    isFetchDataRefreshed = false;
                    // A check for updates is launched.
                    checkUpdateForCachedIssuesWithMinDelayApplied(false);
                } else {
                    getFetchContentJSONForContentIds(contentIdsToFetch, OVERVIEW_CONTENT_LIST_TASK_CODE);
                }
                // Splash images are refreshed only on the refreshed path.
                downloadSplashScreenImagesIfUpdated();
            } else {
                // Since the overview won't be refreshed, still consider its initialization has been
                // completed.
                // If the application is a corporate one whose login state has changed, the
                // currently displayed view shall be notified as well.
                if((AppParameters.IS_APPLICATION_A_CORPORATE && corporateLoginStateChanged)
                        || !oneTimeStartupOperationsCompleted) {
                    // The associated callback is sent back to the overview view so it can be
                    // displayed.
                    if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                        dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                    }
                    isFetchDataRefreshed = false;
                }
                // The update check runs on every non-refreshed response, even when the overview is
                // not notified.
                checkUpdateForCachedIssuesWithMinDelayApplied(true);
            }
            // The flag is cleared after both paths, so a login change affects a single response.
            corporateLoginStateChanged = false;
        } else if(taskCode == CONTENT_IDS_LIST_TASK_CODE) {
            try {
                FetchContentIdsJSONParser.parseJson(returnedJSONArray);
                // The event is posted only when parsing succeeds.
                EventBus.getDefault().post(new ContentIdListLoadedEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(taskCode == OVERVIEW_CONTENT_LIST_TASK_CODE) {
            boolean parsedAtLeastOneIssue = false;
            try {
                parsedAtLeastOneIssue = FetchContentJSONParser.parseIssuesList(
                        returnedJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If at least one issue represented in the overview has been parsed, the view is
            // notified that data has been correctly loaded, and its context can be displayed.
            // An asynchronous store of downloaded data is then launched.
            if (parsedAtLeastOneIssue || isFetchDataRefreshed) {
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
                }
                isFetchDataRefreshed = false;
                // Saves the loaded issues list to private storage.
                storeContentList();
                // Apply updates to issues on storage. This step is performed only if a
                // callback is set.
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
                // Set the current version number in shared preferences on the first run of the
                // current app version.
                if(genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                    // The version number is saved only after overview data has loaded.
                    genericMagDataHolder.saveCurrentVersionNumberToPref();
                }
            }
        } else if(taskCode == FETCH_CONTENT_TASK_CODE || taskCode == CHECK_CONTENT_UPDATE_TASK_CODE) {

            // Fetch and update-check answers are handled alike. When no issue is parsed, nothing
            // is posted or stored.
            boolean parsedAtLeastOneIssue = false;
            try {
                parsedAtLeastOneIssue = FetchContentJSONParser.parseIssuesList(returnedJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If at least one new issue has been fetched, the view is
            // notified that data has been correctly loaded.
            if (parsedAtLeastOneIssue) {
                // The callback signaling that device data has been updated is sent
                // via the event bus.
                EventBus.getDefault().post(new DataLoadedEvent());
                storeContentList();
                if (dataWebServicesHelperCallbackWeakReference.get() != null) {
                    dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
                }
            }
        }
    }

    @Override
    public void onNetworkError(int taskCode, int errorCode) {
        // If there is no internet connection when starting the application, a dialog informs the
        // user about it and invites him to retry.
        if (getBaseContext() != null && APPLICATION_DATA_TASK_CODE == taskCode
                && errorCode == WebserviceProxy.NETWORK_ERROR
                && genericMagDataHolder.getOverviewEntries().isEmpty()) {
            // The dialog is built and shown on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PersistentDialog dialog = PersistentDialog.newInstance(getBaseContext(),
                            genericMagDataHolder.getString(R.string.app_name),
                            genericMagDataHolder.getString(
                                    com.melvarex.pourlascience.R.string.internet_first_launch),
                            com.melvarex.pourlascience.R.string.retry);
                    dialog.showDialog(getBaseContext());
                    dialog.setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            // A retry restarts the whole chain without the minimum delay.
                            launchDataWebServicesChainCall(false);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onServiceError(int taskCode, JSONObject returnedJSONArray) {

    }

    /**
     * Sends the push registration id to the server.
     * @param registrationID - The registration ID to send
     */
    protected void sendRegistrationToServer(String registrationID) {
        // No corporate token, task code or response callback is given for this call.
        if(AppParameters.PUSH_DISABLED) {
            return;
        }
        if(Utils.isEmptyString(registrationID)) {
            return;
        }
        final Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("regId", registrationID);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder,
                AppParameters.REGISTER_TO_PUSH_URL)
                .withParameters(requestParameters)
                .build()
                .callWebservice();
    }

    /** Set the {@link DataWebServicesHelperCallback} callback to know when data has been loaded so
     *  overview view can be displayed.
     *
     * @param callback - The callback to set.
     */
    protected void setDataWebServicesHelperCallback(DataWebServicesHelperCallback callback){
        // Only a weak reference is kept. The caller must hold the callback strongly, or
        // notifications stop once it is collected. Passing null clears it.
        dataWebServicesHelperCallbackWeakReference = new WeakReference<>(callback);
    }

    /** Set the boolean indicating first launch operations are completed to true.*/
    protected void setOneTimeStartupOperationsCompleted(){
        this.oneTimeStartupOperationsCompleted = true;
    }

    /** Store the list of currently loaded issues, encrypted, into a specific file in private
     *  storage.*/
    private void storeContentList() {
        // The whole loaded list is rewritten on each call, not appended.
        final JSONArray array = new JSONArray();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            array.put(issue.parseToJSON());
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder,
                LOADED_ISSUES_LIST_FILE_NAME, array.toString(), null);
    }

    protected void setV4MigrationManager(V4MigrationManager v4MigrationManager) {
        this.v4MigrationManager = v4MigrationManager;
    }
}
