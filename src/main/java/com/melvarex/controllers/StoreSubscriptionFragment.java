/*
 * Shows a full-screen dialog that lists store subscriptions in two groups, those the user can buy
 * and those already held. Its header comes from a configured URL or from issue covers.
 * onCreateView splits the model's subscriptions and collects product ids. onActivityCreated builds
 * one adapter per row, gives them to the view, and asks the worker fragment for the prices of the
 * purchasable ids. Price and unlock results arrive as EventBus events on the main thread, and each
 * one clears the row list and rebuilds it. Tapping a purchasable row opens a terms popup that
 * carries that row's product id.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment subclass representing store subscription UI.
 */

public class StoreSubscriptionFragment extends AppCompatDialogFragment {

    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;

    /**
     * Product ids of visible, non-owned subscriptions. fillSubscriptionListFromModel appends to it
     * each time it runs, and onActivityCreated sends it for a price lookup.
     */
    private List<String>                        productIdsToQuery;
    private List<StoreSubscription>             availableForPurchaseSubscriptionList;
    private List<StoreSubscription>             ownedSubscriptionList;
    /**
     * Header adapter: holds either the header URL or three cover slots, plus the count of owned
     * rows.
     */
    private StoreSubscriptionView.StoreSubscriptionViewAdapter      storeSubscriptionViewAdapter;
    /**
     * Row adapters in display order. fillAdaptersWithData only appends to this list, so callers
     * clear it before rebuilding.
     */
    private List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;

    private StoreSubscriptionView storeSubscriptionView;

    private StoreSubscriptionView.StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionView.StoreSubscriptionViewCallback() {
        @Override
        public void onBackButtonPressed()
        {
            dismiss();
        }

        @Override
        public void onItemClickedAtIndex(int index)
        {
            // Indices outside the purchasable list are ignored, so only purchasable rows open the
            // terms popup.
            if (index < 0 || index >= availableForPurchaseSubscriptionList.size())
            {
                return;
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            StoreSubscription selectedSubscription = availableForPurchaseSubscriptionList.get(index);
            // No purchase starts here. The popup receives the shared usage-info text and the
            // product id, and it starts the purchase only if the user accepts.
            SubConditionsPopup termsFragment = SubConditionsPopup.newInstance(AppParameters.SUBSCRIPTION_USAGE_INFO, selectedSubscription.productId);
            termsFragment.show(fm, "terms_fragment");
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registered for as long as the fragment is attached, so price and unlock events reach the
        // handlers below. The matching unregister call is in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout, container, false);
        storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // The lists are created fresh for each view, before fillSubscriptionListFromModel reads
        // and appends to them.
        productIdsToQuery = new ArrayList<>();
        storeSubscriptionViewAdapter = new StoreSubscriptionView.StoreSubscriptionViewAdapter();
        storeSubscriptionItemViewAdapterList = new ArrayList<>();
        availableForPurchaseSubscriptionList = new ArrayList<>();
        ownedSubscriptionList = new ArrayList<>();

        fillSubscriptionListFromModel();

        AnalyticTag tag = AnalyticTag.newInstance("offres_abonnements_affich\u00e9es");
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);

        return storeSubscriptionView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty configured header URL means the header shows covers chosen from the model
        // instead.
        if (Utils.isEmptyString(AppParameters.STORE_SUBSCRIPTION_HEADER_URL))
        {
            chooseCovers(genericMagDataHolder, storeSubscriptionViewAdapter);
        }
        else
        {
            storeSubscriptionViewAdapter.headerUrl = AppParameters.STORE_SUBSCRIPTION_HEADER_URL;
        }

        fillAdaptersWithData();

        // The price lookup is skipped when nothing is purchasable. Results come back through
        // onQueryPriceResultEventReceived.
        if (!productIdsToQuery.isEmpty())
        {
            WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdsToQuery);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent event)
    {
        // Without new data, the displayed rows stay as they are. Each purchasable product that
        // still has no stored price is reported as a billing error, once per product per event.
        if (!event.areNewDataAvailable())
        {
            for (StoreSubscription subscription : availableForPurchaseSubscriptionList)
            {
                if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(subscription.productId)))
                {
                    MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, subscription.productId);
                }
            }

