/*
 * Shows one result page of a search: the page text goes straight into a TextView and the page
 * image is fetched by Glide from imageUrl. The child views are found in onFinishInflate, so
 * fillViewWithData needs a view inflated from a layout holding both ids.
 * SearchDetailsItemViewAdapter carries the two strings for each cell, and
 * SearchDetailItemViewHolder wraps the view for a RecyclerView.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;

/**
 * Cell of a search result page: the page image with its page text below. The list sizes it from
 * its own height (page ratio).
 */
public class SearchDetailsItemView extends RelativeLayout {

    private ImageView pageImageView;
    private TextView pageTextView;

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageImageView = findViewById(R.id.image_view);
        pageTextView = findViewById(R.id.text_view);
    }

    public void fillViewWithData(SearchDetailsItemViewAdapter searchDetailsItemViewAdapter) {
        pageTextView.setText(searchDetailsItemViewAdapter.pageText);
        // The request uses the application context, so it is not tied to an activity lifecycle.
        // The cover placeholder shows until the page image arrives. Loading into an image view
        // that a recycled cell reuses replaces Glide's earlier request for that view, so an old
        // page does not appear in the new cell.
        Glide.with(getContext().getApplicationContext())
                .load(searchDetailsItemViewAdapter.imageUrl)
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(pageImageView);
    }

    public static class SearchDetailsItemViewAdapter {
        public String imageUrl;
        public String pageText;
    }

    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {
        public SearchDetailItemViewHolder(SearchDetailsItemView searchDetailsItemView) {
            super(searchDetailsItemView);
        }
    }
}
