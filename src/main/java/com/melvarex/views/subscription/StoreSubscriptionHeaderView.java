/*
 * Draws a store header from a centred header image, three full-width overlay layers and three
 * overlapping cover images fanned out from right to left. Images arrive through setter methods
 * that load URLs with Glide. For covers, the request listener also gets a spare URL and a
 * timestamp. onMeasure sizes everything from the parent's width and this view's minimum height,
 * and onLayout lets the covers hang slightly below the bottom edge. Setting the header image hides
 * the overlays and makes the measured height follow that image instead of the minimum height.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

public class StoreSubscriptionHeaderView extends ViewGroup {

    public StoreSubscriptionHeaderView(Context context) {
        super(context);
    }

    public StoreSubscriptionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ImageView headerImageView;
    private ImageView coverImageView1;
    private ImageView coverImageView2;
    private ImageView coverImageView3;
    private View whiteAlphaView;
    private View coloredAlphaView;
    private View gradientView;

    /**
     * Makes the target visible before loading. The timestamp becomes a Glide signature, so a new
     * timestamp for the same URL does not reuse the cached image. The same timestamp and the spare
     * URL go to the request listener.
     */
    private void setImageViewUrl(String url, String spareUrl, long timestamp, ImageView imageView)
    {
        imageView.setVisibility(VISIBLE);

        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(imageView)
                        .withImageSpareUrl(spareUrl)
                        .withImageTimestamp(timestamp))
                .apply(new RequestOptions().signature(new TimestampGlideSignature(timestamp)))
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .into(imageView);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        headerImageView = (ImageView) findViewById(R.id.header_image_view);
        coverImageView1 = findViewById(R.id.cover_image_view_1);
        coverImageView2 = findViewById(R.id.cover_image_view_2);
        coverImageView3 = findViewById(R.id.cover_image_view_3);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
        coloredAlphaView = findViewById(R.id.colored_alpha_view);
        gradientView = findViewById(R.id.gradient_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int _height = b - t;
        int _width  = r - l;

        int childLeft;
        int childTop;
        int childRight;
        int childBottom;

        childLeft = (_width - headerImageView.getMeasuredWidth()) / 2;
        childRight = childLeft + headerImageView.getMeasuredWidth();
        childTop = 0;
        childBottom = childTop + headerImageView.getMeasuredHeight();

        headerImageView.layout(childLeft, childTop, childRight, childBottom);

        // The overlays span the full width from the top, each as tall as its measured height,
        // which onMeasure sets to the minimum height.
        whiteAlphaView.layout(0, 0, _width, whiteAlphaView.getMeasuredHeight());
        coloredAlphaView.layout(0, 0, _width, coloredAlphaView.getMeasuredHeight());
        gradientView.layout(0, 0, _width, gradientView.getMeasuredHeight());

        // Width of the fan: all of cover 1 plus the visible halves of covers 2 and 3, since each
        // tucks half under the cover to its right. Covers of 180, 162 and 145px give 180 + 81 + 72
        // = 333px.
        int totalWidth = coverImageView1.getMeasuredWidth() + coverImageView2.getMeasuredWidth() / 2 + coverImageView3.getMeasuredWidth() / 2;
        // Half of the leftover width, so the fan is centred; with a 360px width this is (360 -
        // 333) / 2 = 13px.
        int rightFreeSpace = (_width - totalWidth) / 2;

        childRight = _width - rightFreeSpace;
        childLeft = childRight - coverImageView1.getMeasuredWidth();
        // The bottom extends 10% of the cover's height past this view's bottom edge, so part of
        // the cover lies outside the view's own bounds.
        childBottom = _height + (coverImageView1.getMeasuredHeight() * 10 / 100);
        childTop = childBottom - coverImageView1.getMeasuredHeight();

        coverImageView1.layout(childLeft, childTop, childRight, childBottom);

        // Each next cover starts half its own width left of the previous cover's left edge and is
        // vertically centred on it; with the equal heights given by onMeasure, their tops line up.
        childLeft = coverImageView1.getLeft() - coverImageView2.getMeasuredWidth() / 2;
        childTop = coverImageView1.getTop() + (coverImageView1.getMeasuredHeight() - coverImageView2.getMeasuredHeight()) / 2;
        childRight = childLeft + coverImageView2.getMeasuredWidth();
        childBottom = childTop + coverImageView2.getMeasuredHeight();

        coverImageView2.layout(childLeft, childTop, childRight, childBottom);

        childLeft = coverImageView2.getLeft() - coverImageView3.getMeasuredWidth() / 2;
        childTop = coverImageView2.getTop() + (coverImageView2.getMeasuredHeight() - coverImageView3.getMeasuredHeight()) / 2;
        childRight = childLeft + coverImageView3.getMeasuredWidth();
        childBottom = childTop + coverImageView3.getMeasuredHeight();

        coverImageView3.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Available width and the minimum height of this view
        int widthsize = MeasureSpec.getSize(widthMeasureSpec);
        int minimumheight = getMinimumHeight();

        // Compute the height
        int width;
        int height;

        // Measure the children
        headerImageView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.AT_MOST));
        // Cover 1 is half the width, and covers 2 and 3 each take 90% of the previous width,
        // rounded down. All three are exactly the minimum height, so a minimum of 0 makes them and
        // the overlays 0 tall.
        coverImageView1.measure(MeasureSpec.makeMeasureSpec(widthsize / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));
        coverImageView2.measure(MeasureSpec.makeMeasureSpec(coverImageView1.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));
        coverImageView3.measure(MeasureSpec.makeMeasureSpec(coverImageView2.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));
        whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));
        coloredAlphaView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));
        gradientView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumheight, MeasureSpec.EXACTLY));

        width = widthsize;
        // A visible header image decides the height, which may be less than the minimum; otherwise
        // the minimum height is used as is, even when it is 0.
        if (headerImageView.getVisibility() == VISIBLE)
        {
            height = headerImageView.getMeasuredHeight();
        }
        else
        {
            height = minimumheight;
        }

        // Finally, store the width and height computed for this custom layout.
        setMeasuredDimension(width, height);
    }

    /**
     * The three cover setters differ only in the target view. Each call starts a new Glide load
     * into that view, and Glide's into() replaces any earlier request on the same target.
     */
    public void setCover1Url(String url, String spareUrl, long timestamp)
    {
        setImageViewUrl(url, spareUrl, timestamp, coverImageView1);
    }

    public void setCover2Url(String url, String spareUrl, long timestamp)
    {
        setImageViewUrl(url, spareUrl, timestamp, coverImageView2);
    }

    public void setCover3Url(String url, String spareUrl, long timestamp)
    {
        setImageViewUrl(url, spareUrl, timestamp, coverImageView3);
    }

    /**
     * Shows the header and hides all three overlays, which also switches the next measure pass to
     * the header image's height. The listener gets no spare URL or timestamp, and no timestamp
     * signature is applied to this load.
     */
    public void setHeaderImageUrl(String url)
    {
        headerImageView.setVisibility(VISIBLE);
        whiteAlphaView.setVisibility(GONE);
        coloredAlphaView.setVisibility(GONE);
        gradientView.setVisibility(GONE);

        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext()))
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .into(headerImageView);
    }
}
