/*
 * Lays out the reader screen's four stacked children, which are found by id once inflation
 * finishes. The reader fragment and the menu fill the whole view, the search bar is a strip at the
 * top as tall as the toolbar_height dimension, and the page joystick is a fixed box in the
 * bottom-left corner with 10 dp margins. onMeasure sizes every child exactly, and onLayout then
 * places each one from those measured sizes. Owners reach the children through the getters and
 * show or hide the search bar with setReaderSearchViewVisibleWithFocus.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class ReaderRootView extends ViewGroup {

    /**
     * The four child fields are null until onFinishInflate runs, and onMeasure and onLayout
     * dereference all of them, so the inflated layout must contain each id.
     */
    private View readerFragmentView;

    private PageJoystickView pageJoystickView;
    private ReaderMenuView readerMenuView;
    private ReaderSearchView readerSearchView;

    public ReaderRootView(Context context) {
        super(context);
    }

    public ReaderRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PageJoystickView getPageJoystickView() {
        return pageJoystickView;
    }

    public ReaderMenuView getReaderMenuView() {
        return readerMenuView;
    }

    public ReaderSearchView getReaderSearchView() {
        return readerSearchView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        readerFragmentView = findViewById(R.id.reader_fragment_layout);
        pageJoystickView = findViewById(R.id.page_joystick_view);
        pageJoystickView.setVisibility(GONE);
        readerMenuView = findViewById(R.id.reader_menu_view);
        readerSearchView = findViewById(R.id.reader_search_view);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Layout child views
        readerFragmentView.layout(0, 0, r - l, readerFragmentView.getMeasuredHeight());
        int joystickViewPadding = Utils.convertDpToPx(getContext(), 10);
        // With 10 dp as 30 px, a height of 1920 and a measured joystick height of 450, the top is
        // 1440 and the bottom 1890, so the box ends 10 dp above the bottom edge.
        int joystickViewTop = (b - t) - Utils.convertDpToPx(getContext(), 10) - pageJoystickView.getMeasuredHeight();
        int joystickViewLeft = joystickViewPadding;
        int joystickViewRight = joystickViewLeft + pageJoystickView.getMeasuredWidth();
        int joystickViewBottom = (b - t) - Utils.convertDpToPx(getContext(), 10);
        pageJoystickView.layout(joystickViewLeft, joystickViewTop, joystickViewRight, joystickViewBottom);
        // Child coordinates are relative to this view, hence r - l and b - t. The menu covers the
        // whole area, and the search view spans the width from the top at its measured height.
        readerMenuView.layout(0, 0, r - l, b - t);
        readerSearchView.layout(0, 0, r - l, readerSearchView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Joystick view size calculation
        int joystickViewWidthMax = Utils.convertDpToPx(getContext(), 150);
        // The width is the 150 dp size divided by 1.3556701 and truncated: if 150 dp converts to
        // 450 px, the width is 331 px while the height stays 450.
        int joystickViewWidthMin = (int) (joystickViewWidthMax / 1.3556701);
        int joystickViewWidthSpec = MeasureSpec.makeMeasureSpec(joystickViewWidthMin, MeasureSpec.EXACTLY);
        int joystickViewHeightSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 150), MeasureSpec.EXACTLY);
        pageJoystickView.measure(joystickViewWidthSpec, joystickViewHeightSpec);

        // Fragment container layout sizes
        readerFragmentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        readerMenuView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        readerSearchView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.toolbar_height), MeasureSpec.EXACTLY));
        // The spec sizes are used whatever their mode, so under AT_MOST this view fills all the
        // space offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * The two flags are independent: focus and the keyboard are requested whenever isFocused is
     * true, even when the first flag hides the view.
     */
    public void setReaderSearchViewVisibleWithFocus(boolean visibleWithFocus, boolean isFocused) {
        readerSearchView.setVisibility(visibleWithFocus ? VISIBLE : GONE);
        if (isFocused) {
            readerSearchView.requestFocusForSearchText();
        }
    }
}
