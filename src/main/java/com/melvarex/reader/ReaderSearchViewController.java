/*
 * Links the search bar to the reader's ReaderViewController. It registers itself as the bar's
 * callback, turns bar actions into searches, cancellations and result clearing, and turns search
 * results back into bar state and a toast. A confirmed keyword is kept so the previous and next
 * buttons search the same keyword backward or forward. Each search shows the progress bar and
 * hides the arrow buttons until searchTaskCallback reports; a hit brings the buttons back and
 * records the current page.
 */
package com.melvarex.reader;

import android.content.ContextWrapper;
import android.widget.Toast;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.SearchDirection;

import java.util.List;
import java.util.Locale;

class ReaderSearchViewController extends ContextWrapper {

    private ReaderViewController readerViewController;
    private ReaderEventsManager readerEventsManager;

    private ReaderSearchView readerSearchView;

    private int pageCount;
    private int resultPageIndex;
    /**
     * Set only by the search result callbacks; clearing or exiting the search leaves it and
     * resultPageIndex as they were.
     */
    private boolean searchResultFound;
    // Set by onSearchConfirmed, and by setSearchKeyword when a search is restored after rotation.
    // Previous and next reuse it.
    private String keyword;

    ReaderSearchViewController(ReaderSearchView searchView, ReaderViewController viewController) {
        // The wrapped context is the search view's, used for getString and the toasts. Keeping the
        // callback in a field here keeps it reachable, which the view's weak reference needs.
        super(searchView.getContext());
        readerSearchView = searchView;
        readerSearchView.setReaderSearchViewCallback(readerSearchViewCallback);
        readerViewController = viewController;
    }

    void dismissSearchView() {
        // Goes through the exit handler, so dismissing from code takes the same steps as the back
        // button.
        readerSearchViewCallback.onExitButtonClicked();
    }

    String getSearchKeyword() {
        return readerSearchView.getSearchKeyword();
    }

    public int getSearchResultPageIndex() {
        return resultPageIndex;
    }

    boolean isSearchResultFound() {
        return searchResultFound;
    }

    boolean isSearchViewVisible() {
        return readerSearchView.isReaderSearchViewVisible();
    }

    void launchSearchForKeyword(String keyword) {
        // Does not store the keyword; previous and next reuse the field, so callers set it first,
        // as onSearchConfirmed and launchPagedSearchForKeywordsInPages do.
        readerViewController.searchKeywordInDirection(keyword, SearchDirection.NONE, searchTaskCallback);
        readerSearchView.setProgressBarVisible(true);
        readerSearchView.setControlButtonsVisible(false);
        Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
    }

    /**
     * Searches the first keyword from the displayed view, as the search restored after rotation
     * does. The caller has just moved to one of the result pages, and the search only stops on
     * pages where the keyword occurs, which are the pages given.
     */
    void launchPagedSearchForKeywordsInPages(List<String> keywords, List<Integer> pages) {
        // Only the first keyword is used; an empty list throws IndexOutOfBoundsException.
        setSearchKeyword(keywords.get(0));
        launchSearchForKeyword(keyword);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setReaderEventsManager(ReaderEventsManager readerEventsManager) {
        this.readerEventsManager = readerEventsManager;
    }

    void setSearchKeyword(String keyword) {
        this.keyword = keyword;
        readerSearchView.setSearchKeyword(keyword);
    }

    private ReaderSearchView.ReaderSearchViewCallback readerSearchViewCallback = new ReaderSearchView.ReaderSearchViewCallback() {
        @Override
        public void onExitButtonClicked() {
            readerViewController.cancelSearchIfRunning();
            readerSearchView.dismissView();
            readerViewController.clearSearchResult();
            Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
        }

        @Override
        public void onPreviousButtonClicked() {
            // Both directions take the same steps: search the stored keyword, then let the
            // progress bar replace the buttons until searchTaskCallback reports.
            readerViewController.searchKeywordInDirection(keyword, SearchDirection.BACKWARD, searchTaskCallback);
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);
        }

        @Override
        public void onNextButtonClicked() {
            readerViewController.searchKeywordInDirection(keyword, SearchDirection.FORWARD, searchTaskCallback);
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);
        }

        @Override
        public void onSearchConfirmed(String keyword) {
            ReaderSearchViewController.this.keyword = keyword;
            launchSearchForKeyword(keyword);
            // readerEventsManager is dereferenced here, so setReaderEventsManager must run before
            // any search is confirmed.
            readerEventsManager.tagSearchKeyword(keyword);
        }

        @Override
        public void onSearchTextCleared() {
            // Unlike exit, this keeps the bar open and leaves the keyboard alone; the control
            // buttons keep their current visibility.
            readerViewController.cancelSearchIfRunning();
            readerViewController.clearSearchResult();
            readerSearchView.setProgressBarVisible(false);
        }
    };


    private ReaderViewController.SearchTaskCallback searchTaskCallback = new ReaderViewController.SearchTaskCallback() {
        @Override
        public void onTextFoundAtIndex(int index) {
            // The result page is the reader's current page, zero-based.
            resultPageIndex = readerViewController.getCurrentPageIndex();
            searchResultFound = true;
            readerSearchView.setProgressBarVisible(false);
            readerSearchView.setControlButtonsVisible(true);
            // Shows the first page of the found view (index) in reading order, one-based over the
            // total. For example, page 4 with pageCount 120 gives the page_number text for 5
            // followed by "/120". pageCount is 0 until setPageCount is called.
            List<Integer> pageIndexes = ReaderDataHolder.getReaderDataHolder().getPageIndexForViewIndex(index);
            // When the list starts with -1, the entry at position 1 is used instead, so [-1, 7]
            // shows 8.
            String pageCountText = String.format(Locale.US, "%s/%d", getString(R.string.page_number, pageIndexes.get(pageIndexes.get(0) == -1 ? 1 : 0) + 1), pageCount);
            Toast.makeText(getBaseContext(), pageCountText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onTextNotFound() {
            // The buttons stay hidden, as the search launch left them, until a later search finds
            // text.
            searchResultFound = false;
            readerSearchView.setProgressBarVisible(false);
            Toast.makeText(getBaseContext(), getString(R.string.text_not_found), Toast.LENGTH_LONG).show();
        }
    };
}
