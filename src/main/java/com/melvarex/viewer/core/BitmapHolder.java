package com.melvarex.viewer.core;

import android.graphics.Bitmap;

/**
 * Holds the bitmap that PDFCore.updatePage copies and renders over.
 */
public class BitmapHolder {
    private Bitmap bm;

    public synchronized Bitmap getBm() {
        return bm;
    }
}
