package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

/**
 * Receives a thumbnail from a CachedThumbnailFetcher once it is loaded.
 */
public interface CachedThumbnailCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
