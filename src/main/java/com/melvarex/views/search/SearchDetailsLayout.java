/*
 * Shows the details of a search result inside a coordinator layout with a collapsing toolbar, a
 * header view and a content list. onFinishInflate looks up the child views and routes the
 * toolbar's navigation click and the content list's item clicks to one weakly held callback. Until
 * it has run, fillViewWithData, the getters and setSearchDetailHeaderViewCallback have no child
 * views to work on. fillViewWithData sets the toolbar title from the header adapter and passes the
 * data on to the header and content views. onMeasure gives the header a minimum height before the
 * normal measure pass.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.cover.CoverLayerView;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchDetailsLayout extends CoordinatorLayout {

    // Interface for callbacks
    public interface SearchDetailsLayoutCallback {
        void onBackButtonPressed();
        /**
         * The index is the one reported by the content view's item click listener; this layout
         * passes it on unchanged.
         */
        void onItemClickedAtIndex(int index);
    }

    //// Widget ////

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private SearchDetailsHeaderView searchDetailsHeaderView;
    private SearchDetailsContentView searchDetailsContentView;

    //// Callback ////

    private WeakReference<SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

    // Listener
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int index) {
            // The reference is empty until setSearchDetailsLayoutCallback is called, or once the
            // callback has been collected; item clicks are then dropped.
            if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(index);
            }
        }

        @Override
        public void onItemLongClick(View view, int index) {
            // NOT USED
        }
    };

    // Click
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    public SearchDetailsLayout(Context context) {
        super(context);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter, String phrase, List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapter) {
        // Because the expanded title colour is transparent, this name shows only once the toolbar
        // has collapsed.
        collapsingToolbarLayout.setTitle(searchDetailsHeaderViewAdapter.coverName);
        searchDetailsHeaderView.fillViewWithData(searchDetailsHeaderViewAdapter);
        searchDetailsContentView.fillViewWithData(phrase, searchDetailsItemViewAdapter);
    }

    public ImageView getCoverImageView() {
        return searchDetailsHeaderView.getCoverImageView();
    }

    public CoverLayerView getCoverLayerView() {
        return searchDetailsHeaderView.getCoverLayerView();
    }

    public TextView getMainActionButtonTextView() {
        return searchDetailsHeaderView.getMainActionButtonTextView();
    }

    public TextView getPreviewButtonTextView() {
        return searchDetailsHeaderView.getPreviewButtonTextView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // A transparent expanded title keeps the header content visible while the toolbar is
        // expanded.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(onClickListener);

        searchDetailsHeaderView = (SearchDetailsHeaderView) findViewById(R.id.search_details_header_layout);
        searchDetailsContentView = (SearchDetailsContentView) findViewById(R.id.search_details_content_layout);
        searchDetailsContentView.setOnRecycledItemClickListener(onRecycledItemClickListener);

        // Starting with an empty reference lets the listeners call get() without a null check on
        // the field itself.
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gives the header 85% of the available height, e.g. 1000 px becomes 850 px.
            desiredHeight = (desiredHeight * 85) / 100;
        }

        // Minimum height of the header view
        searchDetailsHeaderView.setMinimumHeight(desiredHeight);

        // The minimum height set just above already applies in this same measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSearchDetailHeaderViewCallback(SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        searchDetailsHeaderView.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
    }

    public void setSearchDetailsLayoutCallback(SearchDetailsLayoutCallback searchDetailsLayoutCallback) {
        // Only a weak reference is kept, so the caller must hold the callback strongly elsewhere
        // or clicks stop reaching it.
        this.searchDetailsLayoutCallbackWeakReference = new WeakReference<>(searchDetailsLayoutCallback);
    }
}
