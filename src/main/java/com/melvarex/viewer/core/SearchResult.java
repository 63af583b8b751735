package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * The hits of a text search on one view index, in page units (spread units in two-page mode).
 */
public class SearchResult {
    private final int pageNumber;
    private final RectF[] searchBoxes;

    public SearchResult(int pageNumber, RectF[] searchBoxes) {
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public RectF[] getSearchBoxes() {
        return searchBoxes;
    }
}
