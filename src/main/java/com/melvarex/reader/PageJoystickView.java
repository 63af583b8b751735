/*
 * Draws a page thumbnail and dims everything outside a rectangle given as fractions of the view,
 * outlining that rectangle with a black stroke. drawVisibleRectangleOnJoystick stores the
 * rectangle and invalidates, and onDraw turns it into pixels and four dark bands on each draw.
 * Showing and hiding go through setJoystickIsShown, which fades the view in at once or posts a
 * fade-out one second later. The flags isViewAnimating and isViewHiding are set by the animation
 * listeners and keep a fade-in and a fade-out from running over each other.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.views.widget.AspectRatioImageView;

public class PageJoystickView extends AspectRatioImageView {

    /**
     * Resting alpha of the whole view; the fade-in animates to this value rather than to 1.
     */
    private static final float VIEW_ALPHA = 0.9f;
    /**
     * Share of the dimming paint that is see-through: 255 - 255 * 0.7 = 76.5, cast to 76 out of
     * 255.
     */
    private static final double TRANSPARENCY = 0.7;
    private static final int ANIMATION_DURATION = 300;

    private RectF visibleRectangle;
    private Paint semitransparentPaint;
    private RectF[] darkRectangles;
    private Paint bordersPaint;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    /**
     * Set only once a fade has actually started, not when it is requested, and cleared when it
     * ends.
     */
    private boolean isViewAnimating;
    private boolean isViewHiding;
    /**
     * Posted with a delay by setJoystickIsShown(false) and removed again whenever the view is
     * asked to show, so a quick hide-then-show never fades out.
     */
    private Runnable hideJoystickAction = new Runnable() {
        @Override
        public void run() {
            hideViewAnimated();
        }
    };

    public PageJoystickView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        semitransparentPaint = new Paint();
        semitransparentPaint.setColor(Color.BLACK);
        semitransparentPaint.setAlpha((int) (255 - (255 * TRANSPARENCY)));
        darkRectangles = new RectF[4];
        darkRectangles[0] = new RectF();
        darkRectangles[1] = new RectF();
        darkRectangles[2] = new RectF();
        darkRectangles[3] = new RectF();
        bordersPaint = new Paint();
        bordersPaint.setColor(Color.BLACK);
        bordersPaint.setStrokeWidth(5);
        bordersPaint.setStyle(Paint.Style.STROKE);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        // In landscape the thumbnail is turned 30 degrees around its vertical axis.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30);
        }
        setVisibility(VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    private void hideViewAnimated() {
        // A fade already under way wins: a hide requested during a fade-in is dropped.
        if (isViewAnimating) return;
        animate().setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isViewAnimating = true;
                        isViewHiding = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is what setJoystickIsShown checks to decide that the next show must
                        // fade in.
                        setVisibility(GONE);
                        isViewAnimating = false;
                        isViewHiding = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
    }

    private void showViewAnimated() {
        if (isViewAnimating) return;
        animate().setDuration(ANIMATION_DURATION)
                .alpha(VIEW_ALPHA)
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isViewAnimating = true;
                        // Alpha is reset to 0 before becoming visible so the fade starts from
                        // fully clear, even after a cancelled fade-out.
                        setAlpha(0);
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isViewAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
    }

    public void drawVisibleRectangleOnJoystick(RectF visibleRectangle) {
        this.visibleRectangle = visibleRectangle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The cast below takes the drawable to be a BitmapDrawable; the dim overlay is still drawn
        // when its bitmap is recycled, only the image is skipped.
        if (this.getDrawable() == null) return;
        Bitmap bitmap = ((BitmapDrawable)(this.getDrawable())).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        if (visibleRectangle == null) return;

        // visibleRectangle holds fractions of the view size
        float left = visibleRectangle.left * getMeasuredWidth();
        float top = visibleRectangle.top * getMeasuredHeight();
        float right = visibleRectangle.right * getMeasuredWidth();
        float bottom = visibleRectangle.bottom * getMeasuredHeight();

        // Darken everything around the visible area
        darkRectangles[0].set(0, 0, left, getMeasuredHeight());
        darkRectangles[1].set(left, 0, right, top);
        darkRectangles[2].set(right, 0, getMeasuredWidth(), getMeasuredHeight());
        darkRectangles[3].set(left, bottom, right, getMeasuredHeight());

        for (RectF rectangle: darkRectangles) {
            canvas.drawRect(rectangle, semitransparentPaint);
        }

        canvas.drawRect(left, top, right, bottom, bordersPaint);
    }

    public void setJoystickIsShown(boolean visible) {
        if (visible) {
            // A pending delayed hide is dropped first so it cannot fire after this show.
            removeCallbacks(hideJoystickAction);
        }
        // A fade-out in progress is cancelled and the view forced to GONE with both flags reset,
        // so the check below starts a fresh fade-in instead of being blocked by isViewAnimating.
        if (visible && isViewHiding) {
            animate().cancel();
            isViewHiding = false;
            isViewAnimating = false;
            setVisibility(GONE);
        }
        if (visible && getVisibility() == GONE) {
            showViewAnimated();
        } else if (!visible && getVisibility() == VISIBLE) {
            removeCallbacks(hideJoystickAction);
            // Any earlier pending hide is removed first so repeated calls keep only one, due a
            // full second after the latest call.
            postDelayed(hideJoystickAction, 1000);
        }
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            setImageBitmap(thumbBitmap);
        }
    }
}
