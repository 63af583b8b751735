/*
 * Builds the home overview screen from the overview entries held by the shared
 * GenericMagDataHolder and keeps it in step with events from the EventBus. The whole screen is
 * built either in onCreateView, when entries already exist, or again on each DataLoadedEvent. Each
 * entry type is turned into its own child view and added to OverviewView. Cover, rubric preview
 * and RSS views get delegates stored in three lists, which later download, price, RSS and unlock
 * events walk through. User clicks come back through anonymous callbacks that look up the entry by
 * its identifier and run a UIAction through UIActionManager, sometimes also sending an analytics
 * tag.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsItemView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used to display the list of overview entries.
 * Receives download and unlock events and forwards them to the proper delegates.
 */
public class OverviewFragment extends Fragment
{
    /**
     * Shared data holder set in onCreate. onCreateView and every callback read it, so it must be
     * set before the view is built.
     */
    private GenericMagDataHolder genericMagDataHolder;
    private OverviewView overviewView;
    /**
     * Delegates for the ALaUne covers. The list is created in onCreateView and emptied on each
     * rebuild, so it only holds delegates bound to views currently in the overview.
     */
    private List<XlCoverDelegate> xlCoverDelegateList;
    /**
     * Rubric preview delegates. Unlock and download events reach every one of them.
     */
    private List<RubricPreviewDelegate> rubricPreviewDelegateList;
    /**
     * RSS feed delegates. RSS loaded and unlock events are passed on to them.
     */
    private List<RssFeedDelegate> rssFeedDelegateList;

    /**
     * Header button handlers. Each one performs a fixed UIAction with no parameters, using the
     * fragment's context.
     */
    private OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback()
    {
        @Override
        public void onEditorLoginButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onCorporateConnectionButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        }

