/*
 * Lays out a horizontal strip of page previews above a small cover thumbnail and a seek bar, and
 * keeps the strip and the seek bar in step. After inflation, initViews finds the three children by
 * id and attaches the scroll and seek-bar listeners, so the layout XML must supply them. Scrolling
 * the strip by hand moves the seek bar in proportion to the scroll offset. Dragging the seek bar
 * scrolls the strip to a matching item. centerCheminDeFerAtPosition jumps to an item and sets the
 * progress directly. The isUserMovingSeekBar flag and the scroll-state check keep each direction
 * from feeding back into the other.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.utils.ThumbnailManager;

public class CheminDeFerView extends ViewGroup {

    public RecyclerView recyclerView;
    public LinearLayoutManager linearLayoutManager;
    public ImageView coverThumbImageView;
    private SeekBar seekBar;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; progress changes made from
     * code outside that window do not scroll the list.
     */
    private boolean isUserMovingSeekBar;
    /**
     * When set, onLayout moves the cover to the right edge and places the seek bar to its left.
     */
    private boolean seekBarInverted;

    public CheminDeFerView(Context context) {
        super(context);
    }

    public CheminDeFerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheminDeFerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onFinishInflate, so the children must already be inflated for these lookups to
     * find them.
     */
    private void initViews() {
        setClickable(true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        seekBar = (SeekBar) findViewById(R.id.pages_seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.incrementProgressBy(1);

        coverThumbImageView = (ImageView) findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * Keeps the last scroll state itself because onScrolled is not given it.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        private int scrollState;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only scrolls made while dragging or settling update the seek bar, so a jump made
            // from code while idle leaves the progress that code set.
            if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                // Scrollable distance is the content width minus the visible width. For example, a
                // 5000 px range in a 1000 px view leaves 4000 px, and an offset of 1000 px gives
                // 0.25, which on a seek bar with max 100 sets progress 25.
                float horizontalScrollRange = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
                float horizontalScrollOffset = recyclerView.computeHorizontalScrollOffset();
                float percentHorizontalScroll = horizontalScrollOffset / horizontalScrollRange;
                seekBar.setProgress((int) (percentHorizontalScroll * seekBar.getMax()));
            }
        }
    };

    /**
     * Scrolls so the item at position starts offset times the view width from the left edge, then
     * sets the seek bar from the position rather than from pixels. For example, width 1000 and
     * offset 0.5 give 500 px, and position 10 of 40 items with max 100 gives 10 * 100 / 40 = 25.
     * Multiplying before dividing keeps integer division from truncating to zero, and an empty
     * adapter yields progress 0.
     */
    void centerCheminDeFerAtPosition(int position, float offset) {
        int pixelOffset = (int) (recyclerView.getWidth() * offset);
        linearLayoutManager.scrollToPositionWithOffset(position, pixelOffset);
        int itemCount = recyclerView.getAdapter().getItemCount();
        int newProgress = itemCount == 0 ? 0 : (position * seekBar.getMax() / itemCount);
        seekBar.setProgress(newProgress);
    }

    /**
     * Converts an adapter position to a child index by subtracting the first visible position, so
     * it only reaches items currently attached as children.
     */
    protected PDFPreviewView getPDFPreviewViewAtIndex(int index) {
        return (PDFPreviewView) recyclerView.getChildAt(index - linearLayoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The strip spans the full width from the top, at the height chosen in onMeasure.
        int rv_top = 0;
        int rv_bottom = rv_top + recyclerView.getMeasuredHeight();
        recyclerView.layout(0, 0, r - l, rv_bottom);

        // By default the cover sits 10 dp from the left and bottom edges.
        int coverImageView_left = Utils.convertDpToPx(getContext(), 10);
        int coverImageView_right = coverImageView_left + coverThumbImageView.getMeasuredWidth();
        int coverImageView_bottom = (b - t) - Utils.convertDpToPx(getContext(), 10);
        int coverImageView_top = coverImageView_bottom - coverThumbImageView.getMeasuredHeight();

        if (seekBarInverted) {
            coverImageView_right = (r - l) - Utils.convertDpToPx(getContext(), 10);
            coverImageView_left = coverImageView_right - coverThumbImageView.getMeasuredWidth();
        }

        coverThumbImageView.layout(coverImageView_left, coverImageView_top, coverImageView_right, coverImageView_bottom);

        // The seek bar starts 10 dp past the cover and is vertically centred on it; these reads
        // use the bounds just assigned, so the cover must be laid out first.
        int left = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int right = left + seekBar.getMeasuredWidth();
        int bottom = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight() / 2 + seekBar.getMeasuredHeight() / 2;
        int top = bottom - seekBar.getMeasuredHeight();

        // When inverted, the seek bar instead ends 10 dp before the cover's left edge.
        if (seekBarInverted) {
            right = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
            left = right - seekBar.getMeasuredWidth();
        }

        seekBar.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);

        // The strip gets exactly three quarters of the height, and the cover and seek bar sit in
        // the space below.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(widthMeasuredSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (heightMeasuredSize * 0.75f), MeasureSpec.EXACTLY));

        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY));

        // The seek bar's width leaves room for two cover widths, 80 dp in total at these sizes,
        // and its height is left to the seek bar.
        seekBar.measure(MeasureSpec.makeMeasureSpec(widthMeasuredSize - coverThumbImageView.getMeasuredWidth() * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /* BEGIN Listeners */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only touch-driven changes scroll the list; progress set by onScrolled or
            // centerCheminDeFerAtPosition is ignored here, which keeps the two listeners from
            // driving each other.
            if (isUserMovingSeekBar) {
                // Estimates one screenful of items from the ratio of view width to content width,
                // minus one. For example, width 1000, range 5000 and 40 items give 0.2 * 40 - 1 =
                // 7, so full progress scrolls to item 33 rather than item 40.
                int horizontalSlidingRange = (int) (((float) recyclerView.getWidth() / recyclerView.computeHorizontalScrollRange()) * recyclerView.getAdapter().getItemCount() - 1);
                int newPosition = (int) (((float) progress / seekBar.getMax()) * (recyclerView.getAdapter().getItemCount() - horizontalSlidingRange));
                linearLayoutManager.scrollToPositionWithOffset(newPosition, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = false;
        }
    };
    /* END */

    void setCoverThumbFilePath(String coverFilePath) {
        // Loads asynchronously into the cover view, which initViews must already have found.
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(coverFilePath, coverThumbImageView);
    }

    /**
     * Takes effect at the next layout pass, because this setter does not request one.
     */
    protected void setSeekBarInverted(boolean seekBarInverted) {
        this.seekBarInverted = seekBarInverted;
    }
}
