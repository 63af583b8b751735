/*
 * Loads the thumbnail for one reader view index on a background thread and hands the resulting
 * bitmap to a callback on the main thread. ReaderDataHolder maps the view index to a list of page
 * indices. One page gives its thumbnail directly. Two or more pages give the first two thumbnails
 * drawn side by side in a single bitmap. The task holds its context only weakly, and null results
 * are dropped rather than delivered.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher extends ContextWrapper implements CachedThumbnailFetcher
{
	public DocumentThumbnailFetcher(Context base)
	{
		super(base);
	}

	@Override
	public void loadBitmapForPageAtIndex(int pageIndex, CachedThumbnailCallback cachedThumbnailCallback)
	{
		// Returns early for view indices that map to no pages, so no task is started.
		// doInBackground reads the mapping again and repeats the check on the worker thread.
		if (ReaderDataHolder.getReaderDataHolder().convertViewIndexToPageIndex(pageIndex).isEmpty())
			return;

		// THREAD_POOL_EXECUTOR lets several thumbnail tasks run in parallel instead of queuing on
		// AsyncTask's serial default executor.
		new LoadPageThumbTask(getBaseContext(), pageIndex, cachedThumbnailCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class LoadPageThumbTask extends AsyncTask<Void, Void, Bitmap>
	{
		/**
		 * Weak so a pending task does not keep the context alive; getBitmapForPath returns null
		 * once it has been cleared.
		 */
		private WeakReference<Context> contextReference;
		private int pageIndex;
		private CachedThumbnailCallback cachedThumbnailCallback;

		private LoadPageThumbTask(Context context, int pageIndex, CachedThumbnailCallback cachedThumbnailCallback)
		{
			this.contextReference = new WeakReference<>(context);
			this.pageIndex = pageIndex;
			this.cachedThumbnailCallback = cachedThumbnailCallback;
		}

		/**
		 * Places the images left and right on a white canvas whose width is the sum of both
		 * widths. Its height is the height of whichever image has the larger height-to-width
		 * ratio; for example, 100x140 and 100x130 give ratios 1.4 and 1.3, so the canvas is
		 * 200x140. A missing side is replaced by a white copy of the other side, and two nulls
		 * give null.
		 */
		private Bitmap combineTowImagesIntoOne(Bitmap firstImage, Bitmap secondImage)
		{
			if (firstImage == null && secondImage != null)
			{
				// The copy is made mutable because eraseColor needs a mutable bitmap to paint it
				// white.
				firstImage = secondImage.copy(Bitmap.Config.RGB_565, true);
				firstImage.eraseColor(Color.WHITE);
			}

			else if (firstImage != null && secondImage == null)
			{
				secondImage = firstImage.copy(Bitmap.Config.RGB_565, true);
				secondImage.eraseColor(Color.WHITE);
			}
			else if (firstImage == null && secondImage == null)
				return null;

			float firstImageRatio = (float) firstImage.getHeight() / (float) firstImage.getWidth();
			float secondImageRatio = (float) secondImage.getHeight() / (float) secondImage.getWidth();

			Bitmap bitmap = Bitmap.createBitmap(firstImage.getWidth() + secondImage.getWidth(), firstImageRatio > secondImageRatio ? firstImage.getHeight() : secondImage.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(firstImage, 0f, 0f, null);
			canvas.drawBitmap(secondImage, firstImage.getWidth(), 0f, null);

			// Both inputs are recycled after drawing, so callers must not touch them once this
			// returns.
			firstImage.recycle();
			secondImage.recycle();

			return bitmap;
		}

		/**
		 * Blocks on Glide's future until the bytes are decoded, so it must only be called off the
		 * main thread. Returns null when the context is gone, or when the load fails or is
		 * interrupted.
		 */
		private Bitmap getBitmapForPath(String path)
		{
			if (contextReference.get() == null)
				return null;
			else
			{
				try
				{
					return Glide.with(contextReference.get().getApplicationContext()).asBitmap()
							.load(GenericFileUtils.readEncryptedBytesFromFile(new File(path)))
							.skipMemoryCache(false)
							.submit().get();
				}
				catch (ExecutionException | InterruptedException e)
				{
					return null;
				}

			}
		}

		@Override
		protected Bitmap doInBackground(Void... integers)
		{
			ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();

			// A single-entry list is drawn alone. Longer lists use only their first two entries.
			List<Integer> pageIndexList = readerDataHolder.convertViewIndexToPageIndex(pageIndex);

			if (pageIndexList.isEmpty())
				return null;

			else if (pageIndexList.size() == 1)
			{
				return getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
			}

			else
			{
				Bitmap pageThumb1 = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
				Bitmap pageThumb2 = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(1)));

				// If either load returned null, combineTowImagesIntoOne fills that half with white
				// instead of failing.
				return combineTowImagesIntoOne(pageThumb1, pageThumb2);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A null result (no pages, lost context, failed load) never reaches the callback.
			if (bitmap != null)
			{
				if (cachedThumbnailCallback != null)
					cachedThumbnailCallback.onBitmapLoaded(bitmap);
			}
		}
	}
}
