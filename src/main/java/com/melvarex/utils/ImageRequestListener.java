/*
 * Glide request listener that acts when the first load of an image fails with a
 * FileNotFoundException while the network is reachable. In that case it reports the failed model
 * through MonitoringManager and, if a spare URL was set, loads that URL into the configured
 * ImageView. Callers set it up with the with* setters, which return the listener for chaining,
 * before attaching it to a request. Both callbacks return false, so Glide still handles the
 * failure or the resource itself.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.actions.MonitoringManager;

import java.io.FileNotFoundException;

/**
 * The purpose of this class is to be able to request spare URL if an image could not be found while loading it.
 */

public class ImageRequestListener extends ContextWrapper implements RequestListener<Drawable> {

    private ImageView imageView;

    private String imageSpareUrl;

    private long imageTimestamp;

    /**
     * The main constructor.
     *
     * @param base The host context.
     */
    public ImageRequestListener(Context base) {
        super(base);
    }

    /**
     * Load the spare image URL instead.
     */
    private void loadSpareImage() {
        // Glide's into(ImageView) has to be called on the main thread, so the load is posted to
        // the main looper; onLoadFailed may run on another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Shows the cover placeholder while loading and uses the same timestamp signature;
                // imageView must already have been set with withImageView.
                Glide.with(getApplicationContext())
                        .load(imageSpareUrl)
                        .apply(new RequestOptions().placeholder(com.melvarex.pourlascience.R.drawable.cover_placeholder).signature(new TimestampGlideSignature(imageTimestamp)))
                        .into(imageView);
            }
        });
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

        // Failures reported with isFirstResource false are ignored.
        if (!isFirstResource) { return false; }

        // Without a reachable network, nothing is reported and no spare load is tried.
        if (!Utils.isNetworkReachable(getApplicationContext())) {
            return false;
        }

        if (e != null) {
            // Only a FileNotFoundException among the root causes triggers the report. The loop
            // stops at the first one, so each failure causes at most one message and one spare
            // load.
            for (Throwable throwable : e.getRootCauses()) {
                if (throwable instanceof FileNotFoundException) {
                    MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, model.toString());
                    if (!Utils.isEmptyString(imageSpareUrl)) {
                        loadSpareImage();
                    }
                    break;
                }
            }
        }

        // false lets Glide continue its own error handling for the original request.
        return false;

    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }

    /**
     * Set the spare URL.
     */
    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    /**
     * Set the image timestamp.
     */
    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
        return this;
    }

    /**
     * Set the image view.
     */
    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

}
