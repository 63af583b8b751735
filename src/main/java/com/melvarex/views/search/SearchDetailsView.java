/*
 * Shows a titled, horizontally scrolling row of issue covers with a details link underneath, all
 * positioned by hand. onFinishInflate looks up the children and wires a horizontal
 * LinearLayoutManager, spacing, snapping and item-click handling around an adapter built on
 * issueCoverViewAdaptersList. It also empties the callback reference. fillViewWithData later
 * refills that same list and notifies the adapter. onMeasure derives the row height from the width
 * and device type, onLayout stacks title, row and link from those measurements, and taps on covers
 * or on the link go to the callback.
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

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.StartSnapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchDetailsView extends ViewGroup {

    //UI Elements
    private TextView titleTextView;
    private TextView detailsTextView;
    private RecyclerView recyclerView;

    //Adapters
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    //RecyclerView Adapter
    private IssuesHorizontalRecyclerAdapter issuesHorizontalRecyclerAdapter;

    //Callbacks
    public interface SearchDetailsViewCallback {

        /**
         * Receives the position reported by RecyclerItemClickListener for the tapped cover.
         */
        public void onItemClickedAtIndex(int index);

        public void onDetailsButtonClicked();
    }

    //Weak references to callbacks
    private WeakReference<SearchDetailsViewCallback> searchDetailsViewCallbackWeakReference;

    //Constructors
    public SearchDetailsView(Context context) {
        super(context);
    }

    public SearchDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //View filling
    public void fillViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {

        // The list instance handed to the adapter in onFinishInflate is refilled in place rather
        // than replaced, so this method needs onFinishInflate to have run first.
        if(!this.issueCoverViewAdaptersList.isEmpty()) {
            this.issueCoverViewAdaptersList.clear();
        }

        this.issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);

        // A full data-set change is signalled because the whole content may differ; an empty input
        // list leaves the row empty.
        this.issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    //Element setting
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Initialize our adapters
        this.issueCoverViewAdaptersList = new ArrayList<>();

        //Initialize the elements
        this.titleTextView = (TextView) findViewById(R.id.title_text_view);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(true);

        this.detailsTextView = (TextView) findViewById(R.id.details_text_view);
        this.detailsTextView.setOnClickListener(onClickListener);

        //Set the layout manager to horizontal
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Set the item spacing
        int cellSpacing = Utils.convertDpToPx(getContext(), 20);

        // Covers are spaced 20dp apart, or 35dp when the deviceIsATablet resource is true.
        if(this.getResources().getBoolean(R.bool.deviceIsATablet)) {
            cellSpacing = Utils.convertDpToPx(getContext(), 35);
        }

        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(cellSpacing, EqualSpacingItemDecoration.HORIZONTAL));

        //Set the adapter
        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);

        //Item click listener
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        this.recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        //Scroll Helper
        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        //initialize the callback weak reference
        searchDetailsViewCallbackWeakReference = new WeakReference<>(null);
    }

    //Layout creation
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //Title textview
        int titleTextViewLeft = Utils.convertDpToPx(getContext(), 20);
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 20);
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();

        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        //Recycler View
        int recyclerViewLeft = 0;
        // The row spans the full measured width from x = 0 and starts 20dp below the title, whose
        // own top and left insets are 20dp.
        int recyclerViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();

        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);

        //Details textview
        int detailsTextViewRight = recyclerView.getRight() - Utils.convertDpToPx(getContext(), 15);
        int detailsTextViewLeft = detailsTextViewRight - detailsTextView.getMeasuredWidth();
        int detailsTextViewTop = recyclerView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int detailsTextViewBottom = detailsTextViewTop + detailsTextView.getMeasuredHeight();

        detailsTextView.layout(detailsTextViewLeft, detailsTextViewTop, detailsTextViewRight, detailsTextViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //Title TextView
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //RecyclerView
        //On a phone in portrait the height follows the width, otherwise it follows the column width
        int recyclerViewHeight = (int) (width / 1.8);
        // When deviceIsATablet is true or the screen is in landscape, the row is sized from one
        // column instead. columnWidth comes from integer division of width by number_of_columns: a
        // width of 1080 with 3 columns gives 360, and 360 * 1.236067977537906 truncates to 444.
        if(this.getResources().getBoolean(R.bool.deviceIsATablet) || this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            double columnWidth = width / this.getResources().getInteger(R.integer.number_of_columns);
            recyclerViewHeight = (int) (columnWidth * 1.236067977537906);
        }

        // In phone portrait, a 1080 px width gives a row height of (int)(1080 / 1.8) = 600.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        //Details textview
        detailsTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Add everything
        int newHeight = titleTextView.getMeasuredHeight() + recyclerViewHeight + detailsTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65);
        // The 65dp covers the 20dp top inset, the 20dp gap above the row and the 10dp gap above
        // the link used in onLayout, leaving 15dp below the link. The parent's height spec is not
        // consulted.
        this.setMeasuredDimension(width, newHeight);
    }

    //Click Listener
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // A collected or unset callback makes the tap a no-op; long presses are ignored
            // entirely.
            if(searchDetailsViewCallbackWeakReference.get() == null) {
                return;
            }

            searchDetailsViewCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * Used by the details link; it reports no position, only that the link was tapped, and does
     * nothing without a live callback.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(searchDetailsViewCallbackWeakReference.get() == null) {
                return;
            }

            searchDetailsViewCallbackWeakReference.get().onDetailsButtonClicked();
        }
    };

    //Callback setting
    public void setSearchDetailsViewCallback(SearchDetailsViewCallback searchDetailsViewCallback) {
        // onFinishInflate resets the reference to empty, so a callback set before inflation
        // completes is dropped. It is held weakly and does not keep its owner alive.
        searchDetailsViewCallbackWeakReference = new WeakReference<>(searchDetailsViewCallback);
    }
}
