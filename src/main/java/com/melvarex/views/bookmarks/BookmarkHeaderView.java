/*
 * Fills the header row of one issue from the same BookmarkItemViewAdapter data that bookmark cells
 * use, reading only thumbFilePath and label. Both child views are found in onFinishInflate, so
 * fillViewWithData works only on a view inflated from a layout holding both ids. The thumbnail
 * path is handed to ThumbnailManager to load into the image view, while the title is set directly.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.utils.ThumbnailManager;

/**
 * Full-width row above the bookmarks of one issue: the thumbnail of its first page and its name.
 */
public class BookmarkHeaderView extends RelativeLayout {

    private ImageView issueThumbImageView;
    private TextView issueTitleTextView;

    public BookmarkHeaderView(Context context) {
        super(context);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * pageNumber and isHeader are not read here, since a header row shows no page.
     */
    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter bookmarkItemViewAdapter) {
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(bookmarkItemViewAdapter.thumbFilePath, issueThumbImageView);
        issueTitleTextView.setText(bookmarkItemViewAdapter.label);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If either id is missing from the layout, the field stays null and the later setText or
        // image load throws.
        issueThumbImageView = findViewById(R.id.issue_thumb_image_view);
        issueTitleTextView = findViewById(R.id.title_text_view);
    }

    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {
        public BookmarkHeaderHolder(BookmarkHeaderView bookmarkHeaderView) {
            super(bookmarkHeaderView);
        }
    }
}
