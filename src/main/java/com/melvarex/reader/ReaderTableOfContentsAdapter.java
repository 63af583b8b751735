/*
 * Adapts a list of table-of-contents holders to RecyclerView rows. The list is kept by reference,
 * so the item count is always its current size, and changes made by the owner appear once the
 * owner notifies. Each bind passes the holder at that position to the row's fillViewWithData, and
 * each new row is inflated from the item layout.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

import java.util.List;

public class ReaderTableOfContentsAdapter extends RecyclerView.Adapter<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder> {
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

    public ReaderTableOfContentsAdapter(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList){
        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapterList;
    }

    @Override
    public int getItemCount() {
        return readerTableOfContentsItemViewAdapter.size();
    }

    @Override
    public void onBindViewHolder(ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder readerTableOfContentsItemViewHolder, int position) {
        readerTableOfContentsItemViewHolder.readerTableOfContentsItemView.fillViewWithData(readerTableOfContentsItemViewAdapter.get(position));
    }

    @Override
    public ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the item layout's root to be a ReaderTableOfContentsItemView;
        // attachToRoot is false because RecyclerView attaches rows itself.
        ReaderTableOfContentsItemView readerTableOfContentsItemView = (ReaderTableOfContentsItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_table_of_contents_item_layout, parent, false);
        return new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder(readerTableOfContentsItemView);
    }
}
