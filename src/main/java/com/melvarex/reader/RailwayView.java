/*
 * Shows a horizontal strip of page thumbnails in a RecyclerView, with a cover thumbnail and a page
 * seek bar beneath it, and keeps the seek bar and the strip in step. The child views come from the
 * inflated layout by id and are wired in initViews once inflation finishes, so fillViewWithData
 * and the scrolling helpers work only after that. onMeasure gives the cover a fixed size, lets the
 * seek bar take the rest of the width and sizes the strip from the parent size, and onLayout then
 * stacks them, mirroring the bottom row when the seek bar is inverted. Taps go to a weakly held
 * RailwayViewCallback.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RailwayView extends ViewGroup {
    private ImageView coverThumbImageView;
    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * True only between the start and stop of a seek bar touch, so programmatic setProgress calls
     * never scroll the strip back.
     */
    private boolean isUserMovingSeekBar;
    /**
     * Copied from the adapter in fillViewWithData and read only in onLayout to put the cover on
     * the right and the seek bar to its left.
     */
    private boolean seekBarInverted;

    /**
     * The same list instance is handed to RailwayAdapter in initViews, so it must be changed in
     * place and never reassigned.
     */
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    /**
     * Held weakly so this view does not keep the callback owner alive; a referent of null means
     * taps are ignored.
     */
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;

    // Public interface
    // ======================================================================

    public static class RailwayViewAdapter {
        public String coverFilePath;
        public List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList = new ArrayList<>();
        public boolean isSeekbarInverted;
    }

    public interface RailwayViewCallback {
        void onCoverThumbClicked();
        void onPageClickedAtIndex(int index);
    }



    // Private Implementation
    // ======================================================================

    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs the recycler_view, pages_seek_bar and cover_thumb_image_view children from the
     * inflated layout; without them the findViewById results are null and the later calls fail.
     */
    private void initViews() {
        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);
        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(itemClickListener);
        RailwayAdapter railwayAdapter = new RailwayAdapter(railwayItemViewAdapterList);
        recyclerView.setAdapter(railwayAdapter);
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        seekBar = findViewById(R.id.pages_seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.incrementProgressBy(1);

        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        // Starts with an empty reference, so listeners can call get() before
        // setRailwayViewCallback without the field itself being null.
        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Scrolls so the item sits at a fraction of the width from the left edge, then sets the seek
     * bar directly, since the scroll listener ignores scrolls made while idle.
     */
    void centerRailwayAtPosition(int indexToCenter, boolean updateSeekbarProgress) {
        int orientation = getResources().getConfiguration().orientation;
        float coefficient = 0.5f;

        if (!updateSeekbarProgress) {
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                coefficient = 0.05f;
            else
                coefficient = 0.25f;
        }

        // For a 1000 px wide strip the offset is 500 when updateSeekbarProgress is true, else 50
        // in portrait or 250 in landscape.
        int offset = (int) (recyclerView.getWidth() * coefficient);

        linearLayoutManager.scrollToPositionWithOffset(indexToCenter, offset);

        // Update the seek bar progress
        int progress = 0;
        // Integer math: index 10 of 40 items with a max of 100 gives progress 25; an empty adapter
        // leaves progress at 0 instead of dividing by zero.
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount != 0)
            progress = indexToCenter * seekBar.getMax() / itemCount;

        seekBar.setProgress(progress);
    }


    // Public API
    // ======================================================================

    public void fillViewWithData(RailwayViewAdapter railwayViewAdapter) {
        // Only stored here; the mirrored placement takes effect on the next layout pass.
        seekBarInverted = railwayViewAdapter.isSeekbarInverted;

        // The cover is built from the bytes that readEncryptedBytesFromFile returns for the path,
        // shows the placeholder meanwhile, and is never written to Glide's disk cache.
        Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayViewAdapter.coverFilePath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(coverThumbImageView);

        if (!railwayItemViewAdapterList.isEmpty())
            railwayItemViewAdapterList.clear();
        // Copies the caller's items into the list the adapter already holds, then tells the
        // adapter to rebind all rows.
        railwayItemViewAdapterList.addAll(railwayViewAdapter.railwayItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Wiring happens here because the child views exist only once inflation has finished.
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The recycler view contains each page thumbnail as subviews
        // It is vertically centered together with the cover thumb block below it
        int topMargin = (bottom - top
                - (coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20))
                - recyclerView.getMeasuredHeight()) / 2;
        // Example at a density of 1: a height of 900, a cover of 85 and a strip of 580 give a top
        // of (900 - 105 - 580) / 2 = 107, so the strip spans 107 to 687.
        int bottomMargin = topMargin + recyclerView.getMeasuredHeight();
        int leftMargin = 0;
        int rightMargin = right - left;
        recyclerView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // The cover thumb imageview is under the recycler view
        leftMargin = Utils.convertDpToPx(getContext(), 10);
        // The cover is placed 10 dp below the strip, and 10 dp from the left edge, or from the
        // right edge when inverted.
        topMargin = recyclerView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        rightMargin = leftMargin + coverThumbImageView.getMeasuredWidth();
        bottomMargin = topMargin + coverThumbImageView.getMeasuredHeight();
        if (seekBarInverted) {
            rightMargin = right - left - Utils.convertDpToPx(getContext(), 10);
            leftMargin = rightMargin - coverThumbImageView.getMeasuredWidth();
        }
        coverThumbImageView.layout(leftMargin, topMargin, rightMargin, bottomMargin);

        // The seek bar is beside the cover thumb (to its left when inverted)
        // It is vertically centered on it
        leftMargin = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        rightMargin = leftMargin + seekBar.getMeasuredWidth();
        // Aligns the seek bar's vertical middle with the cover's middle, then derives its top from
        // its measured height.
        bottomMargin = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight() / 2
                + seekBar.getMeasuredHeight() / 2;
        topMargin = bottomMargin - seekBar.getMeasuredHeight();
        if (seekBarInverted) {
            // When inverted, the seek bar ends 10 dp left of the cover, which now sits at the
            // right edge.
            rightMargin = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
            leftMargin = rightMargin - seekBar.getMeasuredWidth();
        }
        seekBar.layout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The cover thumbnail has a fixed size of 60 x 85 dp
        int coverThumbWidth = 60;
        int coverThumbHeight = 85;
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),
                coverThumbWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),
                        coverThumbHeight), MeasureSpec.EXACTLY));

        // The seek bar width takes up the remaining space beside the cover thumb
        // Its height is whatever is defined in the seek bar layout / style for underlying image
        int seekBarWidth = parentWidth - (coverThumbImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));
        seekBar.measure(MeasureSpec.makeMeasureSpec(seekBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The recycler view height is the smaller of the parent width times 1.45
        // and the parent height minus the space left for the cover thumb and margins
        int maxRecyclerViewHeight = parentHeight - Utils.convertDpToPx(getContext(), 105);

        // Example at a density of 1, 400 x 900: 400 * 1.45 = 580 is below 795, so 580 is used, or
        // 551 on a tablet.
        int recyclerViewHeightForSinglePage = (int) (parentWidth * 1.45);
        int recyclerViewHeight = recyclerViewHeightForSinglePage <= maxRecyclerViewHeight ?
                recyclerViewHeightForSinglePage : maxRecyclerViewHeight;

        // We remove an additional 5%, but only on tablets
        if (getResources().getBoolean(R.bool.deviceIsATablet))
            recyclerViewHeight = recyclerViewHeight * 95 / 100;

        recyclerView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        // Finally update this view's size
        setMeasuredDimension(parentWidth,
                parentHeight);
    }

    public void setRailwayViewCallback(RailwayViewCallback callback) {
        railwayViewCallbackWeakReference = new WeakReference<>(callback);
    }



    // Listeners
    // ======================================================================

    private View.OnClickListener onCoverThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get() is read again on the next line; both reads must return non-null for the tap to
            // reach the callback.
            if (railwayViewCallbackWeakReference.get() != null)
                railwayViewCallbackWeakReference.get().onCoverThumbClicked();
        }
    };

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (railwayViewCallbackWeakReference.get() != null)
                railwayViewCallbackWeakReference.get().onPageClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) { }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // Latest RecyclerView scroll state, kept so onScrolled can tell user drags and flings
        // apart from idle, programmatic scrolls.
        private int scrollState;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolls made while idle, such as scrollToPositionWithOffset from the seek bar or
            // from centerRailwayAtPosition, leave the progress alone, which avoids a feedback
            // loop.
            if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                // The progress is the scroll offset relative to the maximum scroll,
                // which is the horizontal scroll range minus the recycler view width
                float scrollRange = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
                // Example: a range of 3000, a width of 1000 and an offset of 1000 give 0.5, so
                // half the max; with nothing to scroll, 0 / 0f is NaN and the int cast gives 0.
                float progress = recyclerView.computeHorizontalScrollOffset() / scrollRange;
                seekBar.setProgress((int) (progress * seekBar.getMax()));
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isUserMovingSeekBar) {
                // Approximates how many items fit in view, minus one: a width of 1000 over a range
                // of 4000 with 20 items gives 5 - 1 = 4.
                int numberOfVisibleItems = (int) ((float) recyclerView.getWidth() / recyclerView.computeHorizontalScrollRange()
                        * recyclerView.getAdapter().getItemCount() - 1);
                // Maps progress onto the first index that can still fill the view: with 20 items
                // and 4 visible, full progress gives 16, placed flush at the left edge.
                int indexToCenter = (int) (progress / (float) seekBar.getMax() * (recyclerView.getAdapter().getItemCount() - numberOfVisibleItems));
                linearLayoutManager.scrollToPositionWithOffset(indexToCenter, 0);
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

}
