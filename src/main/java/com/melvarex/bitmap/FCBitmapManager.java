/*
 * Keeps a memory-budgeted cache of decoded bitmaps loaded from app resources or URLs, with
 * m_nAvailable counting bytes left under m_nMaxSize at four bytes per pixel. Each lookup
 * increments m_nCount on all entries and decrements the hit, so a count grows with the lookups
 * since that entry was last used. Lookups return bitmaps locked, FCBitmapDrawing clears the lock
 * after drawing, and eviction takes only unlocked entries. Public methods synchronize on the
 * instance while the download listener map has its own monitor, and resource loading throws
 * FCException until initFromActivity supplies a Context.
 */
package com.melvarex.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.utils.FCException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class FCBitmapManager {

	/**
	 * Shared instance; initFromActivity stores the Context on it and the download thread locks on
	 * it.
	 */
	public static FCBitmapManager g_oInstance = new FCBitmapManager();
	
	public int m_nMaxSize;
	/**
	 * Lowered when a bitmap is cached, raised again by unloadIntern.
	 */
	public int m_nAvailable;
	public Context m_oContext;
	public ArrayList<FCBitmap> m_oBitmaps;
	
	public FCBitmapManager()
	{
		m_oCurrentDownloads = new HashMap<String, ArrayList<FCBitmapLoadListener>>();
		m_nMaxSize = 1<<22; // 4MB, will be overwritten by a real size in initFromActivity
		m_oBitmaps = new ArrayList<FCBitmap>();
		m_nAvailable = m_nMaxSize;
	}
	
	// Unloads unlocked bitmaps (resources before downloaded ones, least recently used and largest first)
	// until a_nSize bytes are available; -1 unloads every unlocked bitmap
	private void freeSomeMemoryIntern(int a_nSize) throws FCException
	{
		// In -1 mode the loop runs until nothing unlocked remains, then setting a_nSize to 0
		// leaves that mode. Example: a_nSize 1000 with 400 available evicts until at least 1000
		// bytes are free, and throws if the unlocked bitmaps run out first.
		while ((a_nSize-m_nAvailable) > 0 || (a_nSize == -1)) {
			FCBitmap oPrefLocal = null;
			FCBitmap oPrefServer = null;
			for(FCBitmap oBmp : m_oBitmaps) {
				if (!oBmp.m_bLocked)
				{
					if (oBmp.m_nSource == 1)
					{
						if ((oPrefLocal == null) || (oPrefLocal.m_nCount < oBmp.m_nCount) || (oPrefLocal.m_nCount == oBmp.m_nCount && oPrefLocal.m_nUncompressedSize < oBmp.m_nUncompressedSize))
						{
							oPrefLocal = oBmp;
						}
					}
					else
					{
						if ((oPrefServer == null) || (oPrefServer.m_nCount < oBmp.m_nCount) || (oPrefServer.m_nCount == oBmp.m_nCount && oPrefServer.m_nUncompressedSize < oBmp.m_nUncompressedSize))
						{
							oPrefServer = oBmp;
						}
					}
				}
			}
			if (oPrefLocal != null)
			{
				unloadIntern(oPrefLocal);
			}
			else if (oPrefServer != null)
			{
				unloadIntern(oPrefServer);
			}
			else
			{
				if (a_nSize != -1)
				{
					throw new FCException("Cannot free the requested quantity of memory");
				}
				else
				{
					a_nSize = 0;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Decodes the full image; an OutOfMemoryError becomes FCException and the stream is closed
	 * either way.
	 */
	private Bitmap getBitmapFromResources(int a_nId) throws FCException
	{
		Resources oResources = null;
		InputStream oStream = null;
		Bitmap oBmp = null;
	
		try
		{
			oResources = m_oContext.getResources();
			oStream = oResources.openRawResource(a_nId);
			oBmp = BitmapFactory.decodeStream(oStream);
		}
		catch (OutOfMemoryError e)
		{
			throw new FCException("Out of memory exception caught while loading bitmap from resources");
		}
		finally
		{
			if (oStream != null)
			{
				try {
					oStream.close();
				} catch (IOException e) {
				}
			}
		}
		return oBmp;
	}
	
	private int getBitmapSizeFromResources(int a_nId) throws FCException
	{
		InputStream oStream = null;
		BitmapFactory.Options oOptions = null;
		
		if (m_oContext == null || m_oContext.getResources() == null)
		{
			throw new FCException("Exception caught while getting resources");
		}
		oStream = m_oContext.getResources().openRawResource(a_nId);
		try
		{
			oOptions = new BitmapFactory.Options();
			// Only the header is read, so outWidth and outHeight are filled without allocating
			// pixels.
			oOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(oStream, null, oOptions);
		}
		finally
		{
			try {
				oStream.close();
			} catch (IOException e) {
			}
		}
		// Multiplication binds before the shift: a 100x50 image gives 5000<<2 = 20000 bytes.
		return oOptions.outWidth*oOptions.outHeight<<2;
	}
	
	private void unloadIntern(FCBitmap a_oBitmap)
	{
		a_oBitmap.m_oBmp.recycle();
		a_oBitmap.m_bRecycled = true;
		// The size is credited back only if the entry was still listed, so unloading the same
		// bitmap twice counts it once.
		if (m_oBitmaps.remove(a_oBitmap))
		{
			m_nAvailable += a_oBitmap.m_nUncompressedSize;
		}
	}
	
	private void removeDownload(String a_sURL)
	{
		synchronized (m_oCurrentDownloads) {
			m_oCurrentDownloads.remove(a_sURL);
		}
	}
	
	public void freeSomeMemory(int a_nSize) throws FCException
	{
		synchronized(this) {
			freeSomeMemoryIntern(a_nSize);
		}
	}
		
	/**
	 * Blocks: the download runs on a helper thread polled every 10 ms while this instance stays
	 * locked. Returns null on a bad URL, an I/O or decode failure, an image of at least m_nMaxSize
	 * bytes, or when eviction cannot make room.
	 */
	public FCBitmap getBitmapFromURL(final String a_sURL)
	{
		synchronized(this) {
			for(FCBitmap oBmp : m_oBitmaps)
			{
				oBmp.m_nCount++;
			}
			for(FCBitmap oBmp : m_oBitmaps)
			{
				if (oBmp.m_nSource == 2 && oBmp.m_sURL.equals(a_sURL))
				{
					oBmp.m_nCount--;
					oBmp.m_bLocked = true;
					return oBmp;
				}
			}
			class DLBmpThread extends Thread {
				public Bitmap oBmp = null;
				public void run()
				{
					try {
						URL oURL = new URL(a_sURL);
						URLConnection oConnection;
						oConnection = oURL.openConnection();
						oConnection.setUseCaches(true);
						oBmp = BitmapFactory.decodeStream(oConnection.getInputStream());
						oConnection.getInputStream().close();
					} catch (MalformedURLException e) {
						oBmp = null;
					} catch (IOException e) {
						Log.e("AppLog", e.toString());
						oBmp = null;
					}
				}
			};
			DLBmpThread oThread = new DLBmpThread();
			oThread.start();
			while (oThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
			if (oThread.oBmp == null)
			{
				return null;
			}
			
			int nSize = oThread.oBmp.getWidth()*oThread.oBmp.getHeight()<<2;
			// An image at or above the whole budget is dropped rather than evicting everything for
			// it.
			if (nSize >= m_nMaxSize)
			{
				oThread.oBmp.recycle();
				return null;
			}
			if (m_nAvailable < nSize)
			{
				try {
					freeSomeMemoryIntern(nSize);
				} catch (FCException e) {
					oThread.oBmp.recycle();
					return null;
				}
			}
			FCBitmap oBmp = new FCBitmap();
			oBmp.m_nSource = 2;
			oBmp.m_nUncompressedSize = nSize;
			oBmp.m_oBmp = oThread.oBmp;
			oBmp.m_nWidth = oBmp.m_oBmp.getWidth();
			oBmp.m_nHeight = oBmp.m_oBmp.getHeight();
			oBmp.m_nCount = 0;
			oBmp.m_bRecycled = false;
			oBmp.m_sURL = a_sURL;
			
			// Charged to the budget and returned locked, so eviction skips it until it is drawn.
			m_nAvailable -= nSize;
			m_oBitmaps.add(oBmp);
			oBmp.m_bLocked = true;
			return oBmp;
		}
	}
	
	/**
	 * Maps a URL being downloaded to its waiting listeners; removed on each failure return and
	 * after the listeners are notified.
	 */
	public HashMap<String, ArrayList<FCBitmapLoadListener>> m_oCurrentDownloads = null;
	/**
	 * Returns a cached bitmap locked, otherwise null, and the bitmap later reaches a_oListener
	 * through bitmapLoaded. Requests for a URL already downloading share that download, each
	 * distinct listener being added once; on failure no listener is called.
	 */
	public FCBitmap getBitmapFromURLAsync(final String a_sURL, FCBitmapLoadListener a_oListener)
	{
		synchronized (this) {
			for(FCBitmap oBmp : m_oBitmaps)
			{
				oBmp.m_nCount++;
			}
			for(FCBitmap oBmp : m_oBitmaps)
			{
				if (oBmp.m_nSource == 2 && oBmp.m_sURL.equals(a_sURL))
				{
					oBmp.m_nCount--;
					oBmp.m_bLocked = true;
					return oBmp;
				}
			}
			Thread oThread = new Thread() {
				@Override
				public void run()
				{
					Bitmap oBmp;
					
					try {
						URL oURL = new URL(a_sURL);
						URLConnection oConnection;
						oConnection = oURL.openConnection();
						oConnection.setUseCaches(true);
						oBmp = BitmapFactory.decodeStream(oConnection.getInputStream());
						oConnection.getInputStream().close();
					} catch (MalformedURLException e) {
						removeDownload(a_sURL);
						return;
					} catch (IOException e) {
						removeDownload(a_sURL);
						return;
					}
					if (oBmp == null)
					{
						removeDownload(a_sURL);
						return;
					}
					// The budget and list change under the shared instance's monitor, the one the
					// synchronous methods take when called on g_oInstance.
					synchronized (g_oInstance)
					{
						int nSize = oBmp.getWidth()*oBmp.getHeight()<<2;
						if (nSize >= m_nMaxSize)
						{
							oBmp.recycle();
							removeDownload(a_sURL);
							return;
						}
						if (m_nAvailable < nSize)
						{
							try {
								freeSomeMemoryIntern(nSize);
							} catch (FCException e) {
								oBmp.recycle();
								removeDownload(a_sURL);
								return;
							}
						}
						FCBitmap oFCBmp = new FCBitmap();
						oFCBmp.m_nSource = 2;
						oFCBmp.m_nUncompressedSize = nSize;
						oFCBmp.m_oBmp = oBmp;
						oFCBmp.m_nWidth = oBmp.getWidth();
						oFCBmp.m_nHeight = oBmp.getHeight();
						oFCBmp.m_nCount = 0;
						oFCBmp.m_bRecycled = false;
						oFCBmp.m_sURL = a_sURL;
						
						m_nAvailable -= nSize;
						m_oBitmaps.add(oFCBmp);
						oFCBmp.m_bLocked = true;
						synchronized (m_oCurrentDownloads)
						{
							// Listeners run on the download thread with both locks held and
							// receive the bitmap already locked.
							for (FCBitmapLoadListener oListener : m_oCurrentDownloads.get(a_sURL))
							{
								oListener.bitmapLoaded(oFCBmp);
							}
							m_oCurrentDownloads.remove(a_sURL);
						}
					}
				}
			};
			// Registered before the thread starts, so the URL's list exists when the thread looks
			// it up to notify.
			synchronized (m_oCurrentDownloads) {
				if (m_oCurrentDownloads.containsKey(a_sURL))
				{
					ArrayList<FCBitmapLoadListener> oListeners = m_oCurrentDownloads.get(a_sURL);
					if (!oListeners.contains(a_oListener))
					{
						oListeners.add(a_oListener);
					}
					return null;
				}
				else
				{
					ArrayList<FCBitmapLoadListener> oListeners = new ArrayList<FCBitmapLoadListener>();
					oListeners.add(a_oListener);
					m_oCurrentDownloads.put(a_sURL, oListeners);
				}
			}
			// Priority 1 equals Thread.MIN_PRIORITY.
			oThread.setPriority(1);
			oThread.start();
		}
		return null;
	}
	
	/**
	 * Same lookup and aging as the URL methods, but failures throw FCException. The size comes
	 * from the header first so memory is freed before the pixels are decoded.
	 */
	public FCBitmap getFromResources(int a_nResource) throws FCException
	{
		synchronized(this) {
			for(FCBitmap oBmp : m_oBitmaps)
			{
				oBmp.m_nCount++;
			}
			for(FCBitmap oBmp : m_oBitmaps)
			{
				if (oBmp.m_nSource == 1 && oBmp.m_nResId == a_nResource)
				{
					oBmp.m_nCount--;
					oBmp.m_bLocked = true;
					return oBmp;
				}
			}
			int nSize = getBitmapSizeFromResources(a_nResource);
			if (nSize >= m_nMaxSize)
			{
				throw new FCException("Requested bitmap does not fit into memory");
			}
			if (m_nAvailable < nSize)
			{
				freeSomeMemoryIntern(nSize);
			}
			FCBitmap oBmp = new FCBitmap();
			oBmp.m_nSource = 1;
			oBmp.m_nResId = a_nResource;
			oBmp.m_nUncompressedSize = nSize;
			oBmp.m_oBmp = getBitmapFromResources(a_nResource);
			oBmp.m_nWidth = oBmp.m_oBmp.getWidth();
			oBmp.m_nHeight = oBmp.m_oBmp.getHeight();
			oBmp.m_nCount = 0;
			oBmp.m_bRecycled = false;
	
			m_nAvailable -= nSize;
			m_oBitmaps.add(oBmp);
			oBmp.m_bLocked = true;
			return oBmp;
		}
	}
	
	public void initFromActivity(Context a_oContext)
	{
		// The budget is the VM heap limit minus 6000000 bytes, and m_nAvailable is reset to all of
		// it.
		m_nMaxSize = (int)(Runtime.getRuntime().maxMemory()-6000000);
		m_nAvailable = m_nMaxSize;
		// The Context always goes to the shared instance, whichever instance this runs on.
		g_oInstance.m_oContext = a_oContext;
	}
	
	public FCBitmap lockBitmap(FCBitmap a_oBitmap)
	{
		synchronized(this) {
			// A recycled bitmap cannot be revived; null tells the caller to fetch it again through
			// a get method.
			if (!a_oBitmap.m_bRecycled)
			{
				a_oBitmap.m_bLocked = true;
				return a_oBitmap;
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Unloads the bitmap even if it is locked.
	 */
	public void unload(FCBitmap a_oBitmap)
	{
		synchronized(this) {
			unloadIntern(a_oBitmap);
		}
	}
}
