/*
 * Drives one RssFeedView: it loads a feed, turns the feed's articles into item adapters, and opens
 * a tapped article through RssArticleHandler. configureRSSFeedView sets the title, tags the view
 * with the feed URL and starts loading. handleRssFeedLoadedEvent compares an event's tag with that
 * URL before refreshing. The plus button asks the hosting MainActivity to show the RSS fragment.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.RssArticle;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.overview.RssFeedView;

import java.util.ArrayList;
import java.util.List;

public class RssFeedDelegate extends ContextWrapper {

    private RssFeedHelper rssFeedHelper;
    private RssArticleHandler rssArticleHandler;
    private RssFeedView rssFeedView;

    private RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            // The index refers to the helper's current article list, which
            // refreshRssArticlesAdapters also builds its items from.
            RssArticle rssArticle = (RssArticle) rssFeedHelper.getRssArticleList().get(index);
            rssArticleHandler.processSelectedRssArticle(rssArticle);
        }

        @Override
        public void onPlusButtonClicked(String tag) {
            ((MainActivity) getBaseContext()).showRssFragment();
        }
    };

    /**
     * The view's context becomes the base context shared by the helper and the article handler;
     * the plus-button cast requires it to be a MainActivity.
     */
    public RssFeedDelegate(RssFeedView rssFeedView) {
        super(rssFeedView.getContext());
        this.rssFeedView = rssFeedView;
        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeed) {
        this.rssFeedView = rssFeedView;
        this.rssFeedView.setTitle(rssFeed.title);
        this.rssFeedView.setTag(rssFeed.feedURL);
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);
        rssFeedHelper.loadRssFeed(rssFeed.feedURL);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // The view's tag must already be set by configureRSSFeedView; events tagged with another
        // feed URL are ignored.
        if (TextUtils.equals(rssFeedView.getTag().toString(), rssFeedLoadedEvent.getTag())) {
            refreshRssArticlesAdapters();
        }
    }

    /**
     * After an unlock, lock icons are recomputed, and an article already on screen is processed
     * again so getArticleLink can now pick the paid link.
     */
    public void handleUnlockContentEvent() {
        refreshRssArticlesAdapters();
        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssArticle());
        }
    }

    public void refreshRssArticlesAdapters() {

        // Works on a copy of the helper's list, so later changes to that list do not affect this
        // loop.
        List<RssArticle> rssArticleList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemView.RssFeedItemViewAdapter> rssItemViewAdapterList = new ArrayList<>();

        for (RssArticle rssArticle : rssArticleList) {
            RssFeedItemView.RssFeedItemViewAdapter rssItemViewAdapter = new RssFeedItemView.RssFeedItemViewAdapter();
            rssItemViewAdapter.title = rssArticle.title;
            rssItemViewAdapter.imageUrl = rssArticle.imageLink;

            // An article is locked only when it has a paid link and is not owned; articles without
            // a paid link never show the lock.
            boolean isArticleLocked = !Utils.isEmptyString(rssArticle.articlePaidLink) && !SecureDataHandler.getSecureDataHandler().isArticleOwned(rssArticle.getArticleId());
            rssItemViewAdapter.isLockerVisible = isArticleLocked;

            rssItemViewAdapter.time = rssFeedHelper.getElapsedTimeFormatted(rssArticle.publishedOn);
            rssItemViewAdapterList.add(rssItemViewAdapter);
        }

        // An empty article list leaves the items shown before in place.
        if (!rssItemViewAdapterList.isEmpty()) {
            rssFeedView.setFeedItemViewAdapterList(rssItemViewAdapterList);
        }
    }
}
