package com.melvarex.bitmap;

/**
 * Called by FCBitmapManager.getBitmapFromURLAsync on the download thread once the bitmap is loaded
 * and locked.
 */
public interface FCBitmapLoadListener {
	void bitmapLoaded(FCBitmap a_oBitmap);
}
