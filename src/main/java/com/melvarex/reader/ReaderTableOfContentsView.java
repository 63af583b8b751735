/*
 * Hosts a vertical list of table-of-contents rows, and a progress bar that can replace the list
 * while loading. After inflation, initializeWidgets sets up the RecyclerView, its spacing, its tap
 * handling and a backing list given to ReaderTableOfContentsAdapter. fillViewWithData later
 * refills that same list and notifies the adapter. A tap on a row is forwarded by its position to
 * a callback that is held only weakly.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsView
        extends FrameLayout {

    public interface ReaderTableOfContentsViewCallback {

        /**
         * Receives the adapter position of the tapped row, which is its index in the list given to
         * fillViewWithData.
         */
        void onArticleClickedAtIndex(int index);
    }

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    /**
     * Created once in initializeWidgets and handed to the adapter; afterwards it is emptied and
     * refilled in place rather than replaced.
     */
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

    /**
     * Held weakly so this view does not keep the callback's owner alive. get() can return null,
     * and clicks are then dropped.
     */
    private WeakReference<ReaderTableOfContentsViewCallback> readerTableOfContentsViewCallbackWeakReference;

    public ReaderTableOfContentsView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onFinishInflate because it looks up child views by id. The click listener field is
     * already assigned by then, because field initializers run during construction.
     */
    private void initializeWidgets() {
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(linearLayoutManager);

        this.recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        readerTableOfContentsItemViewAdapter = new ArrayList<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter>();
        ReaderTableOfContentsAdapter readerTableOfContentsAdapter = new ReaderTableOfContentsAdapter(readerTableOfContentsItemViewAdapter);
        recyclerView.setAdapter(readerTableOfContentsAdapter);

        // Starts with an empty reference, so the click handler can call get() without first
        // checking the reference itself for null.
        this.readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Needs onFinishInflate to have run, because the backing list and the adapter are created
     * there. Copies the given entries into the backing list, then refreshes every row.
     */
    public void fillViewWithData(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter) {
        if (!this.readerTableOfContentsItemViewAdapter.isEmpty()) {
            this.readerTableOfContentsItemViewAdapter.clear();
        }

        this.readerTableOfContentsItemViewAdapter.addAll(readerTableOfContentsItemViewAdapter);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    /**
     * Exactly one of the spinner and the list is visible at a time. GONE also releases the hidden
     * view's space.
     */
    public void setProgressVisible(boolean progressVisible) {
        if (progressVisible) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void setReaderTableOfContentsViewCallback(ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback) {
        this.readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(readerTableOfContentsViewCallback);
    }

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // The tapped position is forwarded only while a callback is still reachable.
            if (readerTableOfContentsViewCallbackWeakReference.get() != null)
                readerTableOfContentsViewCallbackWeakReference.get().onArticleClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };
}
