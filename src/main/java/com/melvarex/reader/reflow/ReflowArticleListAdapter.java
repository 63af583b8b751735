/*
 * Binds a list of article row data to RecyclerView rows built from ReflowArticleItemView. The
 * adapter keeps the caller's list reference, so the caller changes entries in that list and then
 * notifies the adapter.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

import java.util.List;

public class ReflowArticleListAdapter extends RecyclerView.Adapter<ReflowArticleItemView.ReflowArticleItemViewHolder> {

    private List<ReflowArticleItemView.ReflowArticleItemViewAdapter> reflowArticleItemViewAdapterList;

    public ReflowArticleListAdapter(List<ReflowArticleItemView.ReflowArticleItemViewAdapter> articles) {
        reflowArticleItemViewAdapterList = articles;
    }

    @Override
    public int getItemCount() {
        return reflowArticleItemViewAdapterList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReflowArticleItemView.ReflowArticleItemViewHolder reflowArticleItemViewHolder,
                                 int position) {
        // Each bind fully resets the row, including its background, so a recycled view does not
        // show stale content.
        reflowArticleItemViewHolder.itemView.fillViewWithData(reflowArticleItemViewAdapterList.get(position));
    }

    @NonNull
    @Override
    public ReflowArticleItemView.ReflowArticleItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The inflate call does not attach the row to the parent, because RecyclerView adds rows
        // itself. The cast requires the layout's root element to be a ReflowArticleItemView, or it
        // throws ClassCastException.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reflow_articles_row_layout, viewGroup, false);
        return new ReflowArticleItemView.ReflowArticleItemViewHolder((ReflowArticleItemView) v);
    }
}
