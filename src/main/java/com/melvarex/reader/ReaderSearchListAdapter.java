/*
 * RecyclerView adapter with one row per entry of the list it is given. Each row is a freshly
 * inflated ReaderSearchListItemView, and binding hands the entry to the view's fillViewWithData.
 * The list is stored by reference rather than copied, so the item count always reflects the
 * caller's current list.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

import java.util.List;

public class ReaderSearchListAdapter extends RecyclerView.Adapter<ReaderSearchListItemView.ReaderSearchListItemViewHolder> {

    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    public ReaderSearchListAdapter(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList) {
        this.readerSearchListItemViewAdaptersList = readerSearchListItemViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        return readerSearchListItemViewAdaptersList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderSearchListItemView.ReaderSearchListItemViewHolder holder, int position) {
        holder.readerSearchListItemView.fillViewWithData(readerSearchListItemViewAdaptersList.get(position));
    }

    @NonNull
    @Override
    public ReaderSearchListItemView.ReaderSearchListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of the inflated layout must be a ReaderSearchListItemView or this cast fails.
        ReaderSearchListItemView readerSearchListItemView = (ReaderSearchListItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_search_item_layout, parent, false);

        // The minimum width is taken from the RecyclerView's measured width, so each row is at
        // least as wide as the list.
        readerSearchListItemView.setMinimumWidth(parent.getMeasuredWidth());

        return new ReaderSearchListItemView.ReaderSearchListItemViewHolder(readerSearchListItemView);
    }
}
