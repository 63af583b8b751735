/*
 * Signs the user into a corporate account by login and password or by profile, through a
 * webservice, and records the result in the CorporateData held by SecureDataHandler. A successful
 * response with a new token stores the credentials or profile and the token, signs the account in
 * and posts CorporateLoginEvent. On a network error, the typed credentials are matched against
 * stored accounts instead. On a service error, all accounts are signed out if one was signed in.
 * The login, password and profile fields keep the latest request's values, and the response
 * callbacks read them.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateLoginManager extends ContextWrapper
{
    private SecureDataHandler secureDataHandler;

    /**
     * Set by the connect methods. A profile login clears login and password, but a credentials
     * login leaves an earlier profile in place.
     */
    private String login;
    private String password;
    private String profile;
    /**
     * Starts as a reference to null, so callbacks can be skipped safely before one is set.
     */
    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
    {
        @Override
        public void onJSONObjectReturned(int statusCode, boolean parsedFromCache, JSONObject jsonResponse)
        {
            // A JSONException is only printed, and no callback method is called in that case.
            try
            {
                parseWebServiceResponse(jsonResponse);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetworkError(int errorCode, int statusCode)
        {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            List<CorporateData.CorporateAccount> corporateAccountList = corporateData.getCorporateAccountsList();
            boolean isCorporateConnectionSuccessful = false;

            // If the connection failed, sign in the stored corporate account whose credentials match.
            for (CorporateData.CorporateAccount corporateAccount : corporateAccountList)
            {
                if (login != null &&
                        TextUtils.equals(corporateAccount.getCorporateLogin().toLowerCase(), login.toLowerCase()) &&
                        TextUtils.equals(corporateAccount.getCorporatePassword(), password))
                {
                    // An account that is already signed in counts as success without signing in
                    // again or posting an event.
                    if (corporateAccount.isAccountSignedIn())
                    {
                        isCorporateConnectionSuccessful = true;
                        break;
                    }

                    isCorporateConnectionSuccessful = true;
                    corporateData.signInCorporateAccount(corporateAccount);
                    corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);
                    EventBus.getDefault().post(new CorporateLoginEvent());
                    break;
                }
            }

            String errorMessage;

            // On success this variable carries the success text, not an error.
            if (isCorporateConnectionSuccessful)
            {
                errorMessage = getString(R.string.corporate_sign_in_successful);

                if (corporateLoginManagerCallbackWeakReference.get() != null)
                {
                    corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(errorMessage);
                }
            }
            else
            {
                errorMessage = getString(R.string.error_contact_support);

                // When the network is unreachable, the no-network message takes precedence over
                // the contact-support message.
                if (!Utils.isNetworkReachable(getBaseContext()))
                {
                    errorMessage = getString(R.string.error_no_network);
                }

                if (corporateLoginManagerCallbackWeakReference.get() != null)
                {
                    corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
                }
            }
        }

        @Override
        public void onServiceError(int statusCode, JSONObject jsonResponse)
        {
            String errorMessage = getString(R.string.error_contact_support);
            // The server's own errorMessage text replaces the generic message whenever it is
            // non-empty.
            String jsonErrorMessage = jsonResponse.optString("errorMessage");

            if (!Utils.isEmptyString(jsonErrorMessage))
            {
                errorMessage = jsonErrorMessage;
            }

            CorporateData.CorporateAccount corporateAccount = secureDataHandler.getCorporateData().getSignedInCorporateAccount();

            // If corporate account is already signed in then : sign out and update library.
            if (corporateAccount.isAccountSignedIn())
            {
                // A rejected login ends any current corporate session, and the posted event lets
                // the library drop corporate issues.
                secureDataHandler.getCorporateData().signOutAllCorporateAccounts();

                // Refresh library page.
                EventBus.getDefault().post(new CorporateLoginEvent());
            }

            if (corporateLoginManagerCallbackWeakReference.get() != null)
            {
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
            }
        }

        // An empty kioskUserToken returns early without notifying the callback. A token equal to
        // the stored one skips re-signing but still reports success.
        private void parseWebServiceResponse(JSONObject jsonResponse) throws JSONException
        {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();

            String corporateToken = jsonResponse.optString("kioskUserToken");

            if (Utils.isEmptyString(corporateToken))
            {
                // Missing corporate token value.
                return;
            }
            else if (!TextUtils.equals(corporateToken, corporateAccount.getCorporateToken()))
            {
                // Credentials win over profile. After connectToCorporateByProfile, login and
                // password are null, so the profile branch is taken.
                if (!Utils.isEmptyString(login) && !Utils.isEmptyString(password))
                {
                    // Connecting with corporate credentials.
                    corporateAccount.setCorporateCredentials(login, password);
                }
                else if (!Utils.isEmptyString(profile))
                {
                    // Connecting with corporate profile.
                    corporateAccount.setCorporateProfile(profile);
                }

                corporateAccount.setCorporateToken(jsonResponse.getString("kioskUserToken"));
                corporateData.signInCorporateAccount(corporateAccount);
                corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);

                // Refresh library page to display new corporate issues.
                EventBus.getDefault().post(new CorporateLoginEvent());
            }

            // The server's message is preferred; the localised success text is used only when it
            // is empty.
            String connectionMessage = jsonResponse.optString("message");

            if (Utils.isEmptyString(connectionMessage))
            {
                // There is no connection message returned by the API.
                connectionMessage = getString(R.string.corporate_sign_in_successful);
            }

            if (corporateLoginManagerCallbackWeakReference.get() != null)
            {
                corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(connectionMessage);
            }
        }
    };

    public CorporateLoginManager(final Context base)
    {
        super(base);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Returns silently when either value is empty, with no callback.
     */
    public void connectToCorporate(String login, String password)
    {
        if (Utils.isEmptyString(login) || Utils.isEmptyString(password))
        {
            return;
        }

        this.login = login;
        this.password = password;

        Map<String, String> parameters = new HashMap<>();

        parameters.put("login", login);
        parameters.put("password", password);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_URL)
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    public void connectToCorporateByProfile(final String profile)
    {
        if (Utils.isEmptyString(profile))
        {
            return;
        }

        // Clearing the credentials makes the response handling store the profile, and it stops the
        // offline fallback from matching a stored account.
        this.profile = profile;
        this.login = null;
        this.password = null;

        Map<String, String> parameters = new HashMap<>();

        parameters.put("profile", profile);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL)
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback corporateLoginManagerCallback)
    {
        // Replaces the weak reference, so only the latest callback receives results.
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(corporateLoginManagerCallback);
    }

    /**
     * The message is either server-provided text or a localised string chosen by the manager.
     */
    public interface CorporateLoginManagerCallback
    {
        void connectedToCorporateWithMessage(final String message);
        void failedToConnectWithMessage(final String message);
    }
}
