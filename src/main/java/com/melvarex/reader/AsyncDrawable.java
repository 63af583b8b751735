package com.melvarex.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable shown while a thumbnail loads. It records the task loading it, so a cell can
 * tell which load it is waiting for. The task is held weakly so a finished load is not kept alive.
 */
class AsyncDrawable extends BitmapDrawable {

    private final WeakReference<PDFPreviewPagerAdapter.ThumbWorkerTask> thumbWorkerTaskReference;

    AsyncDrawable(Resources resources, Bitmap bitmap, PDFPreviewPagerAdapter.ThumbWorkerTask thumbWorkerTask) {
        super(resources, bitmap);
        thumbWorkerTaskReference = new WeakReference<>(thumbWorkerTask);
    }

    PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
        return thumbWorkerTaskReference.get();
    }
}
