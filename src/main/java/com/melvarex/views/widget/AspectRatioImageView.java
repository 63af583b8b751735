package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that keeps the ratio of its drawable: a side the parent leaves free follows the side
 * it fixes. When the parent fixes both sides, or there is no drawable, it measures like an
 * ImageView.
 */
public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        boolean widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || (widthFixed && heightFixed)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float heightByWidth = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (widthFixed || (!heightFixed && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)) {
            // The width leads: fixed, or the widest allowed when neither side is fixed.
            int ratioHeight = Math.round(width * heightByWidth);
            if (!heightFixed && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && ratioHeight > height) {
                width = widthFixed ? width : Math.round(height / heightByWidth);
            } else {
                height = ratioHeight;
            }
        } else if (heightFixed || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.round(height / heightByWidth);
        } else {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }
        setMeasuredDimension(width, height);
    }
}
