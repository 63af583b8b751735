package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.utils.ThumbnailManager;

/**
 * Grid cell of one bookmark: the page thumbnail, the bookmark label, the page number and a delete
 * button. Its children are looked up in onFinishInflate, so the setters only work on an inflated
 * view.
 */
public class BookmarkItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView;
    private TextView pageNumberTextView;
    private ImageView deleteBookmarkButton;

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
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(bookmarkItemViewAdapter.thumbFilePath, pageThumbImageView);
        bookmarkTitleTextView.setText(bookmarkItemViewAdapter.label);
        // pageNumber is already 1-based here (BookmarksFragment adds one).
        pageNumberTextView.setText(getContext().getString(R.string.page_number, bookmarkItemViewAdapter.pageNumber));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageThumbImageView = findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = findViewById(R.id.delete_bookmark_image_view);
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    public void setDeleteBookmarkOnClickListener(OnClickListener onClickListener) {
        deleteBookmarkButton.setOnClickListener(onClickListener);
    }

    /**
     * Stores the adapter position under R.string.view_tag_key: the one delete listener shared by
     * all cells tells them apart by this tag.
     */
    public void setDeleteButtonTag(int tag) {
        deleteBookmarkButton.setTag(R.string.view_tag_key, tag);
    }

    // Keeps the grid from taking the touches of the delete button for a cell tap
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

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
