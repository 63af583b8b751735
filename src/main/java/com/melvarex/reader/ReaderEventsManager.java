/*
 * Sends reader analytics tags through AnalyticsManager for enrichments shown, bookmarks added,
 * pages viewed with their viewing time, reading options and search keywords, each carrying the
 * content id and publisher code where included. The constructor registers the instance with the
 * default EventBus and makes it the static current manager; destroyEventsManager unregisters it.
 * Page timing works in pairs: startCountingTimeForPages records a start time per displayed page,
 * and tagMovedOffPages later reports the time elapsed for each.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.viewer.events.EnrichmentTagEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderEventsManager {

    private static ReaderEventsManager readerEventsManager;

    private String contentId;
    private String idForPublisher;
    private List<Integer> pagesNumbers;
    private List<PageTagData> pageTagDataArray;
    private AnalyticsManager analyticsManager;

    ReaderEventsManager(String contentId, String idForPublisher) {
        this.idForPublisher = idForPublisher;
        this.contentId = contentId;
        pagesNumbers = new ArrayList<>();
        pageTagDataArray = new ArrayList<>();
        analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
        EventBus.getDefault().register(this);
        readerEventsManager = this;
    }

    /**
     * The manager of the latest reader session.
     */
    static ReaderEventsManager getReaderEventsManager() {
        return readerEventsManager;
    }

    void destroyEventsManager() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread by EventBus for every EnrichmentTagEvent while this instance is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrichmentTagEventReceived(EnrichmentTagEvent enrichmentTagEvent) {
        AnalyticTag analyticTag = AnalyticTag.newInstance("enrichissement_affiché");
        analyticTag.addParameter("code", idForPublisher);
        analyticTag.addParameter("contentId", contentId);
        analyticTag.addParameter("nom", enrichmentTagEvent.getEnrichmentName());
        analyticTag.addParameter("type", enrichmentTagEvent.getEnrichmentType());
        analyticsManager.sendTag(analyticTag);
    }

    void startCountingTimeForPages(List<Integer> pagesNumbers) {
        // An empty list leaves the previously tracked pages and their start times in place.
        if (pagesNumbers.isEmpty()) return;
        this.pagesNumbers.clear();
        pageTagDataArray.clear();
        this.pagesNumbers.addAll(pagesNumbers);
        for (Integer pageNumber : pagesNumbers) {
            PageTagData pageTagData = new PageTagData();
            pageTagData.pageNumber = pageNumber;
            // elapsedRealtime is a monotonic clock, so the durations are not affected by changes
            // to the wall-clock time.
            pageTagData.timestamp = SystemClock.elapsedRealtime();
            // Duplicates are detected through PageTagData.equals, which compares only page
            // numbers, so a page listed twice is timed once.
            if (!pageTagDataArray.contains(pageTagData))
                pageTagDataArray.add(pageTagData);
        }
    }

    void tagBookmarkCreated(int pageNumber) {
        AnalyticTag analyticTag = AnalyticTag.newInstance("favori_ajouté");
        analyticTag.addParameter("code", idForPublisher);
        analyticTag.addParameter("contentId", contentId);
        analyticTag.addParameter("page", String.valueOf(pageNumber));
        analyticsManager.sendTag(analyticTag);
    }

    /**
     * The tracked pages are not cleared here; the next startCountingTimeForPages replaces them.
     */
    void tagMovedOffPages() {
        for (PageTagData pageTagData : pageTagDataArray) {
            // Entries still holding the default -1 are skipped.
            if (pageTagData.pageNumber >= 0) {
                long elapsedTimeInMilliseconds = SystemClock.elapsedRealtime() - pageTagData.timestamp;
                AnalyticTag analyticTag = AnalyticTag.newInstance("page_affichée");
                analyticTag.addParameter("code", idForPublisher);
                analyticTag.addParameter("contentId", contentId);
                // The page is reported one-based and the duration in whole seconds, truncated:
                // 2,500 ms elapsed is sent as 2.
                analyticTag.addParameter("page", String.valueOf(pageTagData.pageNumber + 1));
                analyticTag.addParameter("durée_en_secondes", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(elapsedTimeInMilliseconds)));
                analyticsManager.sendTag(analyticTag);
            }
        }
    }

    void tagReaderOptions(boolean isSimplePageModeEnabled, boolean isNightModeEnabled) {
        AnalyticTag analyticTag = AnalyticTag.newInstance("options_de_lecture");
        analyticTag.addParameter("mode_simple_page", String.valueOf(isSimplePageModeEnabled));
        analyticTag.addParameter("mode_nuit", String.valueOf(isNightModeEnabled));
        analyticsManager.sendTag(analyticTag);
    }

    void tagSearchKeyword(String keyword) {
        AnalyticTag analyticTag = AnalyticTag.newInstance("recherche_activée");
        analyticTag.addParameter("code", idForPublisher);
        analyticTag.addParameter("contentId", contentId);
        analyticTag.addParameter("mot_clé", keyword);
        analyticsManager.sendTag(analyticTag);
    }

    /**
     * Start time of one displayed page; equality ignores the timestamp.
     */
    private class PageTagData {
        private long timestamp;
        private int pageNumber = -1;

        @Override
        public boolean equals(Object obj) {
            return (getClass() == obj.getClass() &&
                    ((PageTagData) obj).pageNumber == pageNumber);
        }
    }
}
