/*
 * Shows a page thumbnail and darkens everything outside a viewport rectangle given as fractions of
 * the view size, outlining that rectangle with a 2 dp stroke. drawVisibleRectangleOnJoystick
 * stores the rectangle and requests a redraw; onDraw converts it to pixels and paints four bands
 * around it. setTwinIsShown fades the view in or out. isViewAnimating is set by the animations'
 * start and end actions, so requests that overlap a running animation are ignored.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AspectRatioImageView;

/**
 * Here we defines the behaviours of the view to show the reader the preview
 * of the given page
 */
public class TwinView
        extends AspectRatioImageView {

    private static final double TRANSPARENCY = 0.6;
    private static final float VIEW_ALPHA = 0.9f;
    private static final int ANIMATION_DURATION = 300;

    private Paint semitransparentPaint = new Paint();
    /**
     * Four bands reused on every draw: full-height strips to the left and right of the viewport,
     * and top and bottom strips between them, so the bands never overlap.
     */
    private RectF[] darkRectangles;
    private RectF visibleRectangle;
    private Paint bordersPaint;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private boolean isViewAnimating;

    public TwinView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.semitransparentPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        // 102 of 255, about 40% opacity for the darkening bands.
        this.semitransparentPaint.setAlpha(102);

        this.darkRectangles = new RectF[4];
        this.darkRectangles[0] = new RectF();
        this.darkRectangles[1] = new RectF();
        this.darkRectangles[2] = new RectF();
        this.darkRectangles[3] = new RectF();

        this.bordersPaint = new Paint();
        this.bordersPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        this.bordersPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
        this.bordersPaint.setStyle(Paint.Style.STROKE);

        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // Orientation is read only at construction, so the 30 degree tilt around the vertical axis
        // applies only to views created in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30);
        }

        setVisibility(View.VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    private void hideViewAnimated() {
        // Hiding is skipped when the view is already GONE or mid-animation. The end action sets
        // GONE, which is the state setTwinIsShown checks before it shows the view again.
        if (getVisibility() != View.GONE && !isViewAnimating) {
            animate().setDuration(ANIMATION_DURATION).alpha(0.0f).setInterpolator(accelerateDecelerateInterpolator)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            isViewAnimating = true;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                            isViewAnimating = false;
                        }
                    });
        }
    }

    private void showViewAnimated() {
        // A show requested while a hide is running is dropped, so the hide finishes and leaves the
        // view GONE.
        if (isViewAnimating) {
            return;
        }

        animate().setDuration(ANIMATION_DURATION).alpha(VIEW_ALPHA).setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        isViewAnimating = true;
                        // At the start, alpha is reset to 0 and the view is made visible, so it
                        // fades up to VIEW_ALPHA from fully transparent.
                        setAlpha(0.0f);
                        setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isViewAnimating = false;
                    }
                });
    }

    /**
     * Coordinates are fractions of the width and height, not pixels. The rectangle is kept by
     * reference, so later changes to it appear on the next draw.
     */
    void drawVisibleRectangleOnJoystick(RectF visibleRectangle) {
        this.visibleRectangle = visibleRectangle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        // Assumes the drawable is a BitmapDrawable, which is what setImageBitmap in setThumbBitmap
        // installs.
        final Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

        // A recycled bitmap cannot be drawn, so the image is skipped, but the overlay is still
        // painted.
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        if (visibleRectangle == null) {
            return;
        }

        // Scaling to pixels: on a 400 by 600 view, a left of 0.25 and a top of 0.5 give 100 and
        // 300.
        float visibleLeft = visibleRectangle.left * getMeasuredWidth();
        float visibleTop = visibleRectangle.top * getMeasuredHeight();
        float visibleRight = visibleRectangle.right * getMeasuredWidth();
        float visibleBottom = visibleRectangle.bottom * getMeasuredHeight();

        darkRectangles[0].set(0, 0, visibleLeft, getMeasuredHeight());
        darkRectangles[1].set(visibleLeft, 0, visibleRight, visibleTop);
        darkRectangles[2].set(visibleRight, 0, getMeasuredWidth(), getMeasuredHeight());
        darkRectangles[3].set(visibleLeft, visibleBottom, visibleRight, getMeasuredHeight());

        for (RectF r : darkRectangles) {
            canvas.drawRect(r, semitransparentPaint);
        }

        // The outline is drawn last so it sits on top of the band edges.
        canvas.drawRect(visibleLeft, visibleTop, visibleRight, visibleBottom, bordersPaint);
    }

    void setThumbBitmap(Bitmap thumbBitmap) {
        // Null or recycled bitmaps are ignored, and the current image is kept.
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            setImageBitmap(thumbBitmap);
        }
    }

    void setTwinIsShown(boolean isShown) {
        // Only a GONE view triggers a show and only a VISIBLE view triggers a hide, so repeated
        // calls with the same value do nothing.
        if (isShown && getVisibility() == View.GONE) {
            showViewAnimated();
        } else {
            if (!isShown && getVisibility() == View.VISIBLE) {
                hideViewAnimated();
            }
        }
    }
}
