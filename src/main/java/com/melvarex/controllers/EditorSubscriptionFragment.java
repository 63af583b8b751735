/*
 * Shows a screen where the user signs in to a publisher subscription account or, once connected,
 * sees what that subscription grants and can sign out. onCreateView wires the login and logout
 * views to their callbacks, fetches the active subscription and the shared magazine data holder,
 * then calls fillViewWithData, which picks the login form or the account summary from the
 * subscription's connected flag. A login click passes the credentials to the subscription manager,
 * whose callback either refills the view on success or restores the account links on failure.
 * Logging out clears the connected flag, returns to the login form and posts an unlock event on
 * the EventBus. The account summary is built per content, counting issues by rubric, when the
 * subscription has no periods, and per period otherwise.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.MaterialDialog.MaterialDialogBuilder;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.EditorSubscription.SubscriptionPeriod;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionItemView.ViewType;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Every field below is assigned in onCreateView, so the callbacks and helper methods assume the
 * view has been created first.
 */
public class EditorSubscriptionFragment extends Fragment {

    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;
    /**
     * The same object whose connected flag fillViewWithData reads and the logout confirmation
     * clears; it is fetched again on each onCreateView.
     */
    private EditorSubscription editorSubscription;
    private EditorSubscriptionManager editorSubscriptionManager;
    private GenericMagDataHolder genericMagDataHolder;

    private EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback() {
        @Override
        public void onLoginButtonClicked(final String login, final String password) {
            // Registers the result callback right before connecting, so both success and failure
            // reach editorSubscriptionManagerCallback.
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
            // Shows the loader and hides both account links while the request runs;
            // failedToConnectWithMessage later hides the loader and brings the links back through
            // configureAccountActions.
            editorSubscriptionLoginView.setLoaderVisible(true);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);
            editorSubscriptionManager.connectToEditor(login, password, false);
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // The link is only made visible when PASSWORD_CHANGE_URL is non-empty, as set up in
            // configureLoginInterface and configureAccountActions.
            Utils.openWebPageInBrowser(getContext(), AppParameters.PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked() {
            Utils.openWebPageInBrowser(getContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
        }
    };

    private EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback() {
        @Override
        public void onLogoutButtonClicked() {
            // Nothing changes unless the user confirms; the negative button only closes the
            // dialog.
            final MaterialDialogBuilder builder = new MaterialDialogBuilder(getContext())
                    .withTitle(getString(com.melvarex.fcad.R.string.app_name))
                    .withMessage(getString(R.string.logout_message));
            builder.setPositiveButton(R.string.logout_confirm, new Runnable() {
                @Override
                public void run() {
                    // Clears the connected flag on the shared subscription, switches back to the
                    // login form, then posts UnlockContentEvent to the default EventBus and
                    // records the disconnected state as an analytics user property.
                    editorSubscription.setConnectedToEditor(false);
                    configureLoginInterface();
                    EventBus.getDefault().post(new UnlockContentEvent());
                    AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "d\u00e9connect\u00e9");
                }
            });
            builder.setNegativeButton(R.string.cancel);
            MaterialDialog logoutDialog = builder.build();
            logoutDialog.showDialog();
        }
    };

    private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(final String message) {
            // The toast needs an attached context, so it is skipped when the fragment is detached,
            // but the view updates below still run.
            if (isAdded())
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            editorSubscriptionLoginView.setLoaderVisible(false);
            // fillViewWithData reads the connected flag again, so the summary appears only if the
            // subscription is now marked connected; otherwise the login form is rebuilt.
            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(final String message) {
            if (isAdded())
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            editorSubscriptionLoginView.setLoaderVisible(false);
            // Hides the loader and restores the links hidden in onLoginButtonClicked, each only if
            // its URL is configured.
            configureAccountActions();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be an EditorSubscriptionParentLayout, or this cast throws; it
        // supplies both the login and logout child views.
        editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);

        editorSubscriptionLoginView = editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(editorSubscriptionLoginViewCallback);

        editorSubscriptionLogoutView = editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(logoutViewCallback);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        // A new manager is made for each view creation; its result callback is only set when a
        // login starts.
        editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);

        // Relies on every field above being set, since it reads the subscription and both child
        // views.
        fillViewWithData();
        return editorSubscriptionParentLayout;
    }

