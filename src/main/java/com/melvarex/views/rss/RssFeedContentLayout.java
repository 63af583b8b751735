/*
 * Gives its ViewPager child the full size offered by the parent and places it at the top-left
 * corner. The pager is found by id after inflation. onLayout relies on the measured size set by
 * onMeasure.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.pourlascience.R;

public class RssFeedContentLayout extends ViewGroup {

    private ViewPager viewPager;

    public RssFeedContentLayout(Context context) {
        super(context);
    }

    public RssFeedContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The pager is placed from this view's own origin. Child coordinates are relative to the
        // parent, so the l, t, r and b bounds are not needed.
        int currentTopPosition = 0;
        int currentLeftPosition = 0;

        viewPager.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + viewPager.getMeasuredWidth(), currentTopPosition + viewPager.getMeasuredHeight());
    }

    /**
     * The spec modes are ignored: the pager is forced EXACTLY to both sizes, and this layout
     * reports those same sizes as its own.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int viewPagerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int viewPagerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        viewPager.measure(viewPagerWidthMeasureSpec, viewPagerHeightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
