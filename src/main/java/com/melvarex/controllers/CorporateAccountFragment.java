/*
 * Shows either a corporate sign-in form or, once an account is signed in, a summary of the rubrics
 * and document counts it unlocks. onCreate must run first: it takes the shared data holders, reads
 * the signed-in account, creates the login manager and registers on the EventBus. onCreateView
 * then builds the views, wires their callbacks and calls fillViewWithData, which picks the panel
 * to show. Sign-in goes through the form or an intercepted web-login page into
 * CorporateLoginManager, whose callback refreshes the cached account and redraws. When session
 * protection is on and downloads are queued, both sign-in and sign-out first ask the user and then
 * cancel every download.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.corporate.CorporateAccountItemView;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorporateAccountFragment extends Fragment {

    private GenericMagDataHolder genericMagDataHolder;
    private DownloadManager downloadManager;

    private CorporateAccountParentLayout corporateAccountParentLayout;
    private CorporateSignInView corporateSignInView;
    private CorporateSignOutView corporateSignOutView;

    private CorporateData corporateData;
    /**
     * Cached account that fillViewWithData reads; it is re-read from corporateData in onCreate and
     * after each successful connection.
     */
    private CorporateData.CorporateAccount corporateAccount;
    private CorporateLoginManager corporateLoginManager;

    private CorporateSignInView.CorporateSignInViewCallback corporateSignInViewCallback = new CorporateSignInView.CorporateSignInViewCallback() {

        // Shows the loader on both panels and saves the auto-connect checkbox before connecting;
        // the result comes back through corporateLoginManagerCallback, not through a return value.
        private void performSignIn(String login, String password) {

            corporateSignInView.setLoaderVisible(true);
            corporateSignOutView.setLoaderVisible(true);

            corporateData.setAutoConnectEnabled(corporateSignInView.isCheckboxChecked());
            corporateLoginManager.connectToCorporate(login, password);
        }

        @Override
        public void onLoginButtonClicked(String login, String password) {

            // The confirmation dialog is only needed when session protection is enabled and the
            // download list is not empty; in every other case sign-in starts at once.
            if (!corporateData.isSessionProtectionEnabled() || downloadManager.getDownloadsList().isEmpty()) {

                performSignIn(login, password);
                return;
            }

            MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext());
            dialogBuilder.withTitle(getString(com.melvarex.fcad.R.string.app_name));

            dialogBuilder.withMessage(getString(R.string.corporate_sign_in_warning_message));

            dialogBuilder.setPositiveButton(R.string.yes, new Runnable() {
                @Override
                public void run() {

                    // Downloads are cancelled before signing in, and only after the user confirms;
                    // the cancel button is given no action of its own here.
                    downloadManager.cancelAllDownloads();
                    performSignIn(login, password);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel);

            MaterialDialog dialog = dialogBuilder.build();
            dialog.showDialog();
        }
    };

    /**
     * Watches pages started in the embedded web login and turns a matching URL into a
     * profile-based connection.
     */
    private WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {

        @Override
        public void onPageStarted(String url) {

            if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL)) {

                // The profile comes from the query string, so a URL ending in ?profile=abc gives
                // "abc"; Uri.getQueryParameter returns null when the parameter is absent.
                String corporateProfile = Uri.parse(url).getQueryParameter("profile");
                corporateLoginManager.connectToCorporateByProfile(corporateProfile);
            }
        }

        @Override
        public boolean urlLoadingHandled(String url) {
            // Always reports the URL as not handled by this delegate.
            return false;
        }
    };

    /**
     * Sign-out needs one confirmation, plus a second one when session protection is on and
     * downloads are queued.
     */
    private CorporateSignOutView.CorporateSignOutViewCallback corporateSignOutViewCallback = new CorporateSignOutView.CorporateSignOutViewCallback() {

        @Override
        public void onLogoutButtonClicked() {

            MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext());
            dialogBuilder.withTitle(getString(com.melvarex.fcad.R.string.app_name));

            dialogBuilder.withMessage(getString(R.string.logout_message));

            dialogBuilder.setPositiveButton(R.string.logout_confirm, new Runnable() {

                private void performSignOut() {

                    // configureLoginInterface is called directly rather than fillViewWithData
                    // because the cached corporateAccount is not refreshed here; the posted
                    // CorporateLoginEvent lets other EventBus subscribers react to the sign-out.
                    corporateData.signOutAllCorporateAccounts();
                    configureLoginInterface();
                    EventBus.getDefault().post(new CorporateLoginEvent());
                }

                @Override
                public void run() {

                    if (!corporateData.isSessionProtectionEnabled() || downloadManager.getDownloadsList().isEmpty()) {
                        performSignOut();
                        return;
                    }

                    MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(getContext());
                    dialogBuilder.withTitle(getString(com.melvarex.fcad.R.string.app_name));

                    dialogBuilder.withMessage(getString(R.string.corporate_sign_out_warning_message));

                    dialogBuilder.setPositiveButton(R.string.yes, new Runnable() {
                        @Override
                        public void run() {

                            downloadManager.cancelAllDownloads();
                            performSignOut();
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.cancel);

                    MaterialDialog dialog = dialogBuilder.build();
                    dialog.showDialog();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel);

            MaterialDialog dialog = dialogBuilder.build();
            dialog.showDialog();
        }
    };

    private CorporateLoginManager.CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManager.CorporateLoginManagerCallback() {

        @Override
        public void connectedToCorporateWithMessage(String message) {

            // The toast needs an attached context, and the callback can arrive after the fragment
            // has been detached, so the message is skipped in that case while the state update
            // still runs.
            if (isAdded()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            corporateAccount = corporateData.getSignedInCorporateAccount();
            // Only the sign-in loader is hidden here; the sign-out loader stays visible until
            // onContentIdListLoaded receives a ContentIdListLoadedEvent.
            corporateSignInView.setLoaderVisible(false);

            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(String message) {

            if (isAdded()) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            // On failure the account is left unchanged and the form stays on screen.
            corporateSignInView.setLoaderVisible(false);
        }
    };

    /**
     * Fills the sign-out adapter with one row per rubric and a highlighted total. It returns early
     * when the fragment is not added, because getString and getResources need an attached
     * fragment.
     */
    private void configureCorporateSignOutAdapter(@NonNull final CorporateSignOutView.CorporateSignOutViewAdapter adapter) {

        if (!isAdded()) {
            return;
        }

        // A LinkedHashMap keeps the rubrics in the holder's order; rubrics sharing a name collapse
        // into one row, which keeps the last count and is counted only once in the total.
        Map<String, Integer> countsMap = new LinkedHashMap<>();

        for (IssueRubric issueRubric : genericMagDataHolder.getIssueRubrics()) {
            countsMap.put(issueRubric.getRubricName(), issueRubric.getIssueCount());
        }

        int totalCount = 0;

        for (String rubricName : countsMap.keySet()) {

            CorporateAccountItemView.CorporateAccountItemViewAdapter accountItemViewAdapter = new CorporateAccountItemView.CorporateAccountItemViewAdapter();
            accountItemViewAdapter.rubricName = rubricName;

            int numberOfDocuments = countsMap.get(rubricName);
            // The count is followed by the plural form chosen for that number, so rubrics with 3
            // and 2 issues give rows for 3 and 2 documents and a total of 5.
            accountItemViewAdapter.documentCount = String.format(Locale.getDefault(), "%d %s", numberOfDocuments, getResources().getQuantityString(R.plurals.documents, numberOfDocuments));

            adapter.corporateAccountItemViewAdapterList.add(accountItemViewAdapter);

            totalCount += numberOfDocuments;
        }

        SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
        descriptionBuilder.append(getString(R.string.you_have_access));
        descriptionBuilder.append(" ");

        // The start is recorded before the count is appended, so the colour and bold spans cover
        // only the count text and not the leading sentence.
        int startSpannedPosition = descriptionBuilder.length();
        String totalDocumentString = String.format(Locale.getDefault(), "%d %s", totalCount, getResources().getQuantityString(R.plurals.documents, totalCount));
        descriptionBuilder.append(totalDocumentString);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(corporateAccountParentLayout.getContext(), R.color.colorPrimary));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the styled
        // range.
        descriptionBuilder.setSpan(colorSpan, startSpannedPosition, descriptionBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionBuilder.setSpan(new StyleSpan(Typeface.BOLD), startSpannedPosition, descriptionBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        adapter.description = descriptionBuilder;
    }

    private void configureLoginInterface() {

        corporateAccountParentLayout.showLoginInterface(true);

        CorporateSignInView.CorporateSignInViewAdapter signInViewAdapter = new CorporateSignInView.CorporateSignInViewAdapter();
        signInViewAdapter.title = AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;
        signInViewAdapter.description = AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
        // Prefills the form with the last login that signed in, so the user does not retype it
        // after signing out.
        signInViewAdapter.corporateLogin = corporateData.getLastSignedInCorporateLogin();
        // The remember-me checkbox is offered only when the auto-connect strategy lets the user
        // decide.
        signInViewAdapter.isCheckboxVisible = AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED;
        signInViewAdapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;
        corporateSignInView.fillViewWithData(signInViewAdapter);
    }

    /**
     * Chooses the panel from corporateAccount.isAccountSignedIn(). It needs corporateAccount from
     * onCreate and the views from onCreateView, and it runs on first display, after a successful
     * connection and on each ContentIdListLoadedEvent.
     */
    private void fillViewWithData() {

        if (corporateAccount.isAccountSignedIn()) {

            corporateAccountParentLayout.showLoginInterface(false);

            CorporateSignOutView.CorporateSignOutViewAdapter signOutViewAdapter = new CorporateSignOutView.CorporateSignOutViewAdapter();
            signOutViewAdapter.accountName = corporateAccount.getCorporateLogin();

            configureCorporateSignOutAdapter(signOutViewAdapter);
            corporateSignOutView.fillViewWithData(signOutViewAdapter);

        } else {
            configureLoginInterface();
        }
    }

    /**
     * Runs on the main thread because it touches views; it clears the sign-out loader left on by
     * performSignIn and redraws with the latest data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentIdListLoaded(ContentIdListLoadedEvent event) {

        corporateSignOutView.setLoaderVisible(false);
        fillViewWithData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        corporateAccount = corporateData.getSignedInCorporateAccount();

        corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
        // The callback is set before any connect call can happen, so no login result is missed.
        corporateLoginManager.setCorporateLoginManagerCallback(corporateLoginManagerCallback);

        // Registration lasts from onCreate to onDestroy, where it is undone.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        corporateAccountParentLayout = (CorporateAccountParentLayout) inflater.inflate(R.layout.corporate_account_layout, container, false);

        corporateSignInView = corporateAccountParentLayout.getCorporateSignInView();
        corporateSignInView.setCorporateSignInViewCallback(corporateSignInViewCallback);
        corporateSignInView.setWebViewDelegate(webViewDelegate);

        corporateSignOutView = corporateAccountParentLayout.getCorporateSignOutView();
        corporateSignOutView.setEditorSubscriptionLogoutViewCallback(corporateSignOutViewCallback);

        // First render, using the account read in onCreate.
        fillViewWithData();

        return corporateAccountParentLayout;
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
