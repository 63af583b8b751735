package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of issue covers backed by a list this view owns. The same list object is handed to the
 * adapter once, so content changes are made by mutating it in place and then notifying the
 * adapter; the field is never reassigned.
 */
public class ContentsGridView extends FrameLayout {

    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    private GridLayoutManager mLayoutManager;
    private RecyclerView recyclerView;

    private RecyclerItemClickListener recyclerItemClickListener;

    private WeakReference<ContentsListViewCallback> contentsListViewCallbackWeakReference;
    private int columnsCount;

    public ContentsGridView(Context context) {
        super(context);

        initView();
    }

    public ContentsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ContentsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Returns the spacing in pixels: 23.6% of the screen width shared over columnsCount + 1 gaps.
     * Example: width 1080 and 3 columns gives 254, then 254 / 4 = 63.
     */
    private int computeSpacingForRecyclerView() {
        int currentWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int currentHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int screenWidth;
        // the reported orientation may not match the display metrics, so consider width and height
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (currentWidth < currentHeight)) {
            // Landscape reported while the metrics still read portrait, so the height is the
            // landscape width.
            screenWidth = currentHeight;
        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (currentWidth > currentHeight)) {
            // Portrait reported while the metrics still read landscape, so the height is the
            // portrait width.
            screenWidth = currentHeight;
        } else {
            // screen configuration matches real dimensions
            screenWidth = currentWidth;
        }

        // Also stores columnsCount, which spanSizeLookup returns for the full-width progress row;
        // initView calls this before the adapter is attached.
        columnsCount = getResources().getInteger(R.integer.number_of_columns);

        int spacing = (int) ((screenWidth * 23.6) / 100); // 23.6%
        spacing /= (columnsCount + 1);

        return spacing;
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.contents_list_layout, this, true);
        recyclerView = (RecyclerView) view.findViewById(R.id.issues_recycler_view);

        // The span count comes from the same resource as columnsCount, so a row item returning
        // columnsCount fills exactly one row.
        mLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.number_of_columns));
        mLayoutManager.setSpanSizeLookup(spanSizeLookup);

        // Computed once, from the display metrics at construction time.
        int spacing = computeSpacingForRecyclerView();
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID);
        itemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // The adapter shares this list, so clear, add and notify on it are the only way content
        // changes.
        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        // Starts as an empty reference so callers can use get() before any callback is set.
        contentsListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public IssueCoverView getCoverViewAtIndex(int index) {
        // Returns null when no holder is bound at that position, for example when it is scrolled
        // off-screen or not laid out yet.
        IssueViewHolder issueViewHolder = (IssueViewHolder) (ContentsGridView.this.recyclerView.findViewHolderForAdapterPosition(index));

        if (issueViewHolder == null) {
            return null;
        }

        return issueViewHolder.getIssueCoverView();
    }

    public List<IssueCoverViewAdapter> getIssueCoverViewAdaptersList() {
        return issueCoverViewAdaptersList;
    }

    public void notifyAdapterDataSetChanged() {
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Reset the adapter and remove all the displayed covers views.
     */
    public void resetView() {
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        notifyAdapterDataSetChanged();
    }

    /**
     * Set the interface to communicate with the displayed data.
     *
     * @param contentsListViewCallback instance implementing ContentsListViewCallback
     */
    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        contentsListViewCallbackWeakReference = new WeakReference<>(contentsListViewCallback);
    }

    /**
     * Show the progress view at the end of the items list.
     * Usable typically when you need to load more data in order to let the user know that he should
     * wait until new items are added.
     *
     * @param shown <code>true</code> to show
     */
    public void setProgressShown(boolean shown) {
        // The flag must be set before notifying, because the progress row sits at index size(),
        // one past the last cover.
        issuesVerticalRecyclerAdapter.setProgressViewShown(shown);
        if (shown) {
            issuesVerticalRecyclerAdapter.notifyItemInserted(issueCoverViewAdaptersList.size());
        } else {
            issuesVerticalRecyclerAdapter.notifyItemRemoved(issueCoverViewAdaptersList.size());
        }
    }

    /**
     * Adds all the new items to the list.
     * Only new data that is not already in the list will be added.
     *
     * @param newData new items list
     */
    public void updateAdaptersWithData(List<IssueCoverViewAdapter> newData) {
        // Duplicates are detected with contains (equals), one linear scan per item. The order of
        // newData is kept, and a repeat inside newData is skipped after its first copy is added.
        for (IssueCoverViewAdapter icva : newData) {
            if (!issueCoverViewAdaptersList.contains(icva)) {
                issueCoverViewAdaptersList.add(icva);
            }
        }

        notifyAdapterDataSetChanged();
    }

    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Type 0 takes a single cell.
            int itemType = issuesVerticalRecyclerAdapter.getItemViewType(position);
            switch (itemType) {
                case 0:
                    return 1;
                case 1:
                    // progress view spans the whole row
                    return columnsCount;
                default:
                    return -1;
            }
        }
    };

    // region RecyclerItemClickListener.OnRecycledItemClickListener
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, final int position) {
            if (contentsListViewCallbackWeakReference.get() != null) {
                contentsListViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }

    };
    // endregion

    // region RecyclerView.OnScrollListener
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // While the progress row is shown, further scroll events are ignored, so a caller that
            // shows it during loading gets one request per load.
            if (issuesVerticalRecyclerAdapter.isProgressViewShown() ||
                    contentsListViewCallbackWeakReference == null ||
                    contentsListViewCallbackWeakReference.get() == null) {
                return;
            }

            // Example: first visible 12, 9 children and 21 items gives 12 + 9 >= 21, so the
            // callback fires. It fires on every scroll event that ends at the bottom.
            int visibleItemsCount = mLayoutManager.getChildCount();
            int totalItemsCount = mLayoutManager.getItemCount();
            int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

            // last item is visible
            if (pastVisibleItems + visibleItemsCount >= totalItemsCount) {
                contentsListViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }
    };
    // endregion

    // region ContentsListViewCallback
    public interface ContentsListViewCallback {
        /**
         * Used to send the click event to a class which is capable of handling it.
         *
         * @param itemIndex position where item has been clicked
         */
        void onItemClickedAtIndex(int itemIndex);

        /**
         * Accessible callback which tells that the bottom of the list has been reached, meaning
         * that possibly more data could be loaded.
         */
        void onScrollBottomReached();
    }
    // endregion

}
