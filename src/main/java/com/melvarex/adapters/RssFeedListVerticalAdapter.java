/*
 * Feeds a vertical RecyclerView with one RSS article view for each entry in the list given at
 * construction. There is a single view type: onCreateViewHolder inflates the article layout
 * without setting any size, and onBindViewHolder fills the view with the entry at the bound
 * position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.rss.RssFeedArticleView;
import com.melvarex.views.rss.RssFeedArticleView.RssFeedArticleViewAdapter;
import com.melvarex.views.rss.RssFeedArticleView.RssFeedArticleViewHolder;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedArticleViewHolder> {

    /**
     * Held by reference, so the count and binding follow the list's current contents; the
     * RecyclerView learns of changes only through a notify call.
     */
    private List<RssFeedArticleViewAdapter> rssFeedArticleViewAdapters;

    public RssFeedListVerticalAdapter(List<RssFeedArticleViewAdapter> rssFeedArticleViewAdapters) {
        this.rssFeedArticleViewAdapters = rssFeedArticleViewAdapters;
    }

    @Override
    public int getItemCount() {
        return this.rssFeedArticleViewAdapters.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RssFeedArticleViewHolder holder, int position) {
        holder.rssFeedArticleView.fillViewWithData(rssFeedArticleViewAdapters.get(position));
    }

    @NonNull
    @Override
    public RssFeedArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RssFeedArticleView rssFeedArticleView = (RssFeedArticleView) inflater.inflate(R.layout.rss_feed_article_layout, parent, false);
        // Inflated with attachToRoot false because the RecyclerView attaches the view itself; no
        // minimum size is set here.
        return new RssFeedArticleViewHolder(rssFeedArticleView);
    }
}
