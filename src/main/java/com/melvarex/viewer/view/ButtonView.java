/*
 * Implements a button enrichment that shows an image in one ShapedImageView child and, on tap,
 * either toggles a checked state or reports a click to a listener, keyed by the view's tag. Images
 * are decoded by BitmapWorkerTask on the shared AsyncTask thread pool. setDefaultStateImagePath
 * loads the default image at once, and setChecked loads the clicked or default image to match the
 * new state. For non-rectangular zones, activation draws the background color inside the shape
 * instead of behind the view.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Checkable;

import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.utils.BitmapWorkerTask;
import com.melvarex.viewer.view.widget.ShapedImageView;

public class ButtonView extends BaseEnrichmentView implements Checkable {
    private boolean checked;
    private String clickedStateImagePath;
    private String defaultStateImagePath;
    private boolean isCheckable;
    private OnButtonViewEventListener onButtonViewEventListener;
    private ShapedImageView shapedImageView;
    private PlacementZone.ZoneShape zoneShape;

    public ButtonView(Context context) {
        super(context);

        this.shapedImageView = new ShapedImageView(this.getContext());

        this.addView(this.shapedImageView);
    }

    @Override
    public void activate() {
        super.activate();

        // A null zoneShape also takes this branch. The view background is made transparent so that
        // only the shaped area shows the adapter color; rectangles keep the background set in
        // fillViewFromAdapter.
        if (this.zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            this.shapedImageView.drawShapeWithBackgroundColor(this.enrichmentViewAdapter.backgroundColor);
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reports a click without a tap; the tag must be set, since getTag().toString() is called on
     * it.
     */
    public void activateAsSlave() {
        if (onButtonViewEventListener != null) {
            onButtonViewEventListener.onButtonClicked(this.getTag().toString());
        }
    }

    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isLayoutMaskable() {
        return false;
    }

    /**
     * Checkable buttons go through setChecked, which reloads the image and notifies the listener.
     * Otherwise the listener is called with no null check, so both the listener and the tag must
     * be set before taps arrive.
     */
    void onSingleTapOccurred() {
        if (isCheckable) {
            this.setChecked(!checked);
        } else {
            onButtonViewEventListener.onButtonClicked(this.getTag().toString());
        }
    }

    public void setCheckable(boolean checkable) {
        isCheckable = checkable;
    }

    /**
     * Every call starts a new decode task and notifies the listener, even when the state is
     * unchanged.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(shapedImageView);
        if (checked) {
            bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clickedStateImagePath);
        } else {
            bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, defaultStateImagePath);
        }

        if (onButtonViewEventListener != null) {
            onButtonViewEventListener.onButtonChecked(this.getTag().toString(), checked);
        }
    }

    public void setClickedStateImagePath(String clickedStateImagePath) {
        this.clickedStateImagePath = clickedStateImagePath;
    }

    public void setDefaultStateImagePath(String defaultStateImagePath) {
        this.defaultStateImagePath = defaultStateImagePath;
        new BitmapWorkerTask(shapedImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, defaultStateImagePath);
    }

    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * Only the image child rotates; this view's bounds, which EnrichmentLayout uses for hit
     * testing, stay unrotated.
     */
    public void setRotation(float rotation) {
        this.shapedImageView.setRotation(rotation);
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        shapedImageView.setZoneShape(zoneShape);
    }

    public void toggle() {
    }

    /**
     * enrichmentId receives the view's tag as a string.
     */
    public interface OnButtonViewEventListener {
        void onButtonChecked(String enrichmentId, boolean isChecked);

        void onButtonClicked(String enrichmentId);
    }
}
