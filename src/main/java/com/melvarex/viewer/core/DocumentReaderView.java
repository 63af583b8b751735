package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.view.ReaderPageLayout;

/**
 * The reader's pager over ReaderPageLayout views. It hands the page changes, taps, motions and
 * the visible part of a zoomed page to its callback, passes taps to the enrichments and links of
 * the displayed page (with screen coordinates, which is what they hit-test against), and keeps
 * every page view's links, search hits and night mode in step.
 */
public class DocumentReaderView extends ReaderView {

    public interface DocumentReaderViewCallback {
        void onDocMotion();

        void onMoveToPageAtIndex(int viewIndex);

        void onMovedOffPageAtIndex(int viewIndex);

        void onTapMainDocArea();

        /**
         * @param visibleRectangle the visible part of the page, as fractions of it
         * @param zoomLevel        the zoom in percent
         * @param scale            the zoom factor
         */
        void onVisibleRectangleMotion(RectF visibleRectangle, float zoomLevel, float scale);
    }

    private DocumentReaderViewCallback documentReaderViewCallback;
    private PageView.PageViewCallback pageViewCallback;
    private SearchResult searchResult;
    private boolean linksShown;
    private int linksColor = Color.BLUE;
    private boolean highlightShown = true;
    private boolean nightModeActivated;
    /**
     * The joystick follows the visible part of the page only while this is on.
     */
    private boolean joystickActivated = true;

    /**
     * Hands every setting above to a page view, when it is set up and when a setting changes.
     */
    private final ViewMapper settingsApplier = new ViewMapper() {
        @Override
        public void applyToView(View view) {
            PDFViewerPageView pageView = ((ReaderPageLayout) view).getPageView();
            pageView.setPageViewCallback(pageViewCallback);
            pageView.setSearchResult(searchResult);
            pageView.setLinksShown(linksShown);
            pageView.setLinksColor(linksColor);
            pageView.setHighlightShown(highlightShown);
            pageView.setNightModeActivated(nightModeActivated);
        }
    };

    public DocumentReaderView(Context context) {
        super(context);
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback documentReaderViewCallback) {
        this.documentReaderViewCallback = documentReaderViewCallback;
    }

    public void setPageViewCallback(PageView.PageViewCallback pageViewCallback) {
        this.pageViewCallback = pageViewCallback;
        applyToChildren(settingsApplier);
    }

    /**
     * Null clears the search hits.
     */
    public void displaySearchResults(SearchResult result) {
        searchResult = result;
        applyToChildren(settingsApplier);
    }

    public void setLinksShown(boolean linksShown) {
        this.linksShown = linksShown;
        applyToChildren(settingsApplier);
    }

    public void setLinksColor(int linksColor) {
        this.linksColor = linksColor;
        applyToChildren(settingsApplier);
    }

    public void showHighlightView() {
        setHighlightShown(true);
    }

    public void hideHighlightView() {
        setHighlightShown(false);
    }

    private void setHighlightShown(boolean shown) {
        highlightShown = shown;
        applyToChildren(settingsApplier);
    }

    public void setNightModeState(boolean activated) {
        nightModeActivated = activated;
        setBackgroundColor(activated ? Color.BLACK : Color.WHITE);
        applyToChildren(settingsApplier);
    }

    public boolean isNightModeActivated() {
        return nightModeActivated;
    }

    /**
     * A single page in a landscape reader fills the reader's width and scrolls up and down.
     */
    public void setSinglePageModeActivated(boolean activated) {
        setFitPageWidth(activated);
    }

    public void setZoomingDisabled(boolean disabled) {
        setZoomEnabled(!disabled);
    }

    public void setJoystickActivated(boolean activated) {
        joystickActivated = activated;
    }

    @Override
    protected void onChildSetup(View view) {
        settingsApplier.applyToView(view);
    }

    @Override
    protected void onChildRemoved(View view) {
        ((ReaderPageLayout) view).getPageView().releaseBitmaps();
    }

    @Override
    protected void onMoveToChild(int index) {
        if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onMoveToPageAtIndex(index);
        }
    }

    @Override
    protected void onMoveOffChild(int index) {
        if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onMovedOffPageAtIndex(index);
        }
    }

    @Override
    protected void onSettle(View view) {
        ((ReaderPageLayout) view).becomeActive();
    }

    @Override
    protected void onScaleChild(View view, Float scale) {
        ((ReaderPageLayout) view).setScale(scale);
    }

    @Override
    protected void onDocMotion() {
        if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onDocMotion();
        }
    }

    @Override
    protected void onSingleTap(MotionEvent e) {
        ReaderPageLayout pageLayout = (ReaderPageLayout) getSelectedView();
        MotionEvent screenEvent = toScreenCoordinates(e);
        boolean consumed = pageLayout != null && pageLayout.triggerSingleTapEvent(screenEvent);
        screenEvent.recycle();
        if (!consumed && documentReaderViewCallback != null) {
            documentReaderViewCallback.onTapMainDocArea();
        }
    }

    @Override
    protected void onDoubleTapOnView(MotionEvent e) {
        ReaderPageLayout pageLayout = (ReaderPageLayout) getSelectedView();
        if (pageLayout != null) {
            MotionEvent screenEvent = toScreenCoordinates(e);
            pageLayout.triggerDoubleTapEvent(screenEvent);
            screenEvent.recycle();
        }
    }

    @Override
    protected void onVisibleAreaChanged(float left, float top, float right, float bottom) {
        if (joystickActivated && documentReaderViewCallback != null) {
            documentReaderViewCallback.onVisibleRectangleMotion(new RectF(left, top, right, bottom), getScale() * 100f, getScale());
        }
    }

    private MotionEvent toScreenCoordinates(MotionEvent e) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        MotionEvent screenEvent = MotionEvent.obtain(e);
        screenEvent.setLocation(e.getX() + location[0], e.getY() + location[1]);
        return screenEvent;
    }
}
