package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A view that shows one view index of the document (one page, or a spread of two) and what is
 * drawn over it: the search hits, the link outlines, and the night-mode inversion.
 */
public abstract class PageView extends View {

    public interface PageViewCallback {
        void onLinkClicked(LinkInfo linkInfo);
    }

    protected PageViewCallback pageViewCallback;
    protected boolean linksShown;
    protected int linksColor = Color.BLUE;
    protected boolean nightModeActivated;
    protected boolean highlightShown = true;
    protected SearchResult searchResult;

    public PageView(Context context) {
        super(context);
    }

    /**
     * The view index shown, or -1 before the first page is set.
     */
    public abstract int getPage();

    public void setPageViewCallback(PageViewCallback pageViewCallback) {
        this.pageViewCallback = pageViewCallback;
    }

    public void setLinksShown(boolean linksShown) {
        this.linksShown = linksShown;
        invalidate();
    }

    public void setLinksColor(int linksColor) {
        this.linksColor = linksColor;
        invalidate();
    }

    public void setNightModeActivated(boolean nightModeActivated) {
        this.nightModeActivated = nightModeActivated;
        invalidate();
    }

    public void setHighlightShown(boolean highlightShown) {
        this.highlightShown = highlightShown;
        invalidate();
    }

    /**
     * The boxes are drawn only while this view shows the result's index; null clears them.
     */
    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
        invalidate();
    }
}
