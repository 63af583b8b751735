/*
 * Inflates a layout with an image view and a white overlay view, loads a remote image into the
 * image view with Glide, and zooms it slowly once it arrives. Each request carries a signature
 * built from lastUpdate, so a new timestamp yields a new cache key for the same URL. If the first
 * load fails and a spare URL is given and the network is reachable, the load is repeated once with
 * the spare URL. onMeasure sizes the image at 120% of the view in portrait and the overlay at the
 * full view, and onLayout centres the image horizontally against the top edge.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

public class AnimatedBackgroundView extends ViewGroup {

        // from xml
        private View whiteAlphaView;
        /**
         * Both child fields are set only by initView from the inflated layout, which must contain
         * both ids, because onMeasure and onLayout dereference them without checks.
         */
        private ImageView animatedImageView;

        /**
         * Every constructor calls initView right after super, so the children exist before the
         * first measure pass.
         */
        public AnimatedBackgroundView(Context context) {
                super(context);
                initView();
        }

        public AnimatedBackgroundView(Context context, AttributeSet attrs) {
                super(context, attrs);
                initView();
        }

        public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {

                super(context, attrs, defStyleAttr);
                initView();
        }

        /**
         * attachToRoot is true, so the inflated views become direct children of this group and
         * findViewById can resolve them at once.
         */
        private void initView() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                inflater.inflate(R.layout.animated_background_layout, this, true);

                animatedImageView = findViewById(R.id.animated_image_view);
                whiteAlphaView = findViewById(R.id.white_alpha_view);
        }

        /**
         * The placeholder shows until the image arrives, and a fade-in runs when it is set. The
         * retry below calls this method again with an empty spare URL and the same lastUpdate.
         */
        public void animateImageWithUrl(final String backgroundUrl, final String backgroundSpareUrl, final long lastUpdate) {
                Glide.with(getContext().getApplicationContext())
                        .load(backgroundUrl)
                        .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        // A retry needs all three conditions: this is the first
                                        // resource, a spare URL exists, and Utils reports a
                                        // reachable network. Returning false lets Glide go on with
                                        // its normal failure handling on the target. Posting to
                                        // the main looper defers the new request until this
                                        // callback has returned, so the load into the same view
                                        // does not start from inside the failing one.
                                        if (isFirstResource
                                                && !Utils.isEmptyString(backgroundSpareUrl)
                                                && Utils.isNetworkReachable(getContext().getApplicationContext())) {

                                                // Retry with the spare URL on the main thread
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // The spare URL is loaded with no further spare and
                                                                // lastUpdate is kept, so the retry uses the same
                                                                // cache signature.
                                                                animateImageWithUrl(backgroundSpareUrl, "", lastUpdate);
                                                        }
                                                });

                                        }
                                        return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                        // The zoom starts as soon as the drawable is ready. It
                                        // scales to 2 over 60000 ms (one minute) with a linear
                                        // interpolator, then back to 1 over another minute. The
                                        // return animation has no end action, so the cycle runs
                                        // once and does not loop. Returning false lets Glide still
                                        // set the drawable with the fade-in.
                                        animatedImageView.animate()
                                                .scaleX(2)
                                                .scaleY(2)
                                                .setDuration(60000)
                                                .setInterpolator(new LinearInterpolator())
                                                .withEndAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // A ViewPropertyAnimator starts on its own at the
                                                                // next frame, so no start call is needed.
                                                                animatedImageView.animate()
                                                                        .scaleX(1)
                                                                        .scaleY(1)
                                                                        .setInterpolator(new LinearInterpolator())
                                                                        .setDuration(60000);
                                                        }
                                                });
                                        return false;
                                }
                        })
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.cover_placeholder)
                                .signature(new TimestampGlideSignature(lastUpdate)))
                        .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                        .into(animatedImageView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

                // Calculate desired margin
                int w = r - l;
                // In portrait the image is wider than the view, so this margin goes negative and
                // the overflow is split evenly. For example, w = 1000 and an image width of 1200
                // give a margin of -100, so the image spans -100 to 1100. topMargin is 0, so any
                // vertical overflow falls past the bottom edge.
                final int leftMargin = (w - animatedImageView.getMeasuredWidth()) / 2;
                final int topMargin = 0;

                // Central animated cover
                int left = leftMargin;
                int top = topMargin;
                int right = left + animatedImageView.getMeasuredWidth();
                int bottom = top + animatedImageView.getMeasuredHeight();
                animatedImageView.layout(left, top, right, bottom);

                // Alpha view
                whiteAlphaView.layout(0, 0, w, whiteAlphaView.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Only the spec sizes are used and the modes are ignored, so wrap_content still
                // takes all the space on offer.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                // The animated cover is enlarged in portrait
                int imageWidth = width;
                int imageHeight = height;
                // The multiply comes before the integer divide, so precision is kept. For example,
                // 1080 x 1920 gives 1296 x 2304.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        imageWidth =    width * 12 / 10;
                        imageHeight =   height * 12 / 10;
                }

                // Central animated cover
                animatedImageView.measure(
                                            MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.UNSPECIFIED)
                                        );

                // Alpha view
                whiteAlphaView.measure(
                                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                                );

                // The group always reports exactly the spec sizes, whatever its children measured.
                setMeasuredDimension(
                                        width,
                                        height
                                    );
        }
}
