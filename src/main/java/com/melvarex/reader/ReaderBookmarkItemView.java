/*
 * Shows one bookmark row: a page thumbnail loaded asynchronously, the bookmark label, a one-based
 * page number, and a delete button. The child views are looked up in onFinishInflate, so
 * fillViewWithData and the delete-button setters need the view to have been inflated from its
 * layout. The nested ViewHolder wraps the row for a RecyclerView, and ReaderBookmarkViewAdapter is
 * the plain data record each row is filled from.
 */
package com.melvarex.reader;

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

public class ReaderBookmarkItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView;
    private TextView pageNumberTextView;
    private ImageView deleteBookmarkButton;

    public ReaderBookmarkItemView(final Context context) {
        super(context);
    }

    public ReaderBookmarkItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarkItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The stored page number is zero-based; it is shown plus one, so page 0 reads as page 1 in the
     * formatted string.
     */
    public void fillViewWithData(ReaderBookmarkViewAdapter readerBookmarkViewAdapter) {
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(readerBookmarkViewAdapter.thumbFilePath, pageThumbImageView);
        bookmarkTitleTextView.setText(readerBookmarkViewAdapter.label);
        pageNumberTextView.setText(getContext().getString(R.string.page_number, readerBookmarkViewAdapter.pageNumber + 1));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageThumbImageView = (ImageView) findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = (TextView) findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = (ImageView) findViewById(R.id.delete_bookmark_image_view);
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    public void setDeleteBookmarkOnClickListener(OnClickListener onClickListener) {
        deleteBookmarkButton.setOnClickListener(onClickListener);
    }

    /**
     * The row position is stored under the key R.string.view_tag_key so one shared click listener
     * can read which row's delete button was pressed.
     */
    public void setDeleteButtonTag(int tag) {
        deleteBookmarkButton.setTag(R.string.view_tag_key, tag);
    }

    // Keeps the parent from intercepting touches on the delete button
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed, so the button's click listener still
            // runs after the parent is told not to steal the gesture.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    public static class ReaderBookmarkItemViewHolder extends RecyclerView.ViewHolder {
        public ReaderBookmarkItemView readerBookmarkItemView;

        public ReaderBookmarkItemViewHolder(final ReaderBookmarkItemView readerBookmarkItemView) {
            super(readerBookmarkItemView);
            this.readerBookmarkItemView = readerBookmarkItemView;
        }
    }

    /**
     * Public fields are read directly by fillViewWithData; no validation or defaults beyond
     * Java's.
     */
    public static class ReaderBookmarkViewAdapter {
        public String label;
        public int pageNumber;
        public String thumbFilePath;
    }

    /**
     * The row data of ReaderBookmarkViewAdapter under the name ReaderBookmarksFragment and
     * ReaderBookmarksView use.
     */
    public static class ReaderBookmarkItemViewAdapter extends ReaderBookmarkViewAdapter {
    }
}
