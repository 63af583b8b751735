/*
 * Measures every visible child at exactly the size this layout receives, then places each one so
 * that its measured box is centred, which stacks all children on top of one another. onLayout
 * depends on the sizes that onMeasure stored, so the offsets stay valid only after a measure pass.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Offers each child the whole layout and centres it. A child that keeps an aspect ratio (a video)
 * measures itself smaller and ends up centred with bars around it.
 */
public class CenteredChildLayout extends ViewGroup {

    public CenteredChildLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of each spec is read and its mode is dropped, so this layout always
        // reports the full size it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Integer division rounds the gap down. For example, a 1080 by 1920 layout with a 1080
            // by 608 child gives left 0 and top (1920 - 608) / 2 = 656. A child larger than the
            // layout gets a negative offset and overflows equally on both sides.
            int left = (width - child.getMeasuredWidth()) / 2;
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
