/*
 * Shows a count line on a fixed-height band above a horizontally scrolling list of search result
 * items. onFinishInflate finds the child views in the inflated layout and connects the
 * RecyclerView to an adapter backed by a list this view owns. fillViewWithData later swaps that
 * list's contents and notifies the adapter. onMeasure sizes the band and the list from the
 * available width, and onLayout stacks them, centering the count text over the band.
 * fillViewWithData, onMeasure, onLayout and the listener setter all use fields that stay null
 * until onFinishInflate has run.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailsContentView extends ViewGroup {

    private View countTextViewBackground;
    private TextView countTextView;
    private RecyclerView recyclerView;
    private SearchDetailsAdapter searchDetailsAdapter;
    /**
     * The adapter is built around this exact list instance, so it must be changed in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;

    public SearchDetailsContentView(Context context) {
        super(context);
    }

    public SearchDetailsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fill the view with the result of a search.
     * @param countText The string displayed in the countTextView.
     * @param items The full list of items made from the search result.
     */
    protected void fillViewWithData(String countText, List<SearchDetailsItemView.SearchDetailsItemViewAdapter> items) {
        countTextView.setText(countText);
        // The list is emptied and refilled rather than replaced; an empty items list leaves the
        // recycler with nothing to show.
        if (!searchDetailsItemViewAdapterList.isEmpty()) {
            searchDetailsItemViewAdapterList.clear();
        }
        searchDetailsItemViewAdapterList.addAll(items);
        // A full refresh is used because no positions of changed rows are tracked.
        searchDetailsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.countTextViewBackground = findViewById(R.id.count_text_view_background);
        this.countTextView = (TextView) findViewById(R.id.count_text_view);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Fixed size holds because onMeasure always gives the recycler an exact width and height
        // that do not depend on its items.
        this.recyclerView.setHasFixedSize(true);
        this.searchDetailsItemViewAdapterList = new ArrayList<>();
        this.searchDetailsAdapter = new SearchDetailsAdapter(this.searchDetailsItemViewAdapterList);
        this.recyclerView.setAdapter(this.searchDetailsAdapter);
        // Items scroll horizontally, in normal rather than reversed order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child coordinates are relative to this view, so only the width is needed, for centering.
        int width = right - left;
        int currentWidth = 0;
        int currentHeight = 0;
        currentWidth += 0;
        currentHeight += 0;
        // The band starts at the top-left corner and keeps its measured size.
        int countTextViewBackgroundRight = currentWidth + this.countTextViewBackground.getMeasuredWidth();
        int countTextViewBackgroundBottom = currentHeight + this.countTextViewBackground.getMeasuredHeight();
        this.countTextViewBackground.layout(currentWidth, currentHeight, countTextViewBackgroundRight, countTextViewBackgroundBottom);

        int countTextViewLeft = (width - this.countTextView.getMeasuredWidth()) / 2;
        // The text is centered inside the band: with a 110px band and 40px text, the top is 0 +
        // (110 - 40) / 2 = 35.
        int countTextViewTop = this.countTextViewBackground.getTop() + (this.countTextViewBackground.getMeasuredHeight() - this.countTextView.getMeasuredHeight()) / 2;
        int countTextViewRight = countTextViewLeft + this.countTextView.getMeasuredWidth();
        int countTextViewBottom = countTextViewTop + this.countTextView.getMeasuredHeight();
        this.countTextView.layout(countTextViewLeft, countTextViewTop, countTextViewRight, countTextViewBottom);

        int recyclerViewLeft = (width - this.recyclerView.getMeasuredWidth()) / 2;
        // The list sits directly under the band; its measured width equals this view's width, so
        // its left edge is 0.
        int recyclerViewTop = this.countTextViewBackground.getBottom();
        int recyclerViewRight = recyclerViewLeft + this.recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + this.recyclerView.getMeasuredHeight();
        this.recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The text is measured at its natural size, with no width limit.
        this.countTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The band takes the full width and a fixed 55dp height.
        countTextViewBackground.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 55), MeasureSpec.EXACTLY));
        // On tablets or in landscape the height comes from one column's width, with the integer
        // division done before the multiply: width 1200 with 3 columns gives 400 *
        // 1.5450849719223825, truncated to 618. Otherwise width 1080 gives 720.
        int recyclerViewHeight = (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                (int)((width / getResources().getInteger(R.integer.number_of_columns_for_issues)) * 1.5450849719223825) :
                (int)(width / 1.5);
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));
        // The reported height is band plus list, whatever height the parent offered.
        int usedHeight = this.countTextViewBackground.getMeasuredHeight() + this.recyclerView.getMeasuredHeight();
        setMeasuredDimension(width, usedHeight);
    }

    /**
     * Set the listener for the recycler view
     * @param listener the interface listener who implement the onItemClick event of the recycler.
     */
    public void setOnRecycledItemClickListener(RecyclerItemClickListener.OnRecycledItemClickListener listener) {
        // Each call adds another touch listener without removing earlier ones, so all of them
        // receive item clicks.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), listener);
        this.recyclerView.addOnItemTouchListener(recyclerItemClickListener);
    }
}
