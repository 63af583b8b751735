/*
 * Hosts the PDF reader as a fragment. onCreate takes the document core from the shared
 * ReaderDataHolder, and onCreateView builds a DocumentReaderView backed by a PDFViewerPageAdapter.
 * Public methods let callers jump to pages, switch night, joystick and single-page landscape
 * modes, search text and place enrichment over the visible pages. Document page indexes are turned
 * into view indexes, which pair pages when two are shown at once. Text search runs on a background
 * AsyncTask that wraps around the document and reports back on the UI thread through weak
 * references.
 */
package com.melvarex.viewer.controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfo;
import com.melvarex.viewer.core.LinkInfoExternal;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageAdapter;
import com.melvarex.viewer.core.PageView;
import com.melvarex.viewer.core.ReaderView;
import com.melvarex.viewer.core.SearchResult;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderViewController extends Fragment {

    /**
     * Bundle key for the document page index, not the view index, so onActivityCreated can convert
     * it for whatever page pairing the recreated layout uses.
     */
    private static final String CURRENT_PAGE_INDEX = "PAGE_INDEX";

    /**
     * Most recently created instance, set in onCreate and cleared in onDestroy only if no newer
     * instance has replaced it.
     */
    private static ReaderViewController readerFragment;
    private PDFCore core;
    private DocumentReaderView mDocView;
    private PDFViewerPageAdapter PDFViewerPageAdapter;
    private SearchTask searchTask;
    private ReaderDataHolder readerDataHolder;

    private EnrichmentLayoutController leftEnrichmentLayoutController;
    private EnrichmentLayoutController rightEnrichmentLayoutController;

    private boolean isJoystickActivated;
    /**
     * When set in landscape, forces one page per view even if the landscape mode allows two;
     * setCoreNumberOfDisplayedPages reads it.
     */
    private boolean isSinglePageInLandscapeActivated;

    private PageView.PageViewCallback pageViewCallback = new PageView.PageViewCallback() {
        @Override
        public void onLinkClicked(LinkInfo linkInfo) {
            if (linkInfo instanceof LinkInfoExternal) {
                String link = ((LinkInfoExternal) linkInfo).url;
                if (link.startsWith("www.")) {
                    link = "http://" + link;
                }
                ReaderUtils.openWebPageInBrowser(getContext(), link);
            } else if (linkInfo instanceof LinkInfoInternal) {
                // The link names a document page; goToPage counts pages in reading order, which is
                // mirrored when reading right to left.
                int pageNumber = ((LinkInfoInternal) linkInfo).pageNumber;
                if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                    pageNumber = readerDataHolder.getDocumentPagesCount() - pageNumber - 1;
                }
                goToPage(pageNumber);
            }
        }
    };

    /**
     * Searches one page at a time from startIndex, stepping by increment (+1 or -1) and wrapping,
     * until a page has hits, every page has been tried, or cancelSearch is called.
     */
    private static class SearchTask extends AsyncTask<Void, Void, SearchResult> {

        private PDFCore core;
        private String keyword;
        private int startIndex;
        private int increment;

        /**
         * Written on the UI thread by cancelSearch and read by the background loop, hence
         * volatile; the loop only sees it between pages.
         */
        private volatile boolean isSearchCancelled;
        /**
         * Set when reading right to left: view indexes are then mirrored core page indexes, as in
         * PDFViewerPageAdapter.
         */
        private boolean mirrored;

        /**
         * Weak references keep the task from holding the view or callback reachable; they start
         * out holding null so get() can be checked without a null reference.
         */
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private SearchTask(PDFCore core, String keyword, int startIndex, int increment) {
            this.core = core;
            this.keyword = keyword;
            this.startIndex = startIndex;
            this.increment = increment;
            isSearchCancelled = false;
            docViewWeakReference = new WeakReference<>(null) ;
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setDocView(DocumentReaderView doc) {
            this.docViewWeakReference = new WeakReference<>(doc);
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            this.searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if (core == null) {
                return null;
            }
            // -1 is never a stop index, so the first pass always searches startIndex.
            int index = -1;
            // stop is the page just before startIndex in the search direction, which makes it the
            // last page the loop visits.
            int stop = startIndex - increment;

            // A search starting at page 0 forward, or at the last page backward, gives a stop past
            // the document's end; it is wrapped to the other end so the wrap-around still ends there.
            stop = (stop + core.getPageCount()) % core.getPageCount();
            int position = startIndex;
            // The first step adds a whole page count, so position stays non-negative when
            // increment is -1 and the modulo never yields a negative index.
            int step = core.getPageCount();

            // Walks the pages in the search direction, wrapping around the document
            while (true) {
                position += step;
                // Checked before the next index is computed, so the stop page was already searched
                // on the previous pass. Example: 5 pages, startIndex 3, increment 1 give stop 2
                // and visit 3, 4, 0, 1, 2 before returning null.
                if (index == stop || isSearchCancelled) {
                    return null;
                }
                index = position % core.getPageCount();
                // When mirrored, the loop index is turned into the core page index before
                // searching, and the result carries that core index.
                int searchedIndex = mirrored ? core.getPageCount() - index - 1 : index;
                RectF searchBoxes[] = core.searchTextInPage(searchedIndex, keyword);
                if (searchBoxes != null && searchBoxes.length > 0) {
                    return new SearchResult(searchedIndex, searchBoxes);
                }
                step = increment;
            }
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            // A null result means either nothing was found or the search was cancelled; only the
            // first case is reported.
            if (result == null) {
                if (!isSearchCancelled && searchTaskCallbackWeakReference.get() != null) {
                    searchTaskCallbackWeakReference.get().onTextNotFound();
                }
                return;
            }

            // A cancelled task shows nothing; searchKeywordInDirection cancels the old task before
            // starting a new one.
            if (isSearchCancelled || docViewWeakReference.get() == null) {
                return;
            }

            // Maps the core page index back to a view index with the same mirroring used in
            // doInBackground; the callback receives this view index.
            int viewIndex = mirrored ? core.getPageCount() - result.getPageNumber() - 1 : result.getPageNumber();
            docViewWeakReference.get().displaySearchResults(result);
            docViewWeakReference.get().setDisplayedViewIndex(viewIndex);

            if (searchTaskCallbackWeakReference.get() != null) {
                searchTaskCallbackWeakReference.get().onTextFoundAtIndex(viewIndex);
            }
        }
    }

    /**
     * Returns null before the first onCreate and after that instance's onDestroy.
     */
    public static ReaderViewController getReaderViewControllerInstance() {
        return readerFragment;
    }

    /**
     * Two pages per view only when not in portrait, the landscape mode is not SINGLE_PAGE_ONLY,
     * and single-page mode is off. It is called before the adapter is built or invalidated, so the
     * views follow this count.
     */
    private void setCoreNumberOfDisplayedPages() {

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT &&
                readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY && !isSinglePageInLandscapeActivated) {
            core.setDisplayPagesCount(2);
        } else {
            core.setDisplayPagesCount(1);
        }
    }

    /**
     * Only a task in RUNNING state is flagged; the loop stops at its next page and onPostExecute
     * drops the outcome.
     */
    public void cancelSearchIfRunning() {
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancelSearch();
        }
    }

    public void clearEnrichmentInCurrentPage() {
        if (rightEnrichmentLayoutController != null) {
            rightEnrichmentLayoutController.clearAllEnrichment();
        }
        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.clearAllEnrichment();
        }
    }

    public void clearSearchResult() {
        mDocView.displaySearchResults(null);
    }

    /**
     * In two-page mode, turns a document page index into a view index; otherwise the index is
     * returned unchanged. Normally page 0 stands alone and later pages pair up: 1 and 2 give 1,
     * while 3 and 4 give 2. With an odd page count read right to left, pairs start at page 0: 0
     * and 1 give 0, while 2 and 3 give 1.
     */
    public int convertRealIndexToDocIndex(int index) {
        if (core != null && core.getDisplayedPagesCount() == 2) {
            if (readerDataHolder.getDocumentPagesCount() % 2 == 1 && readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                index /= 2;
            } else {
                if (index > 1) {
                    index = (index / 2) + (index % 2);
                }
            }
        }
        return index;
    }

    /**
     * Each child of the reader view is cast to ReaderPageLayout and its page bitmaps are released.
     */
    public void destroyReaderLayout() {

        if (mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((ReaderPageLayout) view).getPageView().releaseBitmaps();
                }
            });
        }
    }

    public void fillSelectedPageWithEnrichment(List<Integer> enrichmentPagesList) {
        if (enrichmentPagesList.isEmpty()) {
            return;
        }

        // Placement runs 200 ms later on the view's message queue and does nothing if no view is
        // selected by then.
        mDocView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderPageLayout readerPageLayout = (ReaderPageLayout) mDocView.getSelectedView();
                if (readerPageLayout != null) {
                    // Each call replaces the previous controller, so later clearing or pausing
                    // acts only on the latest layout.
                    leftEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getLeftEnrichmentLayout());
                    if (enrichmentPagesList.size() == 1) {
                        leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(enrichmentPagesList.get(0));
                        readerPageLayout.hideRightEnrichmentLayout();
                    } else {
                        readerPageLayout.showRightEnrichmentLayout();
                        rightEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getRightEnrichmentLayout());
                        int index1 = enrichmentPagesList.get(0);
                        int index2 = enrichmentPagesList.get(1);
                        // When reading right to left, the second entry goes to the left layout and
                        // the first to the right one.
                        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                            index1 = enrichmentPagesList.get(1);
                            index2 = enrichmentPagesList.get(0);
                        }
                        // A -1 entry leaves that side without enrichment.
                        if (index1 > -1) {
                            leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(index1);
                        }
                        if (index2 > -1) {
                            rightEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(index2);
                        }
                    }
                }
            }
        }, 200);
    }

    /**
     * Returns -1 when the displayed view maps to no page. In a pair whose first slot is -1, the
     * second page is returned; otherwise the first one is.
     */
    public int getCurrentPageIndex() {

        List<Integer> pageNumberList = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());

        if (pageNumberList.isEmpty()) {
            return -1;
        }

        if (pageNumberList.size() == 1) {
            return pageNumberList.get(0);
        } else {
            int index = pageNumberList.get(0) == -1 ? 1 : 0;
            return pageNumberList.get(index);
        }
    }

    /**
     * Keeps both pages of a pair and drops a -1 slot; lists of zero or one entry are returned as
     * given.
     */
    public List<Integer> getCurrentPageIndexList() {

        List<Integer> displayedIndexesList = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());

        if (displayedIndexesList.isEmpty() || displayedIndexesList.size() == 1) {
            return displayedIndexesList;
        }

        List<Integer> pageNumberList = new ArrayList<>();

        if (displayedIndexesList.get(0) == -1) {
            pageNumberList.add(displayedIndexesList.get(1));
        } else if (displayedIndexesList.get(1) == -1) {
            pageNumberList.add(displayedIndexesList.get(0));
        } else {
            pageNumberList.addAll(displayedIndexesList);
        }

        return pageNumberList;
    }

    /**
     * Refreshes link visibility and colour from the data holder before moving.
     * toggleSinglePageMode refills enrichment itself when this returns false.
     */
    public boolean goToPage(int pageIndex) {
        mDocView.setLinksShown(readerDataHolder.areLinksShown());
        mDocView.setLinksColor(readerDataHolder.getLinksColor());
        return mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(pageIndex));
    }

    /**
     * EventBus delivers this on the main thread while the fragment is registered, between onCreate
     * and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideEnrichmentEventReceived(HideEnrichmentEvent event) {
        if (rightEnrichmentLayoutController != null) {
            rightEnrichmentLayoutController.hideNonPermanentViews();
        }
        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.hideNonPermanentViews();
        }
    }

    public void hideHighlightView() {
        if (mDocView != null) {
            mDocView.hideHighlightView();
        }
    }

    public boolean isJoystickActivated() {
        return isJoystickActivated;
    }

    public boolean isNightModeActivated() {
        return mDocView.isNightModeActivated();
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    /**
     * Single-page toggling is offered only when pages are not scaled ASPECT_FIT and landscape is
     * not locked to DOUBLE_PAGE_ONLY.
     */
    public boolean isSinglePageModeAvailable() {
        return readerDataHolder.getPageScaleMode() != ReaderDataHolder.PageScaleMode.ASPECT_FIT && readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY;
    }

    /**
     * Runs after onCreateView, so mDocView exists; the saved page index is converted with the
     * current page pairing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDocView.setSinglePageModeActivated(isSinglePageInLandscapeActivated);
        mDocView.setZoomingDisabled(readerDataHolder.isZoomingDisabled());
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt(CURRENT_PAGE_INDEX);
            mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(index));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Enrichment JSON loads on a separate thread, so onCreate does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readerDataHolder.fillEnrichmentDataFromLocalJson();
            }
        }).start();
        EventBus.getDefault().register(this);
        core = readerDataHolder.getMuPDFCore();
        readerFragment = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a core, the display page count is left unchanged.
        if (core != null) {
            setCoreNumberOfDisplayedPages();
        }

        mDocView = new DocumentReaderView(getActivity());
        mDocView.setPageViewCallback(pageViewCallback);
        PDFViewerPageAdapter = new PDFViewerPageAdapter(getActivity(), core);
        mDocView.setAdapter(PDFViewerPageAdapter);
        mDocView.setBackgroundColor(Color.WHITE);

        return mDocView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The check keeps an older fragment's destruction from clearing a newer instance.
        if (readerFragment == this) {
            readerFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the document page index because the view index pairing may differ after
        // recreation, for example when switching from portrait to landscape.
        outState.putInt(CURRENT_PAGE_INDEX, getCurrentPageIndex());
    }

    public void pauseMediaInCurrentPage() {
        if (rightEnrichmentLayoutController != null) {
           rightEnrichmentLayoutController.pauseMediaViews();
        }
        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.pauseMediaViews();
        }
    }

    public void searchKeywordInDirection(String keyword, SearchDirection searchDirection, SearchTaskCallback searchTaskCallback) {
        cancelSearchIfRunning();
        boolean mirrored = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
        // View indexes run against the reading order when reading right to left.
        int increment = (searchDirection == SearchDirection.BACKWARD) != mirrored ? -1 : 1;
        // NONE starts at the displayed view; FORWARD and BACKWARD start one step beyond it.
        // Example: a forward search from view 4 when reading right to left uses increment -1 and
        // starts at 3.
        int startIndex = searchDirection == SearchDirection.NONE ? mDocView.getDisplayedViewIndex() : mDocView.getDisplayedViewIndex() + increment;
        searchTask = new SearchTask(core, keyword, startIndex, increment);
        searchTask.mirrored = mirrored;
        searchTask.setDocView(mDocView);
        searchTask.setSearchTaskCallback(searchTaskCallback);
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback) {
        mDocView.setDocumentReaderViewCallback(documentReaderViewCallback);
    }

    public void setJoystickActivated(boolean joystickActivated) {
        isJoystickActivated = joystickActivated;
        mDocView.setJoystickActivated(isJoystickActivated);
    }

    public void setNightModeActivated(boolean activated) {
        mDocView.setNightModeState(activated);
    }

    public void showHighlightView() {
        if (mDocView != null) {
            mDocView.showHighlightView();
        }
    }

    /**
     * Does nothing in portrait or when no page is displayed. The page index is read before the
     * switch, because view indexes change with the pairing, and goToPage returns to it afterwards.
     */
    public void toggleSinglePageMode(boolean shouldScrollToSamePage, boolean singlePageInLandscapeActivated) {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        int index = getCurrentPageIndex();

        if (index == -1) {
            return;
        }

        isSinglePageInLandscapeActivated = singlePageInLandscapeActivated;
        mDocView.setSinglePageModeActivated(isSinglePageInLandscapeActivated);

        // The page count is set before the adapter is invalidated, so rebuilt views use the new
        // pairing.
        setCoreNumberOfDisplayedPages();

        destroyReaderLayout();

        mDocView.resetReaderPages();
        PDFViewerPageAdapter.releaseBitmaps();
        PDFViewerPageAdapter.invalidateAdapter();
        PDFViewerPageAdapter.notifyDataSetInvalidated();

        // When goToPage returns false, enrichment for the displayed view is cleared and placed
        // again here.
        if(shouldScrollToSamePage && !goToPage(index)) {
            clearEnrichmentInCurrentPage();
            fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(mDocView.getDisplayedViewIndex()));
        }
    }

    /**
     * Receives SearchTask results on the UI thread; onTextFoundAtIndex gets a view index, not a
     * document page index.
     */
    public interface SearchTaskCallback {
        void onTextFoundAtIndex(int pageNumber);
        void onTextNotFound();
    }
}
