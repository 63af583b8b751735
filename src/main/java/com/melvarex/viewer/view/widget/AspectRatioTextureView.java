package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.TextureView;

/**
 * A texture view that keeps the video's height/width ratio inside the space it is offered. Before
 * the ratio is known it takes the whole space.
 */
public class AspectRatioTextureView extends TextureView {
    private float videoSideRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public void setVideoSideRatio(float videoSideRatio) {
        this.videoSideRatio = videoSideRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A ratio that is 0, infinite or NaN (a video without size) keeps the whole space.
        if (videoSideRatio > 0 && !Float.isInfinite(videoSideRatio)) {
            if (width * videoSideRatio <= height) {
                height = Math.round(width * videoSideRatio);
            } else {
                width = Math.round(height / videoSideRatio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
