/*
 * Declares a request for a page's bitmap by index, answered through a callback.
 */
package com.melvarex.viewer.utils;

public interface CachedThumbnailFetcher {
    void loadBitmapForPageAtIndex(int pageIndex, CachedThumbnailCallback callback);
}