    private void fillViewWithData() {
        // When connected, the login form is hidden and the logout view is filled; an empty period
        // list selects the per-content summary, any period the per-period summary.
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionParentLayout.showLoginInterface(false);
            EditorSubscriptionLogoutViewAdapter adapter = new EditorSubscriptionLogoutViewAdapter();
            adapter.accountName = editorSubscription.getEditorSubscriptionLogin();
            if (editorSubscription.getAvailablePeriodsList().isEmpty()) {
                configureAdapterForSubByContent(adapter);
            } else {
                configureAdapterForSubByPeriod(adapter);
            }
            editorSubscriptionLogoutView.fillViewWithData(adapter);
        } else {
            configureLoginInterface();
        }
    }

    /**
     * Builds the per-content summary: one ISSUE_COUNT item per rubric plus a header giving the
     * total. It returns without filling the adapter when the fragment is detached, because
     * getString and getResources need an attached context.
     */
    private void configureAdapterForSubByContent(final EditorSubscriptionLogoutViewAdapter adapter) {
        if (!isAdded())
            return;

        adapter.title = getString(R.string.your_subscription);

        /*
         * The subscription does not contain rubrics info.
         * Let's group the subscribed issues by related rubric to show rubric by rubric the count of issues
         */
        Map<String, Integer> rubricIssueCountMap = new LinkedHashMap<>();
        // LinkedHashMap keeps rubrics in the order they first appear. For content ids a, b, c with
        // rubrics X, Y, X the map ends as X=2, Y=1; ids whose rubric is nil are skipped and
        // counted nowhere.
        for (String contentId : editorSubscription.getAvailableContentIdList()) {
            IssueRubric rubric = genericMagDataHolder.getRubricForContentId(contentId);
            if (rubric.isNil())
                continue;
            // A null count means this rubric is seen for the first time, so counting starts from
            // 0.
            Integer issuesCount = rubricIssueCountMap.get(rubric.getRubricName());
            if (issuesCount == null) {
                issuesCount = 0;
            }
            rubricIssueCountMap.put(rubric.getRubricName(), issuesCount + 1);
        }

        /* Total count of subscribed issues */
        int issueCount = 0;
        /* Now display the rubric by rubric issue count */
        for (String rubricName : rubricIssueCountMap.keySet()) {
            EditorSubscriptionItemViewAdapter itemAdapter = new EditorSubscriptionItemViewAdapter();
            itemAdapter.viewType = ViewType.ISSUE_COUNT;
            itemAdapter.rubricName = rubricName;
            int currentIssueCount = rubricIssueCountMap.get(rubricName);
            // Sums the per-rubric counts into the header total; with X=2 and Y=1 the items read "2
            // …" and "1 …" and the total is 3.
            issueCount += currentIssueCount;
            itemAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", currentIssueCount, getResources().getQuantityString(R.plurals.issues, currentIssueCount));
            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);
        }

        /* Finally display the global message in the header */
        SpannableStringBuilder headerMessage = new SpannableStringBuilder();
        headerMessage.append(getString(R.string.you_have));
        headerMessage.append(" ");
        // Marks where the count text starts, so only the count is coloured and bold;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the space and word appended afterwards out of the span.
        final int firstIndexToHighlight = headerMessage.length();
        headerMessage.append(String.format(Locale.getDefault(), "%d %s", issueCount, getResources().getQuantityString(R.plurals.issues, issueCount)));
        headerMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), firstIndexToHighlight, headerMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerMessage.setSpan(new StyleSpan(Typeface.BOLD), firstIndexToHighlight, headerMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerMessage.append(" ");
        // The plural form follows the total, which is 0 when no content id maps to a rubric.
        headerMessage.append(getResources().getQuantityString(R.plurals.available, issueCount));
        adapter.description = headerMessage;
    }

    /**
     * Builds the per-period summary: a header naming the rubrics of the first period, then one
     * PERIOD item per period. Like the per-content version it does nothing when detached.
     */
    private void configureAdapterForSubByPeriod(final EditorSubscriptionLogoutViewAdapter adapter) {
        if (!isAdded())
            return;

        adapter.title = getString(R.string.periodic_subscription);
        SpannableStringBuilder headerMessage = new SpannableStringBuilder();
        headerMessage.append(getString(R.string.you_are_subscribed_to_offer));
        // The highlight starts right after the lead-in and covers every appended rubric name
        // together with its leading space and trailing comma.
        final int firstIndexToHighlight = headerMessage.length();
        // Only the first period's related rubrics are listed; fillViewWithData calls this only
        // when the period list is non-empty, so get(0) exists.
        List<String> rubricIds = editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList();
        for (String rubricId : rubricIds) {
            headerMessage.append(" ");
            final String rubricName = genericMagDataHolder.getRubricById(rubricId).getRubricName();
            headerMessage.append(getString(R.string.rubric_name_in_quotes, rubricName));
            headerMessage.append(",");
        }
        headerMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), firstIndexToHighlight, headerMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerMessage.setSpan(new StyleSpan(Typeface.BOLD), firstIndexToHighlight, headerMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerMessage.append(" ");
        // The closing phrase uses the plural matching the number of periods.
        headerMessage.append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods, editorSubscription.getAvailablePeriodsList().size()));
        adapter.description = headerMessage;

        for (SubscriptionPeriod period : editorSubscription.getAvailablePeriodsList()) {
            EditorSubscriptionItemViewAdapter itemAdapter = new EditorSubscriptionItemViewAdapter();
            itemAdapter.viewType = ViewType.PERIOD;
            // Each period becomes one line, formatted from the period's start and end dates.
            itemAdapter.period = getString(R.string.editor_subscription_from_to, period.getStartDate(), period.getEndDate());
            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);
        }
    }

    /**
     * Shows the login form filled from static app parameters; each account link is shown only when
     * its URL is non-empty. Called when not connected and after logout.
     */
    private void configureLoginInterface() {
        editorSubscriptionParentLayout.showLoginInterface(true);
        EditorSubscriptionLoginViewAdapter adapter = new EditorSubscriptionLoginViewAdapter();
        adapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
        adapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        adapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL);
        adapter.isCreateAccountButtonVisible = !Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL);
        editorSubscriptionLoginView.fillViewWithData(adapter);
    }

    /**
     * Only turns the links back on and never hides them, matching what onLoginButtonClicked hid.
     */
    private void configureAccountActions() {
        if (!Utils.isEmptyString(AppParameters.PASSWORD_CHANGE_URL))
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
        if (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL))
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
    }
}
