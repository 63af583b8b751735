package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the bookmarks of every issue on storage: a full-width header cell before each run of
 * bookmarks of one issue, then one cell per bookmark. Indexes given to the callback are positions
 * in the grid, headers included.
 */
public class BookmarksView extends FrameLayout {

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int rawIndex);

        void onDeleteButtonClickedAtIndex(int rawIndex);
    }

    private RecyclerView recyclerView;
    /**
     * Shared with the adapter: refilled in place, never replaced.
     */
    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    /**
     * Held weakly: the fragment keeps the callback alive.
     */
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference = new WeakReference<>(null);

    private OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the cell position set by the adapter at bind time.
            int rawIndex = (Integer) view.getTag(R.string.view_tag_key);
            if (rawIndex >= bookmarkItemViewAdapterList.size()) {
                return;
            }
            if (bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex(rawIndex);
            }
        }
    };

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (position >= 0 && bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public BookmarksView(Context context) {
        super(context);
    }

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        bookmarkItemViewAdapterList = new ArrayList<>();

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.number_of_columns));
        // A header cell takes the whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return bookmarkItemViewAdapterList.get(position).isHeader ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.setAdapter(new BookmarksAdapter(bookmarkItemViewAdapterList, deleteBookmarkClickListener));
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        this.bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        return bookmarkItemViewAdapterList;
    }

    /**
     * Replaces the cells. Every cell is rebound, so the delete buttons' position tags follow.
     */
    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapters) {
        bookmarkItemViewAdapterList.clear();
        bookmarkItemViewAdapterList.addAll(bookmarkItemViewAdapters);
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
