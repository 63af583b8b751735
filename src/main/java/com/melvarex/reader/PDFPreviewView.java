/*
 * Lays out one page preview: a thin selection bar on top, the thumbnail below it, a spinner
 * centred on the thumbnail while it loads, and the page number underneath. Its size comes only
 * from its minimum height, which the adapter sets to the list's height. The thumbnail's horizontal
 * placement comes from the alignment the load task sets after a bitmap arrives. The ImageView's
 * current drawable also serves as the record of which ThumbWorkerTask owns the view.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class PDFPreviewView extends ViewGroup {

    /**
     * Height-to-width ratio of the whole item, so a 350 px tall item is 200 px wide.
     */
    private static final float VIEW_RATIO = 1.75f;
    private View selectionIndicatorView;
    private TextView pageNumber;
    private ProgressBar thumbLoader;
    private ImageView imageView;
    private ThumbnailAlignment thumbnailAlignment;

    public PDFPreviewView(Context context) {
        super(context);
    }

    public PDFPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Returns null before inflation, and also once a real bitmap has replaced the AsyncDrawable.
     */
    public PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getThumbWorkerTask();
            }
        }
        return null;
    }

    public void hideLoader() {
        thumbLoader.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = (ImageView) findViewById(R.id.preview_image_view);
        pageNumber = (TextView) findViewById(R.id.preview_page_number);
        thumbLoader = (ProgressBar) findViewById(R.id.thumbLoader);
        // Starts centred; a recycled view keeps its last alignment until a new load sets one.
        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // Centred by default; TO_LEFT and TO_RIGHT pin the image to one edge of the item.
        int imageViewLeft = (width - imageView.getMeasuredWidth()) / 2;
        switch (thumbnailAlignment) {
            case TO_LEFT:
                imageViewLeft = 0;
                break;
            case TO_RIGHT:
                imageViewLeft = width - imageView.getMeasuredWidth();
                break;
            case CENTER:
            default:
                break;
        }
        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();
        // The margin is one twentieth of the height, 17 px for a 350 px item, and is used above
        // the selection bar and again between the bar and the image.
        int verticalMargin = (bottom - top) * 1 / 20;
        // The bar is laid out even when GONE, so the image's top does not move when the selection
        // changes.
        selectionIndicatorView.layout(imageViewLeft, verticalMargin, imageViewRight, verticalMargin +
                selectionIndicatorView.getMeasuredHeight());

        int imageViewTop = selectionIndicatorView.getBottom() + verticalMargin;
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();
        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        // The loader is centred on the image using half of each one's measured size.
        int thumbLoaderLeft = imageViewLeft + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int thumbLoaderTop = imageViewTop + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;
        int thumbLoaderRight = thumbLoaderLeft +
                thumbLoader.getMeasuredWidth();
        int thumbLoaderBottom = thumbLoaderTop +
                thumbLoader.getMeasuredHeight();
        thumbLoader.layout(thumbLoaderLeft, thumbLoaderTop, thumbLoaderRight, thumbLoaderBottom);

        // The page number is centred under the image, 10 dp below it.
        int left_ = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
        int top_ = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int right_ = left_ + pageNumber.getMeasuredWidth();
        int bottom_ = top_ + pageNumber.getMeasuredHeight();
        pageNumber.layout(left_, top_, right_, bottom_);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // size of the view is derived from its minimum height
        int measuredHeight = getMinimumHeight();
        // The measure specs are ignored entirely. Example: a minimum height of 350 gives width
        // 200, image width 190 and image height 257 after truncation.
        int measuredWidth = (int) (measuredHeight / VIEW_RATIO);
        int imageMeasuredWidth = (int) (measuredWidth * 0.95);
        int imageMeasuredHeight = (int) (imageMeasuredWidth * 1.3556701);
        // The selection bar matches the image width and is 3 dp tall.
        selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(imageMeasuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3),
                        MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(imageMeasuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageMeasuredHeight,
                        MeasureSpec.EXACTLY));
        // The page number takes its natural text size.
        pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
        thumbLoader.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22),
                        MeasureSpec.EXACTLY));
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setPositionText(int position) {
        pageNumber.setText(String.valueOf(position));
    }

    /**
     * GONE hides the bar, but onLayout still reserves its space.
     */
    public void setPreviewSelected(boolean selected) {
        if (selected) {
            selectionIndicatorView.setVisibility(VISIBLE);
        } else {
            selectionIndicatorView.setVisibility(GONE);
        }
    }

    /**
     * Only onLayout reads this value, and this setter does not request a new layout.
     */
    public void setThumbnailAlignment(ThumbnailAlignment thumbnailAlignment) {
        this.thumbnailAlignment = thumbnailAlignment;
    }

    public enum ThumbnailAlignment {
        TO_LEFT, TO_RIGHT, CENTER
    }

    /**
     * The item view itself must be a PDFPreviewView, or the cast in the constructor fails.
     */
    public static class PDFPreviewViewHolder extends RecyclerView.ViewHolder {
        private PDFPreviewView pdfPreviewView;

        public PDFPreviewViewHolder(View itemView) {
            super(itemView);
            pdfPreviewView = (PDFPreviewView) itemView;
        }

        public PDFPreviewView getPDFPreviewView() {
            return pdfPreviewView;
        }
    }
}
