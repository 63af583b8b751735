/*
 * Feeds a horizontal RecyclerView with one RSS feed item view for each entry in the list given at
 * construction. Every view is inflated from one layout and filled on bind from the entry at its
 * position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.overview.RssFeedItemView.RssFeedItemViewAdapter;
import com.melvarex.views.overview.RssFeedItemView.RssFeedItemViewHolder;

import java.util.List;

public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemViewHolder> {

    private List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters;

    public RssFeedListHorizontalAdapter(List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters) {
        this.rssFeedItemsViewAdapters = rssFeedItemsViewAdapters;
    }

    @Override
    public int getItemCount() {
        return this.rssFeedItemsViewAdapters.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RssFeedItemViewHolder holder, int position) {
        // The holder exposes the item view through its rssFeedItemViewHolder field; the list is
        // read by position, so every bound position must exist in it.
        holder.rssFeedItemViewHolder.fillViewWithData(rssFeedItemsViewAdapters.get(position));
    }

    @NonNull
    @Override
    public RssFeedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RssFeedItemView rssFeedItemView = (RssFeedItemView) inflater.inflate(R.layout.rss_feed_item_layout, parent, false);
        // Each item takes at least the parent's measured height, so it spans the strip vertically;
        // a parent that has not been measured gives 0 and so no minimum.
        rssFeedItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new RssFeedItemViewHolder(rssFeedItemView);
    }
}
