/*
 * Draws a layer over a cover image that shows download state: a download icon while waiting, a
 * circular progress bar with either a percentage label or a pause/play button, and a selection
 * check mark. State lives in a caller-supplied CoverLayerViewAdapter. fillViewWithData copies it
 * onto the child views, and the setters then update the views and also write back into that same
 * adapter, so fillViewWithData must run before any setter, hideLayer, showLayer or isChecked,
 * since they all dereference it. Taps on the pause button reach the adapter's callback through a
 * weak reference. onMeasure sizes children from the width according to the CoverSize, and onLayout
 * stretches the shade and centres the rest.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CoverLayerView extends ViewGroup {
    public interface CoverLayerViewCallback {
        void onRestartDownloadButtonClicked();

        void onStopDownloadButtonClicked();
    }

    /**
     * Mutable state shared with the caller: the view writes isProgressVisible, isPaused, progress,
     * isChecked, isWaitingForDownload and coverLayerVisible back into this instance.
     */
    public static class CoverLayerViewAdapter {
        public boolean isPaused;
        public boolean isProgressVisible;
        public int progress;
        public boolean isWaitingForDownload;
        public boolean coverLayerVisible;
        /**
         * Besides receiving taps, a null callback makes setProgress show the percentage label
         * instead of the pause button.
         */
        public CoverLayerViewCallback coverLayerViewCallback;
        public boolean checkVisible;
        public boolean isChecked;

    }

    private CoverSize coverSize;
    private View layerOverCoverView;
    private ProgressBar circularProgressBar;
    private ImageView pauseImageView;
    private TextView percentageTextView;
    private ImageView downloadImageView;
    private ImageView checkImageView;
    private CoverLayerViewAdapter coverLayerViewAdapter;
    /**
     * Starts as an empty reference in initView, so onClick simply returns when no data has been
     * bound yet or the callback has been collected.
     */
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference;
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (coverLayerViewCallbackWeakReference.get() == null)
                return;

            // The adapter's paused flag picks the action: paused means the button shows ic_play
            // and a tap restarts, otherwise it shows ic_pause and a tap stops.
            if (coverLayerViewAdapter.isPaused) {
                coverLayerViewCallbackWeakReference.get().onRestartDownloadButtonClicked();
            }
            else {
                coverLayerViewCallbackWeakReference.get().onStopDownloadButtonClicked();
            }
        }
    };

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverLayerView(Context context) {
        super(context);
        initView();
    }

    /**
     * Places the child at its measured size centred in a width by height box at the origin; e.g.
     * width 200 and child 50 gives left 75, right 125, and a child larger than the box overflows
     * equally on both sides.
     */
    private void centerViewInParent(View view, int width, int height) {
        int horizontalPadding = (width - view.getMeasuredWidth()) / 2;
        int verticalPadding = (height - view.getMeasuredHeight()) / 2;
        int viewLeft = 0 + horizontalPadding;
        int viewTop = 0 + verticalPadding;
        int viewRight = viewLeft + view.getMeasuredWidth();
        int viewBottom = viewTop + view.getMeasuredHeight();
        view.layout(viewLeft, viewTop, viewRight, viewBottom);
    }

    private void initView() {
        // attachToRoot true adds the inflated children to this group, which is what lets the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.cover_layer_layout, this, true);
        layerOverCoverView = findViewById(R.id.layer_over_cover_view);
        circularProgressBar = findViewById(R.id.circular_progress_bar);
        pauseImageView = findViewById(R.id.pause_image_view);
        pauseImageView.setOnClickListener(onClickListener);
        downloadImageView = findViewById(R.id.download_image_view);
        percentageTextView = findViewById(R.id.percentage_text_view);
        checkImageView = findViewById(R.id.check_image_view);
        // Stays NORMAL until setCoverSize is called.
        coverSize = CoverSize.NORMAL;
        coverLayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Hides the four download-state views only; the check mark and the shade are left as they are.
     */
    private void resetLayerView() {
        circularProgressBar.setVisibility(GONE);
        percentageTextView.setVisibility(GONE);
        pauseImageView.setVisibility(GONE);
        downloadImageView.setVisibility(GONE);
    }

    /**
     * resetLayerView runs first, then setWaitingForDownload resets again and may show the download
     * icon. Progress and pause are applied only when progress is visible and not waiting.
     * setCheckVisible comes after them so its dimming reaches views just made visible. When
     * waiting is true, setWaitingForDownload sets coverLayerVisible, so a later
     * setCheckVisible(false) makes the layer visible even if the adapter said otherwise.
     */
    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        resetLayerView();
        this.coverLayerViewAdapter = coverLayerViewAdapter;
        checkImageView.setVisibility(GONE);

        setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);
        if (coverLayerViewAdapter.isProgressVisible && !coverLayerViewAdapter.isWaitingForDownload) {
            setProgress(coverLayerViewAdapter.progress);
            setPaused(coverLayerViewAdapter.isPaused);
        }
        setCheckVisible(coverLayerViewAdapter.checkVisible);
        setChecked(coverLayerViewAdapter.isChecked);

        coverLayerViewCallbackWeakReference = new WeakReference<>(coverLayerViewAdapter.coverLayerViewCallback);
    }

    /**
     * While the check mark shows, the layer stays visible, but the cleared flags make a later
     * setCheckVisible(false) hide it.
     */
    public void hideLayer() {
        resetLayerView();
        if (!coverLayerViewAdapter.checkVisible)
            setVisibility(GONE);
        coverLayerViewAdapter.isProgressVisible = false;
        coverLayerViewAdapter.coverLayerVisible = false;
    }

    public boolean isChecked() {
        return coverLayerViewAdapter.isChecked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes are relative to this view, so children are placed from 0,0; the shade fills the
        // whole area.
        int width = r - l;
        int height = b - t;
        layerOverCoverView.layout(0, 0, width, height);
        centerViewInParent(circularProgressBar, width, height);
        centerViewInParent(pauseImageView, width, height);
        centerViewInParent(downloadImageView, width, height);
        centerViewInParent(percentageTextView, width, height);
        centerViewInParent(checkImageView, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored: the spec sizes become both the children's base and this view's
        // own measured size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //Mesure le layerOverCoverView
        layerOverCoverView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        //part d or = 1 / 2.618 = 0.38
        int buttonSizeInConstraintHeight = (int) (0.381966011231047 * width);
        // Worked example, width 200: base is (int)(0.381966 * 200) = 76. NORMAL gives a progress
        // bar of 190 and a check of 76, LARGE a bar of 114 with the base (and so the check)
        // divided by GenericConst.GOLDEN_RATIO, and any other size uses 76 for both.
        int progressBarSize;
        int checkImageViewDimension;
        if (this.coverSize == CoverSize.NORMAL) {
            progressBarSize = buttonSizeInConstraintHeight * 5 / 2;
            checkImageViewDimension = buttonSizeInConstraintHeight;
        } else if (this.coverSize == CoverSize.LARGE) {
            progressBarSize = buttonSizeInConstraintHeight * 3 / 2;
            buttonSizeInConstraintHeight = (int) (buttonSizeInConstraintHeight / GenericConst.GOLDEN_RATIO);
            checkImageViewDimension = buttonSizeInConstraintHeight;
        } else {
            progressBarSize = buttonSizeInConstraintHeight;
            checkImageViewDimension = buttonSizeInConstraintHeight;
        }
        //mesurer le circular progress bar
        circularProgressBar.measure(MeasureSpec.makeMeasureSpec(progressBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(progressBarSize, MeasureSpec.EXACTLY));
        checkImageView.measure(MeasureSpec.makeMeasureSpec(checkImageViewDimension, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(checkImageViewDimension, MeasureSpec.EXACTLY));
        // Done after the check is measured, so the pause and download buttons are one GOLDEN_RATIO
        // step smaller than the check, or two steps smaller than the base for LARGE.
        buttonSizeInConstraintHeight = (int) (buttonSizeInConstraintHeight / GenericConst.GOLDEN_RATIO);

        pauseImageView.measure(MeasureSpec.makeMeasureSpec(buttonSizeInConstraintHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSizeInConstraintHeight, MeasureSpec.EXACTLY));
        downloadImageView.measure(MeasureSpec.makeMeasureSpec(buttonSizeInConstraintHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSizeInConstraintHeight, MeasureSpec.EXACTLY));
        //mesurer le pourcentageTextView
        percentageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The percentage text keeps its natural size, and every other child gets exact sizes
        // above.
        setMeasuredDimension(width, height);
    }

    /**
     * Showing the check dims the progress, pause and download views to 0.38 alpha and disables the
     * pause button, so taps cannot reach the callback. Only views visible at call time are
     * touched.
     */
    protected void setCheckVisible(boolean checkVisible) {
        if (!checkVisible) {
            checkImageView.setVisibility(GONE);
            if (circularProgressBar.getVisibility() == VISIBLE)
                circularProgressBar.setAlpha(1f);
            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(1f);
                pauseImageView.setEnabled(true);
            }
            if (downloadImageView.getVisibility() == VISIBLE) {
                downloadImageView.setAlpha(1f);
            }
            // Without the check, visibility falls back to the adapter's coverLayerVisible flag.
            setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        } else {
            // The check mark forces the whole layer visible even when coverLayerVisible is false.
            if (getVisibility() != VISIBLE)
                setVisibility(VISIBLE);
            checkImageView.setVisibility(VISIBLE);
            if (circularProgressBar.getVisibility() == VISIBLE)
                circularProgressBar.setAlpha(0.38f);
            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(0.38f);
                pauseImageView.setEnabled(false);
            }
            if (downloadImageView.getVisibility() == VISIBLE) {
                downloadImageView.setAlpha(0.38f);
            }
        }
    }

    /**
     * The flag is stored in the adapter, and the selected state is set on the check image.
     */
    public void setChecked(boolean isChecked) {
        this.coverLayerViewAdapter.isChecked = isChecked;
        checkImageView.setSelected(isChecked);
    }

    /**
     * Only read in onMeasure, and no new layout is requested here, so the change applies on the
     * next measure pass.
     */
    public void setCoverSize(CoverSize coverSize) {
        this.coverSize = coverSize;
    }

    /**
     * Forces the progress bar visible and marks progress visible in the adapter. The pause button
     * is shown only when the percentage label is gone, so this path never shows both.
     */
    public void setPaused(boolean paused) {
        coverLayerViewAdapter.isProgressVisible = true;
        if (circularProgressBar.getVisibility() != VISIBLE)
            circularProgressBar.setVisibility(VISIBLE);
        coverLayerViewAdapter.isPaused = paused;
        if (coverLayerViewAdapter.isPaused)
            pauseImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
        else
            pauseImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
        if (percentageTextView.getVisibility() == GONE && pauseImageView.getVisibility() != VISIBLE)
            pauseImageView.setVisibility(VISIBLE);
    }

    /**
     * The value is stored and shown unchanged; with the default locale, 42 formats as "42%". The
     * label is shown when the adapter has no callback, and the pause button otherwise.
     */
    public void setProgress(int progress) {
        coverLayerViewAdapter.isProgressVisible = true;
        coverLayerViewAdapter.progress = progress;
        if (circularProgressBar.getVisibility() != VISIBLE)
            circularProgressBar.setVisibility(VISIBLE);
        if (coverLayerViewAdapter.coverLayerViewCallback == null) {
            percentageTextView.setVisibility(VISIBLE);
        } else if (pauseImageView.getVisibility() != VISIBLE)
            pauseImageView.setVisibility(VISIBLE);
        circularProgressBar.setProgress(progress);
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    /**
     * Every state view is reset first, so true leaves only the download icon. With false all stay
     * hidden until progress is set again. True also sets coverLayerVisible in the adapter without
     * changing this view's own visibility.
     */
    public void setWaitingForDownload(boolean isWaitingForDownload) {
        resetLayerView();
        coverLayerViewAdapter.isWaitingForDownload = isWaitingForDownload;
        if (isWaitingForDownload) {
            coverLayerViewAdapter.isProgressVisible = false;
            coverLayerViewAdapter.coverLayerVisible = true;
            downloadImageView.setVisibility(VISIBLE);
        } else
            downloadImageView.setVisibility(GONE);
    }

    public void showLayer() {
        // The flag is set even when the check mark already shows the layer, so hiding the check
        // keeps it visible.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        coverLayerViewAdapter.coverLayerVisible = true;
    }
}
