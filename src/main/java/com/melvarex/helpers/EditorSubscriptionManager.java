/*
 * Logs a user in to an editor subscription web service and applies the answer to the active
 * EditorSubscription held by SecureDataHandler. connectToEditor keeps the credentials in fields
 * and sends them through WebserviceProxy. The anonymous webserviceProxyCallback then handles a
 * network error, a service error or a returned JSON object. A parsed response adds subscription
 * periods and delivered content ids, stores the credentials, marks the subscription connected and
 * posts UnlockContentEvent when access changed. A service error marks it disconnected. Results
 * reach the caller through a weakly held EditorSubscriptionManagerCallback and are dropped when
 * none is set or it has been collected.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for connecting a user to an editor subscription service
 *
 */
public class EditorSubscriptionManager extends ContextWrapper {

    private SecureDataHandler secureDataHandler;

    /**
     * Starts as a reference to null so get() can be called before any callback is set; the weak
     * reference does not keep the caller alive.
     */
    private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference;

    /**
     * Kept from the latest connectToEditor call so a parsed response can save them; each call
     * overwrites them.
     */
    private String login;
    private String password;

    public EditorSubscriptionManager(Context context) {
        super(context);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Connects to an editor subscription service to get available issues
     *
     * @param login    user login
     * @param password everything that is used to authenticate the user
     */
    public void connectToEditor(String login, String password, boolean delayBetweenCalls) {

        Map<String, String> parameters = new HashMap<>();

        this.login = login;
        this.password = password;

        parameters.put("login", login);
        parameters.put("password", password);

        // Results come back through webserviceProxyCallback, not as a return value;
        // delayBetweenCalls is handed to the builder unchanged.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(parameters)
                .applyDelayBetweenCalls(delayBetweenCalls)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
    }

    /**
     * Callback for web services requests
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onNetworkError(int requestType, int errorCode) {
            // Uses the generic support message unless no network is reachable; unlike a service
            // error, this leaves subscription state and analytics untouched.
            String message = getString(R.string.error_contact_support);
            if (!Utils.isNetworkReachable(getBaseContext()))
                message = getString(R.string.error_no_network);
            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(message);
            }
        }

        @Override
        public void onServiceError(int requestType, JSONObject responseJSONObject) {
            String message = getString(R.string.error_contact_support);
            // optString returns "" for a missing key, so the default message stays when the
            // service sends none.
            String serviceMessage = responseJSONObject.optString("errorMessage");
            if (!Utils.isEmptyString(serviceMessage)) {
                message = serviceMessage;
            }
            // Only a subscription that was connected is switched off and announced, so repeated
            // failures do not post the event again.
            if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
                secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
                EventBus.getDefault().post(new UnlockContentEvent());
            }
            // The analytics property is set to disconnected on every service error, whether or not
            // the user was connected.
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "d\u00e9connect\u00e9");
            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(message);
            }
        }

        // The succeeded flag is not consulted; any returned object is parsed as a success. A
        // JSONException stops parsing before the credentials are saved and before either callback
        // method runs.
        @Override
        public void onJSONObjectReturned(int requestType, boolean succeeded, JSONObject responseJSONObject) {
            try {
                parseWebServiceResponse(responseJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Expected shape: "rubrics" maps each rubric name to an array of {startDate, endDate}
        // periods, "issues" is an array of content ids, and "message" and "profiles" are optional
        // strings.
        private void parseWebServiceResponse(JSONObject responseJSONObject) throws JSONException {
            EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();

            boolean hasContentBeenUnlocked = false;

            if (responseJSONObject.has("rubrics")) {
                JSONObject rubricsWithIssuesListJSONObject = responseJSONObject.getJSONObject("rubrics");
                // names() returns null for an empty object, which is why the loop condition checks
                // for null.
                JSONArray allRubricsJSONArray = rubricsWithIssuesListJSONObject.names();

                for (int i = 0; allRubricsJSONArray != null && i < allRubricsJSONArray.length(); i++) {
                    String currentRubricName = allRubricsJSONArray.getString(i);
                    JSONArray userSubscriptionPeriodsOfThisRubric = rubricsWithIssuesListJSONObject.getJSONArray(currentRubricName);

                    for (int j = 0; j < userSubscriptionPeriodsOfThisRubric.length(); j++) {
                        JSONObject currentPeriod = userSubscriptionPeriodsOfThisRubric.getJSONObject(j);

                        // addSubscriptionPeriod reports whether the period was new; any new period
                        // counts as unlocked content.
                        boolean hasANewPeriodBeenAdded = editorSubscription.addSubscriptionPeriod(currentPeriod.getString("startDate"),
                                currentPeriod.getString("endDate"), currentRubricName);

                        if (hasANewPeriodBeenAdded)
                            hasContentBeenUnlocked = true;

                    }
                }

            }

            if (responseJSONObject.has("issues")) {
                JSONArray issuesDeliveredContentIdsJSONArray = responseJSONObject.getJSONArray("issues");
                List<String> issuesDeliveredContentIdsList = new ArrayList<>();

                for (int i = 0; i < issuesDeliveredContentIdsJSONArray.length(); i++) {
                    issuesDeliveredContentIdsList.add(issuesDeliveredContentIdsJSONArray.getString(i));
                }

                // Delivered ids are added only when Utils.compareTwoStringLists finds the lists
                // different, so an unchanged list does not trigger an unlock event.
                if (!Utils.compareTwoStringLists(editorSubscription.getAvailableContentIdList(),
                        issuesDeliveredContentIdsList)) {
                    editorSubscription.addDeliveredContentIds(issuesDeliveredContentIdsList);
                    hasContentBeenUnlocked = true;
                }

            }

            String message = responseJSONObject.optString("message");
            if (Utils.isEmptyString(message)) {
                message = getString(R.string.editor_login_successful);
            }

            // Save the connected user's credentials
            editorSubscription.setEditorSubscriptionCredentials(login, password);
            // The credentials and connected flag are set only after both sections have parsed
            // without an exception.
            editorSubscription.setConnectedToEditor(true);

            String profiles = responseJSONObject.optString("profiles");
            if (!Utils.isEmptyString(profiles)) {
                editorSubscription.setProfile(profiles);
            }

            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "connect\u00e9");

            // Posted only when periods or ids changed, so a repeat login that returns the same
            // data refreshes nothing.
            if (hasContentBeenUnlocked)
                EventBus.getDefault().post(new UnlockContentEvent());

            if (editorSubscriptionManagerCallbackWeakReference.get() != null) {
                editorSubscriptionManagerCallbackWeakReference.get().connectedToEditorSubscriptionWithMessage(message);
            }
        }
    };

    /**
     * Replaces any earlier callback; passing null stops results from being delivered.
     */
    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
        editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(editorSubscriptionManagerCallback);
    }

    public interface EditorSubscriptionManagerCallback {
        /**
         * Callback return method to notify the caller that the user has successfully connected.
         *
         * @param message The editor message included in the webservice response, or a default success message
         */
        void connectedToEditorSubscriptionWithMessage(String message);

        /**
         * Callback return method to notify the caller of an error encountered while connecting the user to his editor subscription.
         *
         * @param message A message indicating the reason for the failure
         */
        void failedToConnectWithMessage(String message);
    }

}
