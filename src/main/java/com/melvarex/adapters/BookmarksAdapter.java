/*
 * Feeds a RecyclerView from one list of bookmark entries: each entry flagged isHeader becomes a
 * header row, and every other entry becomes a bookmark row with a delete button. getItemViewType
 * picks the type from that flag, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder casts the holder's view back to the same type and fills it. Bookmark rows also
 * get their position as the delete button's tag and the listener supplied at construction.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkHeaderView.BookmarkHeaderHolder;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewAdapter;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewHolder;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemViewHolder> {

    /**
     * Distinct view-type ids for the two row kinds; only the fact that they differ matters.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_DEFAULT = 2;

    private List<BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(List<BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position must lie within the list, because get throws for an index outside it.
        if (bookmarkItemViewAdapterList.get(position).isHeader) {
            return TYPE_HEADER;
        } else {
            return TYPE_DEFAULT;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkItemViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) holder.itemView;
            bookmarkHeaderView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        } else {
            BookmarkItemView bookmarkItemView  = (BookmarkItemView) holder.itemView;
            // The tag holds the position at bind time, so the shared delete listener can read
            // which entry was tapped.
            bookmarkItemView.setDeleteButtonTag(position);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
            bookmarkItemView.setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
        }
    }

    @NonNull
    @Override
    public BookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) inflater.inflate(R.layout.bookmark_header_layout, parent, false);
            // BookmarkHeaderHolder is returned as a BookmarkItemViewHolder, so it must be a
            // subtype of it; that lets both row kinds share one holder type.
            return new BookmarkHeaderHolder(bookmarkHeaderView);
        } else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) inflater.inflate(R.layout.bookmark_item_layout, parent, false);
            return new BookmarkItemViewHolder(bookmarkItemView);
        }
    }
}