        @Override
        public void onSearchButtonClicked()
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }
    };

    /**
     * Handles the details button of ALaUne views. The view gives back the identifier it was tagged
     * with in configureALaUneView, and that identifier is turned back into an Issue.
     */
    private ALaUneView.ALaUneViewCallback aLaUneViewCallback = new ALaUneView.ALaUneViewCallback ()
    {
        @Override
        public void onDetailsButtonPressed(String overviewEntryId)
        {
            // Stops when the resolved issue is nil. That covers an entry id the holder does not
            // know, where the helper returns a fresh Issue.
            if (getAlaUneIssue(overviewEntryId).isNil())
            {
                return;
            }

            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);

            // The helper is called a second time here and does the full lookup again to read the
            // issue's contentId.
            uiAction.addParameter("contentId", getAlaUneIssue(overviewEntryId).contentId);

            UIActionManager.performUIAction(getContext(), uiAction);
        }

        //Private methods
        /**
         * Retrieves the relevant ALaUne Issue from the ID of its overview entry, given by the
         * listener. Returns an empty Issue if the entry is nil.
         */
        private Issue getAlaUneIssue(String overviewEntryId)
        {
            // The entry is fetched twice, once for the nil check and once for the cast. The cast
            // assumes that any identifier coming from an ALaUne view belongs to an ALaUneEntry.
            if (genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil())
            {
                return new Issue();
            }

            ALaUneEntry aLaUneEntry = (ALaUneEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);
            return genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        }
    };

    /**
     * The shortcut view passes a string back, and it is sent unchanged as the rubricId parameter
     * of OPEN_RUBRIC_VIEW.
     */
    private RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = new RubricShortcutsView.RubricShortcutsViewCallback()
    {
        @Override
        public void onLinkClicked(String rubricName)
        {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);

            uiAction.addParameter("rubricId", rubricName);

            UIActionManager.performUIAction(getContext(), uiAction);
        }
    };

    /**
     * Handles highlight banners. The entry's own stored UIAction is performed, not a new one.
     */
    private BannerWidget.BannerWidgetCallback bannerWidgetCallback = new BannerWidget.BannerWidgetCallback()
    {
        @Override
        public void onButtonClicked(String overviewEntryId)
        {
            if (genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil())
            {
                return;
            }

            HighlightEntry highlightEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);
            // For internal web pages, the entry title is added as the fullscreen_fragment
            // parameter. It is added to the action object stored in the entry before each run.
            if (highlightEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY)
            {
                highlightEntry.action.addParameter("fullscreen_fragment", highlightEntry.title);
            }
            UIActionManager.performUIAction(getActivity(), highlightEntry.action);
        }
    };

    /**
     * Handles the push activation banner added at the end of createOverviewFromData. The entry id
     * is ignored because that banner has no entry, and it always opens the settings view.
     */
    private BannerWidget.BannerWidgetCallback activatePushBannerCallback = new BannerWidget.BannerWidgetCallback()
    {
        @Override
        public void onButtonClicked(String overviewEntryId)
        {
            UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
        }
    };
    /**
     * Cleared after the first rubric preview is configured, and nothing in this class sets it
     * back. Over all rebuilds in one fragment instance, only the first preview ever built is given
     * true.
     */
    private boolean isFirstRubricPreview = true;

    /**
     * Handles associated application views. The plus button opens the store URL constant
     * externally, and item clicks perform the chosen application's action.
     */
    private AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = new AssociatedApplicationsView.AssociatedApplicationsViewCallback()
    {
        @Override
        public void onPlusButtonClicked(String overviewEntryId)
        {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            uiAction.addParameter("action_url", AppParameters.MOZZO_STORE_URL);
            UIActionManager.performUIAction(getActivity(), uiAction);
        }

        @Override
        public void onItemClickedAtIndex(String overviewEntryId, int index)
        {
            if (genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil())
            {
                return;
            }

            AssociatedApplicationsEntry associatedApplicationsEntry = (AssociatedApplicationsEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);

            // index is the item position reported by the view. Item adapters were added in list
            // order in configureAssociatedApplicationsView, so it indexes the entry's application
            // list directly.
            UIActionManager.performUIAction(getContext(), associatedApplicationsEntry.getAssociatedApplicationList().get(index).action);

            // After the action runs, an analytics goal tag is sent with the action_url parameter
            // of the opened application.
            AnalyticTag goalTag = AnalyticTag.newInstance("application_associ\u00e9e_ouverte");
            goalTag.addParameter("url", associatedApplicationsEntry.getAssociatedApplicationList().get(index).action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(goalTag);
        }
    };

    /**
     * Handles info view buttons by performing the action stored on the InfoEntry, using the
     * activity as context.
     */
    private InfoView.InfoViewCallback infoViewCallback = new InfoView.InfoViewCallback()
    {
        @Override
        public void onButtonClicked(String overviewEntryId)
        {
            if (genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil())
            {
                return;
            }

            InfoEntry infoEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);

            UIActionManager.performUIAction(getActivity(), infoEntry.action);
        }
    };

    /**
     * Handles web link clicks. The index matches the order in which configureWebLinksView added
     * the links.
     */
    private WebLinksView.WebLinksViewCallback webLinksViewCallback = new WebLinksView.WebLinksViewCallback()
    {
        @Override
        public void onLinkClicked(String overviewEntryId, int index)
        {
            if (genericMagDataHolder.getOverviewEntryById(overviewEntryId).isNil())
            {
                return;
            }

            WebLinksEntry webLinksEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(overviewEntryId);
            WebLink webLink = webLinksEntry.getWebLinkList().get(index);

            if (webLink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY)
            {
                // Internal pages get the link label as their fullscreen_fragment parameter, added
                // to the action stored in the entry, just as for highlights.
                webLink.action.addParameter("fullscreen_fragment", webLinksEntry.getWebLinkList().get(index).label);
            }

            UIActionManager.performUIAction(getActivity(), webLink.action);

            // An analytics goal tag with the link's action_url is sent after the action has been
            // started.
            AnalyticTag goalTag = AnalyticTag.newInstance("lien_web_ouvert");
            goalTag.addParameter("url", webLink.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(goalTag);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The shared instance is fetched once per fragment, before any view is created.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Register for the event bus events
        EventBus.getDefault().register(this);
    }

    /**
     * Inflates the main OverviewView, sets its callback and initializes the delegate lists.
     * If the overview entries are already available, the overview is built right away.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment returns the view. The cast expects the root
        // of overview_layout to be an OverviewView.
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);

        // New lists on every view creation, so delegates bound to an earlier view hierarchy are
        // dropped.
        xlCoverDelegateList = new ArrayList<>();
        rubricPreviewDelegateList = new ArrayList<>();
        rssFeedDelegateList = new ArrayList<>();

        // When no entries are loaded yet, the overview stays empty until onDataLoaded builds it.
        if ( ! genericMagDataHolder.getOverviewEntries().isEmpty())
        {
            createOverviewFromData();
        }

        return overviewView;
    }

    /**
     * Event bus method called when the data is loaded.
     * It triggers the creation of all necessary views to append them to the main OverviewView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent)
    {
        // Every data load rebuilds the whole overview, replacing all child views and delegates.
        createOverviewFromData();
    }

    /**
     * Called when the fragment is no longer in use.
     * Used to unregister from the event bus call backs.
     */
    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Method to retrieve the data for the interstitial and display the interstitial
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent displayInterstitialEvent)
    {
        // The activity's fragment manager is needed below, so nothing is shown while the fragment
        // is not attached.
        if (!isAdded())
        {
            return;
        }

        InterstitialFragment interstitialFragment = new InterstitialFragment();

        // The campaign name is read from the ad parameters map.
        interstitialFragment.createInterstitialFragment(displayInterstitialEvent.getFcAdObject(), displayInterstitialEvent.getFcadParameters().get("campaignName"));

        // Shown as a dialog through the activity's manager, under the tag interstitial_fragment.
        interstitialFragment.show(getActivity().getSupportFragmentManager(), "interstitial_fragment");
    }

    /**
     * Event bus method to retrieve the data from a download event to update the views correctly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent)
    {
        // A cover delegate gets the event only when its issue's contentId matches the event's.
        // TextUtils.equals treats two nulls as equal.
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
        {
            if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), xlCoverDelegate.getXlCoverRelatedIssue().contentId))
            {
                xlCoverDelegate.handleDownloadEvent(issueDownloadEvent);

            }
        }
        // Rubric preview delegates get every download event without filtering here.
        for (RubricPreviewDelegate rubricPreviewDelegate : rubricPreviewDelegateList)
        {
            rubricPreviewDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent)
    {
        // Finds the push banner by the string tag set on it in createOverviewFromData and removes
        // it once push has been activated.
        View view = overviewView.findViewWithTag(getString(R.string.activate_push_description));
        overviewView.removeChildView(view);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent)
    {
        // A price result can change the main button label, so every cover delegate refreshes it.
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
        {
            xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, including a return from another screen.
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    /**
     * Event bus method to propagate the rss loaded event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent)
    {
        for (RssFeedDelegate rssFeedDelegate : rssFeedDelegateList)
        {
            rssFeedDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }

    /**
     * Event bus method which receives an event when the user unlocks contents.
     * Proceeds to propagate the event to unlock covers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
    {
        // Unlocking changes lock state, so cover buttons, rubric preview covers and RSS feed items
        // all refresh.
        for (XlCoverDelegate xlCoverDelegate : xlCoverDelegateList)
        {
            xlCoverDelegate.configureButtons();
        }

        for (RubricPreviewDelegate rubricPreviewDelegate : rubricPreviewDelegateList)
        {
            rubricPreviewDelegate.refreshCovers();
        }

        for (RssFeedDelegate rssFeedDelegate : rssFeedDelegateList)
        {
            rssFeedDelegate.handleUnlockContentEvent();
        }

        // When the app parameter asks for it, the editor subscription screen is closed after
        // sign-in.
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN)
        {
            Utils.closeEditorSubscriptionScreen(getActivity());
        }
    }

    // Private methods
    /**
     * Create all views, add them to the overview view and fill them with the corresponding overview entry.
     * Called from onDataLoaded and onCreateView
     */
    private void createOverviewFromData()
    {
        // Header buttons follow app parameters. Search is shown only when the search engine URL is
        // not empty.
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);

        overviewView.setSearchButtonVisible(!Utils.isEmptyString(AppParameters.CONTENT_SEARCH_ENGINE_URL));

        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // The XL cover, rubric preview and rss feed lists are emptied before their views are
        // rebuilt below.
        if ( ! xlCoverDelegateList.isEmpty())
        {
            xlCoverDelegateList.clear();
        }

        if ( ! rubricPreviewDelegateList.isEmpty())
        {
            rubricPreviewDelegateList.clear();
        }

        if ( ! rssFeedDelegateList.isEmpty())
        {
            rssFeedDelegateList.clear();
        }

        // Clears the previous overview so a rebuild does not stack new views on top of old ones.
        overviewView.clearOverview();

        // With more than one entry, a space goes before the first view and another after each
        // entry. For three entries that gives space, view, space, view, space, view, space.
        if (genericMagDataHolder.getOverviewEntries().size() > 1)
        {
            overviewView.addSpaceBetweenViews();
        }

        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries())
        {
            // Each case casts to the entry class of that type, so entryType and the object's class
            // must match.
            switch (overviewEntry.entryType)
            {
                case A_LA_UNE:
                    // clearOverview runs again here, so anything already added, including the
                    // leading space and views of earlier entries, is cleared before the ALaUne
                    // view is built. Delegates of earlier entries stay in their lists.
                    overviewView.clearOverview();
                    configureALaUneView((ALaUneEntry) overviewEntry);
                    break;
                case RUBRIC_SHORTCUT:
                    configureRubricShortcutsView((RubricShortcutEntry) overviewEntry);
                    break;
                case HIGHLIGHT:
                    configureHighlightView((HighlightEntry) overviewEntry);
                    break;
                case RUBRIC_PREVIEW:
                    configureRubricPreviewView((RubricPreviewEntry) overviewEntry);
                    break;
                case ASSOCIATED_APPLICATIONS:
                    configureAssociatedApplicationsView((AssociatedApplicationsEntry) overviewEntry);
                    break;
                case SAS_BANNER:
                    configureSASBannerView((SASBannerEntry) overviewEntry);
                    break;
                case RSS_FEED:
                    configureRSSFeedView((RssFeedEntry) overviewEntry);
                    break;
                case INFO:
                    configureInfoView((InfoEntry) overviewEntry);
                    break;
                case WEB_LINKS:
                    configureWebLinksView((WebLinksEntry) overviewEntry);
                    break;
                // Unknown types add no view, but the spacing below still applies to them.
                default:
                    break;
            }

            // The same count check as above, so a single entry gets no spacing at all.
            if (genericMagDataHolder.getOverviewEntries().size() > 1)
            {
                overviewView.addSpaceBetweenViews();
            }
        }

        // When push is disabled, a banner inviting the user to turn it on is appended after all
        // entries.
        if (AppParameters.PUSH_DISABLED)
        {
            // An overview with no child views gets no banner.
            if (overviewView.getChildViewCount() == 0)
            {
                return;
            }

            BannerWidget.BannerWidgetAdapter bannerWidgetAdapter = new BannerWidget.BannerWidgetAdapter();
            bannerWidgetAdapter.text = getString(R.string.activate_push_description);
            bannerWidgetAdapter.buttonTitle = getString(R.string.activate_push);
            BannerWidget activatePushBanner = new BannerWidget(getContext());
            activatePushBanner.fillViewWithData(bannerWidgetAdapter);
            // This plain tag is the one onPushActivationEventReceived searches for to remove the
            // banner.
            activatePushBanner.setTag(getString(R.string.activate_push_description));
            overviewView.addChildView(activatePushBanner);
            overviewView.addSpaceBetweenViews();

            activatePushBanner.setBannerWidgetCallback(activatePushBannerCallback);
        }
    }

    /**
     * Configures the ALaUne views from an ALaUneEntry object.
     */
    private void configureALaUneView(ALaUneEntry aLaUneEntry)
    {
        ALaUneView aLaUneView = new ALaUneView(getContext());
        // The identifier is stored under the resource key view_tag_key. View.setTag(int, Object)
        // needs an id from resources as its key.
        aLaUneView.setTag(R.string.view_tag_key, aLaUneEntry.identifier);
        overviewView.addChildView(aLaUneView);

        // Issue and rubric are both looked up by the entry's contentId.
        Issue issue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(aLaUneEntry.contentId);

        ALaUneView.ALaUneViewAdapter aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        aLaUneViewAdapter.rubricName = issueRubric.getRubricName();
        aLaUneViewAdapter.coverUrl = issue.coverHDURL;
        // The low resolution cover is used as the placeholder while the HD cover loads, and the HD
        // spare URL is passed as well.
        aLaUneViewAdapter.placeHolderUrl = issue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = issue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = issue.coverTimestamp;
        aLaUneViewAdapter.rotatedText = getRotatedTextForIssue(issue, issueRubric);

        // Free issues and issues offered by their rubric show no supplement count. A paid issue
        // with 3 supplements that is not offered gets 3.
        if (issue.isFree || issueRubric.getOfferedContentIdsList().contains(issue.contentId))
        {
            aLaUneViewAdapter.supplementCount = 0;
        }
        else
        {
            aLaUneViewAdapter.supplementCount = issue.getSupplementsList().size();
        }
        aLaUneViewAdapter.coverName = issue.issueName;

        // The delegate drives the cover image, cover layer and both buttons of this view. It is
        // kept so later download, price and unlock events can update it.
        XlCoverDelegate coverDelegate = new XlCoverDelegate(aLaUneView.getCoverImageView(), aLaUneView.getCoverLayerView(), aLaUneView.getPreviewButtonTextView(), aLaUneView.getMainActionButtonTextView());
        coverDelegate.configureViewWithData(issue);
        xlCoverDelegateList.add(coverDelegate);

        aLaUneView.fillViewWithData(aLaUneViewAdapter);

        aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
    }

    private void configureHighlightView(HighlightEntry highlightEntry)
    {
        BannerWidget.BannerWidgetAdapter adapter = new BannerWidget.BannerWidgetAdapter();
        adapter.text = highlightEntry.title;
        adapter.buttonTitle = highlightEntry.buttonTitle;
        adapter.iconURL = highlightEntry.iconUrl;
        adapter.textColor = highlightEntry.titleColor;
        adapter.backgroundColor = highlightEntry.backgroundColor;
        adapter.backgroundURL = highlightEntry.backgroundURL;

        BannerWidget highlightWidget = new BannerWidget(getContext());

        highlightWidget.setTag(R.string.view_tag_key, highlightEntry.identifier);
        highlightWidget.fillViewWithData(adapter);
        overviewView.addChildView(highlightWidget);

        highlightWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    /**
     * Configure the info view from the entry.
     * Set the content of the views and add the view to the general view hierarchy.
     */
    private void configureInfoView(InfoEntry infoEntry)
    {
        InfoView.InfoViewAdapter infoViewAdapter = new InfoView.InfoViewAdapter();
        infoViewAdapter.description = infoEntry.description;
        infoViewAdapter.buttonTitle = infoEntry.buttonTitle;
        infoViewAdapter.backgroundURL = infoEntry.backgroundURL;

        InfoView infoView = new InfoView(getContext());
        infoView.fillViewWithData(infoViewAdapter);

        infoView.setTag(R.string.view_tag_key, infoEntry.identifier);
        overviewView.addChildView(infoView);
        // When this info view is the only entry, the overview content is centered.
        if (genericMagDataHolder.getOverviewEntries().size() == 1)
        {
            overviewView.centerContent();
        }
        infoView.setInfoViewCallback(infoViewCallback);
    }

    /**
     * Configures the Rss Feed View from the corresponding entry.
     * Used to create the RssFeedView object and its associated delegate and add them to the view hierarchy.
     * The rssFeedDelegateList will be used to propagate rss loaded calls to all the rss views.
     */
    private void configureRSSFeedView(RssFeedEntry rssFeedEntry)
    {
        RssFeedView rssFeedView = new RssFeedView(getContext());
        overviewView.addChildView(rssFeedView);
        // The delegate takes the view in its constructor and again in configureRSSFeedView. It is
        // kept so RSS loaded and unlock events reach it.
        RssFeedDelegate rssFeedDelegate = new RssFeedDelegate(rssFeedView);
        rssFeedDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
        rssFeedDelegateList.add(rssFeedDelegate);
    }

    /**
     * Configures the Rubric preview view from a preview entry.
     * Only the first rubric preview created is flagged as the first one.
     */
    private void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry)
    {
        HorizontalCoverListWidget horizontalCoverListWidget = new HorizontalCoverListWidget(getActivity());
        overviewView.addChildView(horizontalCoverListWidget);

        RubricPreviewDelegate delegate = new RubricPreviewDelegate(getContext());
        // The flag is true only for the first preview configured in this fragment instance. It is
        // cleared right after the first call.
        delegate.configureRubricPreviewView(rubricPreviewEntry, horizontalCoverListWidget, isFirstRubricPreview);
        rubricPreviewDelegateList.add(delegate);
        isFirstRubricPreview = false;
    }

    /**
     * Configures a rubric shortcuts view from a shortcut entry.
     * Adds a link for each shortcut of the entry.
     */
    private void configureRubricShortcutsView(RubricShortcutEntry rubricShortcutEntry)
    {
        RubricShortcutsView shortcutsView = new RubricShortcutsView(getContext());

        // Each map entry becomes one link, added in the map's iteration order. The key and value
        // go to addLink as they are.
        for (Map.Entry<String, String> entry : rubricShortcutEntry.getAllShortcuts().entrySet())
        {
            shortcutsView.addLink(entry.getKey(), entry.getValue());
        }

        overviewView.addChildView(shortcutsView);
        shortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    /**
     * Configure the SAS Banner view from the entry.
     */
    private void configureSASBannerView(SASBannerEntry sasBannerEntry)
    {
        SASBannerLayout sasBannerLayout = new SASBannerLayout(getContext());
        // The site id comes from app parameters, while page and format ids come from the entry.
        // This view gets no tag and no callback.
        sasBannerLayout.fillViewWithData(AppParameters.SAS_SITE_ID, sasBannerEntry.pageId, sasBannerEntry.formatId);
        overviewView.addChildView(sasBannerLayout);
    }

    /**
     * Configure the associated applications view from the entry.
     * Set the content of the views and add the view to the general view hierarchy.
     */
    private void configureAssociatedApplicationsView(AssociatedApplicationsEntry associatedApplicationsEntry)
    {
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        associatedApplicationsViewAdapter.title = associatedApplicationsEntry.title;

        // The plus button is enabled only when the store URL constant is not empty, which is the
        // same URL the plus callback opens.
        associatedApplicationsViewAdapter.isMoreButtonEnabled = ( ! Utils.isEmptyString(AppParameters.MOZZO_STORE_URL));

        associatedApplicationsViewAdapter.description = associatedApplicationsEntry.description;

        // Adapters are added in list order, which keeps the view's item indexes lined up with
        // getAssociatedApplicationList.
        for (AssociatedApplication associatedApplication : associatedApplicationsEntry.getAssociatedApplicationList())
        {
            AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
            associatedApplicationsItemViewAdapter.title = associatedApplication.label;
            associatedApplicationsItemViewAdapter.description = associatedApplication.description;
            associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;
            associatedApplicationsViewAdapter.addAssociatedApplicationsItemViewAdapter(associatedApplicationsItemViewAdapter);
        }

        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(getContext());
        associatedApplicationsView.fillViewWithData(associatedApplicationsViewAdapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, associatedApplicationsEntry.identifier);
        overviewView.addChildView(associatedApplicationsView);

        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }

    private void configureWebLinksView(WebLinksEntry webLinksEntry)
    {
        WebLinksView.WebLinksViewAdapter webLinksViewAdapter = new WebLinksView.WebLinksViewAdapter();
        webLinksViewAdapter.title = webLinksEntry.title;
        webLinksViewAdapter.description = webLinksEntry.description;

        // Only icon and label go to the view. The action stays on the entry and is looked up by
        // index when clicked.
        for (WebLink webLink : webLinksEntry.getWebLinkList())
        {
            webLinksViewAdapter.addWebLink(webLink.iconURL, webLink.label);
        }

        WebLinksView webLinksView = new WebLinksView(getContext());
        webLinksView.fillViewWithData(webLinksViewAdapter);
        webLinksView.setTag(R.string.view_tag_key, webLinksEntry.identifier);
        overviewView.addChildView(webLinksView);

        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }

    /**
     * Retrieve the string that must be displayed at the center of the cover for the issue.
     * If the application is free, an empty string is returned.
     * If the issue is free, Free will be returned;
     * otherwise, if the issue is offered, Offert will be returned.
     * Otherwise, the Supplements string will be returned with the proper number of supplements.
     */
    private String getRotatedTextForIssue(Issue issue, IssueRubric rubric)
    {
        // In a free application no text is shown, whatever the issue state.
        if (AppParameters.IS_APPLICATION_FREE)
        {
            return "";
        }

        if (issue.isFree)
        {
            return getString(R.string.free);
        }
        else if (rubric.getOfferedContentIdsList().contains(issue.contentId))
        {
            return getString(R.string.offered);
        }
        else if (issue.getSupplementsList().size() > 0)
        {
            // The supplement count only chooses the plural form of supplements_cap and is not
            // passed as a format argument. With 1 supplement and 2 supplements, different plural
            // strings may be chosen.
            return getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size());
        }
        else
        {
            return "";
        }
    }
}
