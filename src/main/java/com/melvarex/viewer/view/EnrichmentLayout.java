/*
 * Defines a container that sizes and places each child as fractions of its own size, taken from
 * the child's EnrichmentViewZone, and routes taps to children by hit testing in screen
 * coordinates. onMeasure measures each child exactly at width and height factors times the parent
 * size. onLayout then places the child at its origin factors times the parent size. Children whose
 * zone rounds to zero are skipped in both passes. Every child must implement PlaceableView, and
 * the tap methods also cast children to BaseEnrichmentView.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class EnrichmentLayout extends ViewGroup {
    public EnrichmentLayout(Context context) {
        super(context);
    }

    public EnrichmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnrichmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentWidth = right - left;
        int parentHeight = bottom - top;
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = this.getChildAt(i);
            PlaceableView enrichmentView = (PlaceableView) childView;
            // A child skipped here is not laid out in this pass and keeps whatever bounds it last
            // had.
            if (Math.round(this.getMeasuredWidth() * enrichmentView.getEnrichmentLayoutZone().getWidthFactor()) == 0
                    || Math.round(this.getMeasuredHeight() * enrichmentView.getEnrichmentLayoutZone().getHeightFactor()) == 0
                    || childView.getMeasuredWidth() == 0 || childView.getMeasuredHeight() == 0) {
                continue;
            }

            //position the view
            int childLeft = Math.round(parentWidth * enrichmentView.getEnrichmentLayoutZone().getOriginXFactor());
            int childTop = Math.round(parentHeight * enrichmentView.getEnrichmentLayoutZone().getOriginYFactor());
            // Example: a 1000 by 600 parent with origin factors 0.25 and 0.5 and size factors 0.5
            // and 0.2 places the child from (250, 300) to (750, 420).
            childView.layout(childLeft, childTop, childLeft + childView.getMeasuredWidth(), childTop + childView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever the spec mode, and this layout always claims that full
        // size.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            PlaceableView enrichmentView = (PlaceableView) this.getChildAt(i);
            int childWidth = Math.round(parentWidth * enrichmentView.getEnrichmentLayoutZone().getWidthFactor());
            int childHeight = Math.round(parentHeight * enrichmentView.getEnrichmentLayoutZone().getHeightFactor());
            // Rounding can zero a small zone: a factor of 0.0004 on a 1000 px parent gives
            // round(0.4) = 0, so the child is not measured and onLayout skips it too.
            if (childWidth == 0 || childHeight == 0) {
                continue;
            }
            //recompute view size
            this.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        this.setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * Every visible child whose screen rectangle contains the point is notified, not only the
     * topmost. The return value of onDoubleTapOccurred is ignored, enabled state is not checked,
     * and true is returned if any child matched.
     */
    public boolean triggerDoubleTapEvent(MotionEvent me) {
        boolean eventConsumed = false;
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            BaseEnrichmentView enrichmentView = (BaseEnrichmentView) this.getChildAt(i);
            //get view bounds
            int[] elementLocation = new int[2];
            enrichmentView.getLocationOnScreen(elementLocation);
            Rect elementRect = new Rect(elementLocation[0], elementLocation[1],
                    elementLocation[0] + enrichmentView.getWidth(),
                    elementLocation[1] + enrichmentView.getHeight());
            //check if view contains gesture's coordinates
            if (!elementRect.contains((int) me.getX(), (int) me.getY()) || enrichmentView.getVisibility() != View.VISIBLE) {
                continue;
            }
            enrichmentView.onDoubleTapOccurred();
            eventConsumed = true;
        }
        return eventConsumed;
    }

    /**
     * Children are scanned from last to first, so the one drawn on top wins. Only the first
     * visible, enabled child containing the point is notified, and true is returned then; false is
     * returned if none matches.
     */
    public boolean triggerSingleTapEvent(MotionEvent me) {
        boolean eventConsumed = true;
        int childCount = this.getChildCount();
        //loop on views, topmost first
        for (int i = childCount - 1; i >= 0; i--) {
            BaseEnrichmentView enrichmentView = (BaseEnrichmentView) this.getChildAt(i);
            if (enrichmentView == null) continue;
            //get view bounds
            int[] elementLocation = new int[2];
            enrichmentView.getLocationOnScreen(elementLocation);
            Rect elementRect = new Rect(elementLocation[0], elementLocation[1], elementLocation[0] + enrichmentView.getWidth(), elementLocation[1] + enrichmentView.getHeight());
            //check if view contains gesture's coordinates
            if (!elementRect.contains((int) me.getX(), (int) me.getY()) || enrichmentView.getVisibility() != View.VISIBLE || !enrichmentView.isEnabled()) {
                continue;
            }
            enrichmentView.onSingleTapOccurred();
            return eventConsumed;
        }
        return false;
    }
}
