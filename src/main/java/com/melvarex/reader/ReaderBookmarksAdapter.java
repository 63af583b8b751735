/*
 * Feeds a list of bookmark records into a RecyclerView, one ReaderBookmarkItemView per row
 * inflated from reader_bookmark_item_layout. The list is held by reference, so the item count and
 * bound data follow whatever the caller's list holds at bind time. One delete listener is shared
 * by all rows and tells them apart by the position tag set on each bind.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

import java.util.List;

public class ReaderBookmarksAdapter extends RecyclerView.Adapter<ReaderBookmarkItemView.ReaderBookmarkItemViewHolder> {
    private List<? extends ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList;
    private View.OnClickListener deleteBookmarkClickListener;

    public ReaderBookmarksAdapter(List<? extends ReaderBookmarkItemView.ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList,
                                  View.OnClickListener deleteBookmarkClickListener) {
        this.readerBookmarkViewAdapterList = readerBookmarkViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @NonNull
    @Override
    public ReaderBookmarkItemView.ReaderBookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ReaderBookmarkItemView readerBookmarkItemView = (ReaderBookmarkItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_bookmark_item_layout, parent, false);
        // Each row is given at least the parent's measured width, so short rows still span the
        // list.
        readerBookmarkItemView.setMinimumWidth(parent.getMeasuredWidth());

        return new ReaderBookmarkItemView.ReaderBookmarkItemViewHolder(readerBookmarkItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderBookmarkItemView.ReaderBookmarkItemViewHolder holder, int position) {
        // The tag is rewritten on every bind because recycled rows move between positions.
        holder.readerBookmarkItemView.setDeleteButtonTag(position);
        holder.readerBookmarkItemView.fillViewWithData(readerBookmarkViewAdapterList.get(position));
        holder.readerBookmarkItemView.setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
    }

    @Override
    public int getItemCount() {
        return readerBookmarkViewAdapterList.size();
    }
}
