/*
 * Binds one RSS feed to an RssFeedView. configureRSSFeedView sets the title, tags the view with
 * the feed URL, installs the click callback and schedules the load through RssFeedHelper. Load
 * events whose tag matches that URL rebuild the row adapters from the helper's article list. A
 * click opens the article through RssArticleHandler when RssFeedItemHelper allows access and
 * otherwise shows a locked-content dialog. An unlock event refreshes the rows and reprocesses the
 * article being shown.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class RssFeedModuleDelegate extends ContextWrapper {

    private RssFeedView rssFeedView;
    private RssFeedHelper rssFeedHelper;
    private RssFeedItemHelper rssFeedItemHelper;
    private RssArticleHandler rssArticleHandler;
    private RssFeedEntry rssFeedEntry;

    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        super(rssFeedView.getContext());
        this.rssFeedView = rssFeedView;
        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext(), rssFeedHelper);
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    /**
     * A click index refers to a position in the helper's article list, which is the same order
     * refreshRssArticlesAdapters uses to build the rows.
     */
    private RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            RssFeedItem rssFeedItem = (RssFeedItem) rssFeedHelper.getRssArticleList().get(index);
            if (rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem)) {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem);
            }
        }

        // Ignores the passed title and uses the stored entry's title. The base context must be a
        // MainActivity for the cast to succeed.
        @Override
        public void onPlusButtonClicked(String title) {
            ((MainActivity) getBaseContext()).showRssFragmentForName(rssFeedEntry.title);
        }
    };

    public void configureRSSFeedView(final RssFeedView rssFeedView, final RssFeedEntry rssFeedEntry) {
        this.rssFeedView = rssFeedView;
        rssFeedView.setTitle(rssFeedEntry.title);
        this.rssFeedView.setTag(rssFeedEntry.feedURL);
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);
        this.rssFeedEntry = rssFeedEntry;
        // The data holder must know a feed for this URL, because its protection algorithm type is
        // read from it directly.
        RssFeed rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(rssFeedEntry.feedURL);
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
        // A zero delay still posts the load to the view's message queue, so it runs after this
        // method returns rather than inside it.
        this.rssFeedView.postDelayed(new Runnable() {
            @Override
            public void run() {
                rssFeedHelper.loadRssFeed(rssFeedEntry.feedURL);
            }
        }, 0);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Several feed views can receive the same load events; only the view tagged with the
        // event's URL refreshes. The view must have been configured first so that its tag is set.
        if (TextUtils.equals(rssFeedView.getTag().toString(), rssFeedLoadedEvent.getTag())) {
            refreshRssArticlesAdapters();
        }
    }

    public void handleUnlockContentEvent() {
        refreshRssArticlesAdapters();
        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    public void refreshRssArticlesAdapters() {
        // Iterates over a copy, so changes to the helper's list during the loop do not affect this
        // pass.
        List<RssFeedItem> rssFeedItems = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> rssFeedItemViewAdapters = new ArrayList<>();
        for (RssFeedItem rssFeedItem : rssFeedItems) {
            rssFeedItemViewAdapters.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }
        // An empty article list leaves the view's previous rows in place instead of clearing them.
        if (!rssFeedItemViewAdapters.isEmpty()) {
            rssFeedView.setFeedItemViewAdapterList(rssFeedItemViewAdapters);
        }
    }
}
