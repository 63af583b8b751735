package com.melvarex.bitmap;

import android.graphics.Bitmap;

/**
 * A bitmap held by FCBitmapManager with its bookkeeping: m_nSource is 1 from resources (m_nResId)
 * or 2 from a URL (m_sURL); m_nCount is its age in lookups; m_nUncompressedSize its share of the
 * byte budget; a locked bitmap is not evicted, a recycled one must not be drawn.
 */
public class FCBitmap {
	public Bitmap m_oBmp;
	public int m_nWidth;
	public int m_nHeight;
	public int m_nSource;
	public int m_nResId;
	public String m_sURL;
	public int m_nCount;
	public int m_nUncompressedSize;
	public boolean m_bLocked;
	public boolean m_bRecycled;
}
