/*
 * Keeps one shared in-memory LRU cache of thumbnail bitmaps keyed by file path and loads missing
 * thumbnails through a delegate held weakly. Callers read thumbnails directly or through a
 * background task that fills an ImageView. For a view index that covers two pages, it joins both
 * thumbnails side by side. Without a live delegate, cache misses return null.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.melvarex.viewer.controller.ReaderDataHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThumbnailManager {

    /**
     * The code that actually produces a thumbnail bitmap for a path on a cache miss.
     */
    public interface ThumbnailManagerDelegate {
        Bitmap getThumbnailBitmap(String thumbPath);
    }

    private static ThumbnailManager instance = null;
    private WeakReference<ThumbnailManagerDelegate> thumbnailManagerDelegateWeakReference = null;
    private LruCache<String, Bitmap> memoryCache;

    private ThumbnailManager() {
        // Cache budget is one eighth of the maximum heap in kilobytes, e.g. a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        this.thumbnailManagerDelegateWeakReference = new WeakReference<>(null);
        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
                // Sizes are in kilobytes to match the cache budget, so eviction tracks memory use
                // rather than entry count.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = memoryCache.get(key);
        // A recycled bitmap counts as a miss, so callers never receive a bitmap that cannot be
        // drawn.
        return (bitmap != null && !bitmap.isRecycled()) ? bitmap : null;
    }

    /**
     * Lazily created on first use; every caller shares the same cache and delegate.
     */
    public static ThumbnailManager getInstance() {
        if (instance == null)
            instance = new ThumbnailManager();
        return instance;
    }

    private void loadThumbToImageViewAsynchronouslyFromPath(ImageView imageView, String imageFilePath) {
        LoadThumbTask task = new LoadThumbTask(imageView, imageFilePath);
        // The thread pool executor lets several thumbnails load in parallel instead of queuing on
        // the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && !bitmap.isRecycled()) {
            // An existing live entry is kept; a missing or recycled one is replaced.
            if (getBitmapFromMemCache(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    public void clearCache() {
        try {
            if (memoryCache != null && memoryCache.size() > 0) {
                memoryCache.evictAll();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * A view index maps to zero, one or more pages; beyond the first two, pages are not shown in
     * the thumbnail.
     */
    public Bitmap getConstructedThumbForPage(int pageIndex) {
        ReaderDataHolder dataHolder = ReaderDataHolder.getReaderDataHolder();
        List<Integer> innerPages = dataHolder.convertViewIndexToPageIndex(pageIndex);
        if (innerPages.isEmpty())
            return null;
        else if (innerPages.size() == 1) {
            String path = dataHolder.getThumbnailPathAtIndex(innerPages.get(0));
            return loadThumbBitmap(path);
        } else {
            Bitmap bitmap1 = loadThumbBitmap(dataHolder.getThumbnailPathAtIndex(innerPages.get(0)));
            Bitmap bitmap2 = loadThumbBitmap(dataHolder.getThumbnailPathAtIndex(innerPages.get(1)));
            // If one of the two loads returns null, that half is drawn white by
            // combineTowImagesIntoOne.
            return ReaderUtils.combineTowImagesIntoOne(bitmap1, bitmap2);
        }
    }

    public boolean isThumbCached(String filepath) {
        return getBitmapFromMemCache(filepath) != null;
    }

    public Bitmap loadThumbBitmap(String thumbnailPath) {
        Bitmap result = getBitmapFromMemCache(thumbnailPath);
        // The delegate is checked for each miss because it is only weakly held and may have been
        // collected.
        if (result == null && this.thumbnailManagerDelegateWeakReference.get() != null) {
            result = thumbnailManagerDelegateWeakReference.get().getThumbnailBitmap(thumbnailPath);
            addBitmapToMemoryCache(thumbnailPath, result);
        }
        return result;
    }

    public void loadThumbToImageViewAsynchronously(String imageFilename, ImageView imageView) {
        loadThumbToImageViewAsynchronouslyFromPath(imageView, imageFilename);
    }

    public void setThumbnailManagerDelegate(ThumbnailManagerDelegate thumbnailManagerDelegate) {
        // Replaces the previous delegate; it is held weakly, so the caller must keep it alive.
        this.thumbnailManagerDelegateWeakReference = new WeakReference<>(thumbnailManagerDelegate);
    }

    private static class LoadThumbTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<ImageView> imageViewReference;
        private String imageFilePath;

        private LoadThumbTask(ImageView imageView, String imagePath) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.imageFilePath = imagePath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Goes through the shared cache, so a thumbnail loaded here is reused by later calls.
            return ThumbnailManager.getInstance().loadThumbBitmap(imageFilePath);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Checks recycling again because the bitmap may have been recycled between loading and
            // this callback.
            if (imageViewReference.get() != null && result != null && !result.isRecycled())
                imageViewReference.get().setImageBitmap(result);
        }
    }
}
