package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.reader.ReaderBookmarkItemView;


/**
 * Grid cell of one bookmark: the reader's bookmark row (page thumbnail, label, page number, delete
 * button) in the bookmarks grid.
 */
public class BookmarkItemView extends ReaderBookmarkItemView {

    public BookmarkItemView(Context context) {
        super(context);
    }

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        ReaderBookmarkViewAdapter readerBookmarkViewAdapter = new ReaderBookmarkViewAdapter();
        readerBookmarkViewAdapter.thumbFilePath = bookmarkItemViewAdapter.thumbFilePath;
        readerBookmarkViewAdapter.label = bookmarkItemViewAdapter.label;
        // pageNumber is already 1-based here (BookmarksFragment adds one); the reader's row counts from 0.
        readerBookmarkViewAdapter.pageNumber = bookmarkItemViewAdapter.pageNumber - 1;
        fillViewWithData(readerBookmarkViewAdapter);
    }

    /**
     * Takes any View, because header cells (BookmarkHeaderView) use a subclass of this holder.
     */
    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {
        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Data of one grid cell. A header cell shows the issue (label = issue name, thumbnail of its
     * first page); a bookmark cell its label and 1-based page number. thumbFilePath is read by
     * ThumbnailManager.
     */
    public static class BookmarkItemViewAdapter {
        public boolean isHeader;
        public String thumbFilePath;
        public String label;
        public int pageNumber;
    }
}
