/*
 * Fills a subscription highlight view with up to three randomly chosen issue covers, a description
 * whose plural form depends on how many store subscriptions are visible, and, once prices are
 * available, an offer line for the visible subscription whose price text compares lowest.
 * configureSubscriptionHighlightView must run first, because it stores the view that
 * resolveDescription and the later price handler write to. handleQueryPriceResultEvent then sets
 * the offer and reports each visible subscription that still has no price as a billing error.
 * Subscriptions come from the shared magazine data holder and prices from the shared secure data
 * handler, both fetched once in the constructor.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.SubscriptionHighlightView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ContextWrapper so that getString, getResources and getBaseContext resolve against the
 * context passed to the constructor.
 */
public class SubscriptionHighlightModuleDelegate extends ContextWrapper {
    private GenericMagDataHolder genericMagDataHolder;

    private SecureDataHandler   secureDataHandler;
    /**
     * Set by configureSubscriptionHighlightView and read by every later resolve step, so those
     * steps need configuration to have happened first.
     */
    private SubscriptionHighlightView subscriptionHighlightView;

    /**
     * Every press performs the same action, opening the store subscription screen through the
     * wrapped base context, whatever identifier the view passes.
     */
    private SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = new SubscriptionHighlightView.SubscriptionHighlightViewCallback() {
        @Override
        public void onButtonPressed(String identifier) {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);

            UIActionManager.performUIAction(getBaseContext(), uiAction);
        }
    };

    public SubscriptionHighlightModuleDelegate (Context base) {
        super(base);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    private void querySubscriptionPrices() {
        List<String> productList = new ArrayList<>();

        // Only visible subscriptions contribute product ids; hidden ones are left out.
        for (StoreSubscription storeSubscription: genericMagDataHolder.getStoreSubscriptionsList()) {
            if (storeSubscription.visible) {
                productList.add(storeSubscription.productId);
            }
        }

        WorkerFragment.getWorkerFragment();
    }

    private void resolveDescription() {
        int visibleNumber = 0;

        for (StoreSubscription storeSubscription: genericMagDataHolder.getStoreSubscriptionsList()) {
            if (storeSubscription.visible) {
                visibleNumber++;
            }
        }

        // The count only chooses the plural form: one visible subscription selects the "one" form
        // and two select "other" in English. No format arguments are passed, so the count is not
        // inserted into the text.
        String description = getResources().getQuantityString(R.plurals.subscription_highlight_text, visibleNumber);

        subscriptionHighlightView.setDescription(description);
    }

    /**
     * Picks the subscription to advertise and writes its period-specific price line to the view.
     * Needs configureSubscriptionHighlightView to have stored the view, and the subscription list
     * to be non-empty.
     */
    private void resolveOfferPrice() {

        // Starts from the first subscription even if it is hidden, so that one stays selected when
        // no visible subscription has lower price text. An empty list makes get(0) throw.
        StoreSubscription selectedSubscription = genericMagDataHolder.getStoreSubscriptionsList().get(0);

        for (StoreSubscription storeSubscription: genericMagDataHolder.getStoreSubscriptionsList()) {
            String subscriptionPrice = secureDataHandler.getPriceForProductId(storeSubscription.productId);
            // A subscription whose price has not arrived yet is skipped, so it never replaces the
            // selection.
            if (TextUtils.isEmpty(subscriptionPrice)) {
                continue;
            }
            boolean foundSmallerPrice = false;
            // Prices are compared as text with String.compareTo against the current selection's
            // price. For example, if the first subscription has "4,99" and a visible second one
            // has "2,99", the second becomes the selection.
            if (subscriptionPrice.compareTo(secureDataHandler.getPriceForProductId(selectedSubscription.productId)) < 0) {
                foundSmallerPrice = true;
            }
            if (storeSubscription.visible && foundSmallerPrice) {
                selectedSubscription = storeSubscription;
            }
        }

        String priceStr = secureDataHandler.getPriceForProductId(selectedSubscription.productId);
        String subscriptionResolvedPeriodicity = resolveOwnedSubscriptionTitle(selectedSubscription.periodicity, priceStr);

        subscriptionHighlightView.setOffer(subscriptionResolvedPeriodicity);
    }

    /**
     * Formats the price into the string resource for the given billing period. Any periodicity not
     * listed falls through to default and yields an empty string.
     */
    private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity, String priceString) {
        String ownedSubscriptionTitle = "";

        switch (periodicity) {
            case WEEKLY:
            {
                ownedSubscriptionTitle = getString(R.string.offer_per_week, priceString);
            }
            break;

            case MONTHLY:
            {
                ownedSubscriptionTitle = getString(R.string.offer_per_month, priceString);
            }
            break;

            case QUARTERLY:
            {
                ownedSubscriptionTitle = getString(R.string.offer_per_three_months, priceString);
            }
            break;

            case SEMI_ANNUALLY:
            {
                ownedSubscriptionTitle = getString(R.string.offer_per_six_months, priceString);
            }
            break;

            case ANNUALLY:
            {
                ownedSubscriptionTitle = getString(R.string.offer_per_year, priceString);
            }
            break;

            default:
            break;
        }

        return ownedSubscriptionTitle;
    }

    private void selectCovers(SubscriptionHighlightView.SubscriptionHighlightViewAdapter viewAdapter) {

        List<Issue> issuesList = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

        // Shuffling before taking the first three entries gives a random choice of covers each
        // time the view is configured.
        Collections.shuffle(issuesList);

        // With fewer than three loaded issues, the adapter's remaining cover fields are left at
        // their defaults.
        Issue issue1 = issuesList.size() > 0 ? issuesList.get(0) : null;
        if (issue1 != null) {
            viewAdapter.coverUrl_1 = issue1.coverURL;
            viewAdapter.coverSpareUrl_1 = issue1.coverSpareURL;
            viewAdapter.coverTimestamp_1 = issue1.coverTimestamp;
        }

        Issue issue2 = issuesList.size() > 1 ? issuesList.get(1) : null;
        if (issue2 != null) {
            viewAdapter.coverUrl_2 = issue2.coverURL;
            viewAdapter.coverSpareUrl_2 = issue2.coverSpareURL;
            viewAdapter.coverTimestamp_2 = issue2.coverTimestamp;
        }

        Issue issue3 = issuesList.size() > 2 ? issuesList.get(2) : null;
        if (issue3 != null) {
            viewAdapter.coverUrl_3 = issue3.coverURL;
            viewAdapter.coverSpareUrl_3 = issue3.coverSpareURL;
            viewAdapter.coverTimestamp_3 = issue3.coverTimestamp;
        }
    }

    /**
     * Stores the view before anything else, because resolveDescription writes to it. Covers are
     * chosen before fillViewWithData so the adapter is complete when the view reads it. The offer
     * line is not set here; it is set later by handleQueryPriceResultEvent.
     */
    public void configureSubscriptionHighlightView(SubscriptionHighlightEntry moduleEntry, SubscriptionHighlightView highlightView) {
        this.subscriptionHighlightView = highlightView;

        SubscriptionHighlightView.SubscriptionHighlightViewAdapter viewAdapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();
        selectCovers(viewAdapter);

        querySubscriptionPrices();
        resolveDescription();

        // Tags the view with the module entry's identifier under a key taken from a string
        // resource id.
        highlightView.setTag(R.string.view_tag_key, moduleEntry.identifier);

        highlightView.fillViewWithData(viewAdapter);
        highlightView.setSubscriptionHighlightViewCallback(subscriptionHighlightViewCallback);

    }

    /**
     * Depends on configureSubscriptionHighlightView having run, since resolveOfferPrice writes to
     * the stored view.
     */
    public void handleQueryPriceResultEvent() {
        resolveOfferPrice();

        // Lets check if some price is empty, and log an error if that is case
        for (StoreSubscription storeSubscription: genericMagDataHolder.getStoreSubscriptionsList()) {
            if (storeSubscription.visible) {
                // A billing error is sent once per visible subscription whose price is still
                // empty, with that product id attached.
                if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(storeSubscription.productId))) {
                    MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, storeSubscription.productId);
                }
            }
        }
    }

}