            return;
        }

        // Clearing first keeps rows from being added twice.
        storeSubscriptionItemViewAdapterList.clear();
        fillAdaptersWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event)
    {
        // An unlock can move a subscription from purchasable to owned, so the split is recomputed
        // before the rows are rebuilt.
        fillSubscriptionListFromModel();
        storeSubscriptionItemViewAdapterList.clear();
        fillAdaptersWithData();
    }

    private void chooseCovers (GenericMagDataHolder genericMagDataHolder, StoreSubscriptionView.StoreSubscriptionViewAdapter adapter) {
        List<String> relatedContentIds = new ArrayList<>();
        Issue currentIssue = getALaUneIssue();

        adapter.coverUrl1 = currentIssue.coverURL;
        adapter.coverSpareUrl1 = currentIssue.coverSpareURL;
        adapter.cover1Timestamp = currentIssue.coverTimestamp;

        List <IssueRubric> issueRubrics = genericMagDataHolder.getIssueRubrics();
        for (IssueRubric rubric : issueRubrics) {
            relatedContentIds.addAll(rubric.getRelatedContentIdsList());
        }

        // Cover 1 is always the current issue. Covers 2 and 3 are set only when the rubrics
        // together list at least three related content ids; otherwise this method leaves them
        // unset.
        if (relatedContentIds.size() < 3) {
            return;
        }

        List<Issue> loadedIssues = genericMagDataHolder.getLoadedIssuesList();
        // Splits the loaded issues into halves. Cover 2 is drawn from the first half and cover 3
        // from the second half; because the upper bound is exclusive, the last issue is never
        // drawn. With 6 issues, firstTwoCount is 3, cover 2 uses index 0 to 2, and cover 3 uses
        // index 3 or 4.
        int firstTwoCount = loadedIssues.size() / 2;

        int index = getRandomNumberBetween(0, firstTwoCount);
        adapter.coverUrl2 = loadedIssues.get(index).coverURL;
        adapter.coverSpareUrl2 = loadedIssues.get(index).coverSpareURL;
        adapter.cover2Timestamp = loadedIssues.get(index).coverTimestamp;

        index = getRandomNumberBetween(firstTwoCount, loadedIssues.size() - 1);
        adapter.coverUrl3 = loadedIssues.get(index).coverURL;
        adapter.coverSpareUrl3 = loadedIssues.get(index).coverSpareURL;
        adapter.cover3Timestamp = loadedIssues.get(index).coverTimestamp;
    }

    /**
     * Returns the issue of the last A_LA_UNE overview entry, because the loop does not stop at the
     * first match. Each match replaces the placeholder Issue with the result of
     * getIssueByContentId.
     */
    private Issue getALaUneIssue ()
    {
        Issue resultingIssue = new Issue();
        for(OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries())
        {
            if(overviewEntry.entryType == OverviewEntry.EntryType.A_LA_UNE)
            {
                ALaUneEntry entry = (ALaUneEntry)overviewEntry;
                resultingIssue = genericMagDataHolder.getIssueByContentId(entry.contentId);
            }
        }
        // without an "à la une" issue, fall back to the first issue of the first rubric preview
        if(resultingIssue.isNil())
        {
            for(OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries())
            {
                if(overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW)
                {
                    RubricPreviewEntry entry = (RubricPreviewEntry)overviewEntry;
                    // Only the first RUBRIC_PREVIEW entry is used, and only its first displayed
                    // content id.
                    resultingIssue = genericMagDataHolder.getIssueByContentId(entry.getDisplayedContentIds().get(0));
                    break;
                }
            }
        }

        return resultingIssue;
    }

    /**
     * Returns a value from min inclusive to max exclusive, or 0 when max is not greater than min.
     * For min 2 and max 5, nextInt(3) gives 0 to 2, so the result is 2, 3 or 4.
     */
    private int getRandomNumberBetween(int min, int max) {

        Random r = new Random();
        int begin = 0;
        int end = 1;

        if (max > min) {
            begin = min;
            end = max;
        }

        return r.nextInt(end - begin) + begin;
    }

    /**
     * Splits the model's subscriptions. Any subscription still valid for its product id goes to
     * the owned list, whatever its visible flag. Of the rest, only visible ones become purchasable
     * and have their product id queued for a price query. Hidden subscriptions that are not owned
     * appear in neither list.
     */
    private void fillSubscriptionListFromModel() {
        if(!ownedSubscriptionList.isEmpty()) {
            ownedSubscriptionList.clear();
        }
        if(!availableForPurchaseSubscriptionList.isEmpty()) {
            availableForPurchaseSubscriptionList.clear();
        }
        List<StoreSubscription> associatedSubscriptions = genericMagDataHolder.getStoreSubscriptionsList();
        for (StoreSubscription subscription : associatedSubscriptions)
        {
            if (secureDataHandler.isSubscriptionStillValidForProductId(subscription.productId))
            {
                ownedSubscriptionList.add(subscription);
            }
            else if (subscription.visible) {
                availableForPurchaseSubscriptionList.add(subscription);
                productIdsToQuery.add(subscription.productId);
            }
        }
        // The owned count is stored in the header adapter, so the view receives it together with
        // the header data.
        storeSubscriptionViewAdapter.ownedItemCount = ownedSubscriptionList.size();
    }

    /**
     * Appends rows in this order: one per purchasable subscription, then a null separator, then
     * one per owned subscription. It then hands the whole list and the header adapter to the view.
     * Because it only appends, the list must be empty on entry.
     */
    private void fillAdaptersWithData() {
        for (StoreSubscription sub: availableForPurchaseSubscriptionList)
        {
            StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter adapter = new StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter();
            adapter.title = resolveSubscribeToPeriodTitle(sub.periodicity);
            adapter.description = resolveDescription(sub.associatedRubricIds);
            // The price comes from stored query results. It may be empty until
            // onQueryPriceResultEventReceived gets new data and rebuilds these rows.
            adapter.price = secureDataHandler.getPriceForProductId(sub.productId);
            int trialPeriod = secureDataHandler.getTrialPeriodForProductId(sub.productId);
            adapter.isTrialPeriodVisible = trialPeriod > 0;
            // The trial text is built even for a zero-day trial; isTrialPeriodVisible decides
            // whether it shows. For a 7-day trial, the days plural is chosen for quantity 7 and
            // formatted into trial_period.
            adapter.trialPeriod = getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialPeriod,trialPeriod));
            adapter.isOwned = false;
            storeSubscriptionItemViewAdapterList.add(adapter);
        }

        // a null entry separates purchasable from owned subscriptions
        if(!ownedSubscriptionList.isEmpty()) {
            storeSubscriptionItemViewAdapterList.add(null);
        }

        for (StoreSubscription sub: ownedSubscriptionList)
        {
            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter adapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();
            adapter.title = resolveOwnedSubscriptionTitle(sub.periodicity);
            PurchasedSubscription purchasedSubscription = secureDataHandler.getPurchasedSubscriptionByProductId(sub.productId);
            // An owned subscription with no purchase record gets no row. It still counts in
            // ownedItemCount and still causes the separator to be added.
            if (purchasedSubscription.isNil())
            {
                continue;
            }
            StringBuilder subscriptionValidityText = new StringBuilder();
            // Validity reads as the expire_in text with the end date. When the purchase renews
            // automatically, a space and the auto_renewal text follow.
            subscriptionValidityText.append(getString(R.string.expire_in, purchasedSubscription.getEndDate()));
            if(purchasedSubscription.isAutoRenewing()) {
                subscriptionValidityText.append(" ").append(getString(R.string.auto_renewal));
            }
            adapter.validity = subscriptionValidityText.toString();
            adapter.content = resolveDescription(sub.associatedRubricIds);
            adapter.isOwned = true;
            storeSubscriptionItemViewAdapterList.add(adapter);
        }

        storeSubscriptionView.fillViewWithData(storeSubscriptionViewAdapter, storeSubscriptionItemViewAdapterList);
    }

    /**
     * Joins the names of known rubrics with ", " and skips ids whose rubric isNil. For rubrics A
     * and B, the builder holds "A, B, ", and cutting two characters gives "A, B". With no known
     * rubric, the result is empty.
     */
    private String resolveDescription(List<String> rubricIds)
    {
        StringBuilder description = new StringBuilder();
        for (String rubricId : rubricIds)
        {
            IssueRubric issueRubric = genericMagDataHolder.getRubricById(rubricId);
            if (issueRubric.isNil())
            {
                continue;
            }
            description.append(issueRubric.getRubricName()).append(", ");
        }

        // drop the trailing separator
        if (description.length() >= 2)
        {
            description.setLength(description.length() - 2);
        }
        return description.toString();
    }

    /**
     * Maps each periodicity to the subscription_for_period text filled with its duration string.
     * Any other value gives an empty title.
     */
    private String resolveSubscribeToPeriodTitle(StoreSubscription.Periodicity periodicity) {
        switch (periodicity)
        {
            case WEEKLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_week));

            case MONTHLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_month));

            case QUARTERLY:
                return getString(R.string.subscription_for_period, getString(R.string.three_months));

            case SEMI_ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.six_months));

            case ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_year));

            default:
                return "";
        }
    }

    /**
     * Same mapping as resolveSubscribeToPeriodTitle, used for the owned rows.
     */
    private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity)
    {
        switch (periodicity)
        {
            case WEEKLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_week));

            case MONTHLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_month));

            case QUARTERLY:
                return getString(R.string.subscription_for_period, getString(R.string.three_months));

            case SEMI_ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.six_months));

            case ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_year));

            default:
                return "";
        }
    }
}
