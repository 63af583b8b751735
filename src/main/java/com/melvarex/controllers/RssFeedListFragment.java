/*
 * Lists every article of one named RSS feed group, whose title comes in the arguments, and reacts
 * to feed events from the EventBus. onCreate registers for events and reads the title.
 * onCreateView looks up the group's URLs in the shared data holder and creates the helper.
 * onActivityCreated starts loading all the URLs and shows the refresh indicator. onRssFeedLoaded
 * stops the indicator for any URL of this group and rebuilds the adapters when data changed. An
 * unlock event also rebuilds them and reopens the displayed article. Taps go through
 * RssArticleHandler, using rssArticleList, which mirrors what was last shown.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.RssArticle;
import com.melvarex.model.RssFeed;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssFeedArticleView;
import com.melvarex.views.rss.RssFeedView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedListFragment extends Fragment {

    private RssFeedView rssFeedView;
    private RssFeedHelper rssFeedHelper;
    private RssArticleHandler rssArticleHandler;
    private List<String> feedURList;
    /**
     * Snapshot of the helper's articles taken at the last refreshAdapters; click indices refer to
     * this list.
     */
    private List<RssArticle> rssArticleList;
    private String feedTitle;

    /**
     * title must equal the title of an RssFeed in GenericMagDataHolder, because onCreateView looks
     * the group up by it.
     */
    public static RssFeedListFragment newInstance(String title) {

        RssFeedListFragment rssFeedListFragment = new RssFeedListFragment();

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        rssFeedListFragment.setArguments(arguments);

        return rssFeedListFragment;
    }

    private RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            rssArticleHandler.processSelectedRssArticle(rssArticleList.get(index));
        }

        @Override
        public void onListRefreshed() {
            // Pull-to-refresh reloads the feeds; the refreshing indicator is turned off again in
            // onRssFeedLoaded.
            rssFeedHelper.refreshRssFeeds();
        }
    };

    /**
     * rssArticleList is emptied and refilled first, so its order matches the adapters built below
     * and click indices line up.
     */
    private void refreshAdapters() {

        if (!rssArticleList.isEmpty()) {
            rssArticleList.clear();
        }

        rssArticleList.addAll(rssFeedHelper.getRssArticleList());

        List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdapterList = new ArrayList<>();

        for (RssArticle rssArticle : rssArticleList) {
            RssFeedArticleView.RssFeedArticleViewAdapter rssFeedArticleViewAdapter = new RssFeedArticleView.RssFeedArticleViewAdapter();
            rssFeedArticleViewAdapter.title = rssArticle.title;
            rssFeedArticleViewAdapter.description = rssArticle.description;
            rssFeedArticleViewAdapter.imageUrl = rssArticle.imageLink;

            boolean isArticleLocked = !Utils.isEmptyString(rssArticle.articlePaidLink) && !SecureDataHandler.getSecureDataHandler().isArticleOwned(rssArticle.getArticleId());
            rssFeedArticleViewAdapter.isLockerVisible = isArticleLocked;

            rssFeedArticleViewAdapter.time = rssFeedHelper.getElapsedTimeFormatted(rssArticle.publishedOn);

            rssFeedArticleViewAdapterList.add(rssFeedArticleViewAdapter);
        }

        rssFeedView.updateAdaptersWithData(rssFeedArticleViewAdapterList);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rssFeedHelper.loadRssFeeds(feedURList);
        rssFeedView.setListRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the whole life
        // of the fragment.
        EventBus.getDefault().register(RssFeedListFragment.this);
        feedURList = new ArrayList<>();
        rssArticleList = new ArrayList<>();
        feedTitle = getArguments().getString("title");
        rssArticleHandler = new RssArticleHandler(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_feed_list_layout, container, false);
        rssFeedView = (RssFeedView) view.findViewById(R.id.rss_feed_view);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        // onCreateView can run again on the same instance when the view is recreated; clearing
        // first keeps URLs from being added twice.
        if (!feedURList.isEmpty()) {
            feedURList.clear();
        }

        RssFeed rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByTitle(feedTitle);
        feedURList.addAll(rssFeed.getFeedUrls());
        rssFeedHelper = new RssFeedHelper(getActivity());

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(RssFeedListFragment.this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Loaded events come for every feed; only those tagged with one of this group's URLs are
        // handled.
        if (!feedURList.contains(rssFeedLoadedEvent.getTag()))
            return;

        rssFeedView.setListRefreshing(false);

        // The indicator stops even when nothing changed; the list is rebuilt only when the event
        // reports updated data.
        if (!rssFeedLoadedEvent.areDataUpdated())
            return;

        refreshAdapters();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // After an unlock, lock icons are recomputed, and an article on screen is processed again
        // so it can switch to the paid version.
        refreshAdapters();

        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssArticle());
        }
    }

}
