/*
 * Shows one search result row: a page thumbnail, a page label and a context snippet. The row
 * caches its three child views in onFinishInflate, and fillViewWithData then copies a plain holder
 * object into them. The row must be inflated from a layout with those child ids before it is
 * filled, or the cached fields are still null. The nested ViewHolder wraps the row so a
 * RecyclerView can recycle it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;

public class ReaderSearchListItemView extends RelativeLayout {
    private ImageView pageThumbImageView;
    private TextView pageNumberTextView;
    private TextView contextTextView;

    public ReaderSearchListItemView(Context context) {
        super(context);
    }

    public ReaderSearchListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes pageNumber as zero-based and adds one for display, so pageNumber 0 is shown as page 1
     * through the page_number format string. The thumbnail bytes are read by
     * GenericFileUtils.readEncryptedBytesFromFile on the calling thread before Glide is called.
     * Glide skips the disk cache, keeps the memory cache, and shows cover_placeholder until the
     * image is ready.
     */
    public void fillViewWithData(ReaderSearchListItemViewAdapter adapter){
        // page_number_text_view
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber+1));

        // context
        contextTextView.setText(adapter.context);

        // thumb
        Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.cover_placeholder)
                ).into(pageThumbImageView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ids are looked up once, after the children exist, so later fills need no
        // findViewById.
        pageThumbImageView = findViewById(R.id.page_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        contextTextView = findViewById(R.id.context_text_view);
    }

    /**
     * Plain data holder for one result row; the row reads its public fields directly.
     */
    public static class ReaderSearchListItemViewAdapter{
        public int pageNumber;
        public String thumbFilePath;
        public SpannableStringBuilder context;

        /**
         * Two holders are equal when their context text matches by content, compared through
         * TextUtils.equals; page number and thumbnail path are ignored, so the same snippet on two
         * different pages counts as equal.
         */
        @Override
        public boolean equals(Object o) {
            return (o != null && this.getClass() == o.getClass() && TextUtils.equals(((ReaderSearchListItemViewAdapter)o).context, this.context));
        }
    }

    public static class ReaderSearchListItemViewHolder extends RecyclerView.ViewHolder {
        public ReaderSearchListItemView readerSearchListItemView;

        public ReaderSearchListItemViewHolder(ReaderSearchListItemView readerSearchListItemView) {
            super(readerSearchListItemView);
            this.readerSearchListItemView = readerSearchListItemView;
        }
    }
}
