/*
 * Holds the thumbnails of a reader page menu: columns of page images in pages and, when the issue
 * has a page navigation scheme, extra slide images per column in slides. It sizes itself exactly
 * to contentWidth by contentHeight and does not position children itself. When the enclosing
 * scroll view reports a scroll, it loads mini thumbnails only for the columns near the visible
 * range and then calls parentView.updateScroll. It also tells the scroll view whether a gesture
 * should scroll, by testing whether any page or slide image overlaps the relevant half of the
 * viewport. The public size fields must be set before measuring and scrolling, because onMeasure
 * and onScrollChanged read them.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.widget.OpenSansTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class FCPagesContentMenuView extends ViewGroup implements TwoDScrollViewListener
{
	/**
	 * Checked on each scroll; when the controller has been collected, no thumbnails are loaded and
	 * updateScroll is not called.
	 */
	public WeakReference<MozzoReaderController>	readerController;
	public FCPagesMenuView						parentView;

	public int pageSeparator, pageWidth, pageHeight, pageGroupedBy;
	public int parentWidth;
	public int contentWidth, contentHeight;

	public ArrayList<ImageView> pages = new ArrayList<ImageView>();
	public ArrayList<TextView> labels = new ArrayList<TextView>();

	public SparseArray<ArrayList<ImageView>> slides= new SparseArray<ArrayList<ImageView>>();
	public SparseArray<ArrayList<OpenSansTextView>> slidesLabels= new SparseArray<ArrayList<OpenSansTextView>>();

	public FCPagesContentMenuView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FCPagesContentMenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FCPagesContentMenuView(Context context)
	{
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent's measure specs are ignored; the size comes only from contentWidth and
		// contentHeight.
		super.onMeasure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
	}

	@Override
	public void onScrollChanged(int scrollX, int scrollY)
	{
		MozzoReaderController mzCtrl = readerController.get();
		if (mzCtrl != null)
		{
			// Example: pageSeparator 10, pageWidth 100, pageGroupedBy 2, scrollX 430 gives 420 /
			// 210 = 2, so firstIndex is 4; with parentWidth 800, nbVisibleItems is 800 / 110 + 2 =
			// 9, and the loop covers i from 2 to 14, clamped to valid page indexes.
			int slideFirstIndex = (scrollX - pageSeparator) / (pageWidth * pageGroupedBy + pageSeparator);
			int firstIndex = slideFirstIndex * pageGroupedBy;
			int nbVisibleItems = parentWidth / (pageWidth + pageSeparator) + 2;
			boolean hasPageNav = mzCtrl.mzFile.pageNavScheme != null && mzCtrl.mzFile.pageNavScheme.size() > 0;
			for (int i = firstIndex - 2; i < firstIndex + nbVisibleItems + 2; i++)
				if (i >= 0 && i <= pages.size() - 1)
					try
					{
						MozzoBitmap bmp = null;
						if (!hasPageNav)
						{
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								// Page numbers start at 1, so column i shows page i + 1.
								bmp = mzCtrl.mzFile.getPage(i + 1).getMiniThumb();
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								// Right to left mirrors the index: with 20 pages, column 0 shows
								// page 20 and column 19 shows page 1.
								bmp = mzCtrl.mzFile.getPage(pages.size() - i).getMiniThumb();
							}
						}
						else
						{
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								// getPageInScheme is called here with 0 for a column's head image
								// and, below, with 1, 2 and so on for its slides.
								bmp = mzCtrl.mzFile.getPage(mzCtrl.mzFile.getPageInScheme(0, i + 1)).getMiniThumb();
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								bmp = mzCtrl.mzFile.getPage(mzCtrl.mzFile.getPageInScheme(0, pages.size() - i)).getMiniThumb();
							}
						}
						if (bmp != null)
						{
							pages.get(i).setImageBitmap(bmp.bmp);
							bmp.lock = false;
						}
						if (hasPageNav)
						{
							ArrayList<ImageView> slidesInColumn=null;
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								slidesInColumn = slides.get(i);
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								// Right to left uses keys 1 to pages.size(), while left to right
								// uses 0 to pages.size() - 1; this is why the canScroll methods
								// scan keys through pages.size() inclusive.
								slidesInColumn = slides.get(pages.size() - i);
							}
							int iSlide=1;
							if (slidesInColumn != null)
								for (ImageView currentSlide : slidesInColumn)
								{
									int slideIndex=0;
									if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
									{
										slideIndex = mzCtrl.mzFile.getPageInScheme(iSlide, i + 1);
									}
									else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
									{
										slideIndex = mzCtrl.mzFile.getPageInScheme(iSlide, pages.size() - i);
									}
									// iSlide starts at 1 and advances once per slide, even when
									// the thumbnail is null, so each slide keeps its own position
									// in the scheme.
									bmp = mzCtrl.mzFile.getPage(slideIndex).getMiniThumb();
									iSlide++;
									if (bmp != null)
									{
										currentSlide.setImageBitmap(bmp.bmp);
										bmp.lock = false;
									}
								}
						}
					}
					catch (IOException e)
					{
					}
			parentView.updateScroll();
		}
	}

	@Override
	//TODO do we need to check on labels too ?
	public boolean canScrollHorizontal(TwoDScrollView scrollView, int direction)
	{
		// The band tested is the left half of the viewport for a negative direction and the right
		// half otherwise, over the full viewport height.
		boolean scroll = false;

		int minX, minY, maxX, maxY;
		if (direction < 0)
		{
			minX = scrollView.getScrollX();
			maxX = scrollView.getScrollX() + scrollView.getMeasuredWidth() / 2;
		}
		else
		{
			minX = scrollView.getScrollX() + scrollView.getMeasuredWidth() / 2;
			maxX = scrollView.getScrollX() + scrollView.getMeasuredWidth();			
		}
		minY = scrollView.getScrollY();
		maxY = scrollView.getScrollY() + scrollView.getMeasuredHeight();

		Iterator<ImageView> i = pages.iterator();
		while (!scroll && i.hasNext())
		{
			ImageView current = i.next();
			// The comparisons are strict, so an image whose edge only touches the band does not
			// count; the search stops at the first overlap.
			if (current.getLeft() + current.getMeasuredWidth() > minX && current.getLeft() < maxX && current.getTop() + current.getMeasuredHeight() > minY && current.getTop() < maxY)
				scroll = true;
		}

		// Slide lists are looked up for keys 0 to pages.size().
		for (int k=0, k_end=pages.size() ; !scroll && k <= k_end ; k++)
		{
			ArrayList<ImageView> list = slides.get(k);
			if (list != null)
			{
				i = list.iterator();
				while (!scroll && i.hasNext())
				{
					ImageView current = i.next();
					if (current.getLeft() + current.getMeasuredWidth() > minX && current.getLeft() < maxX && current.getTop() + current.getMeasuredHeight() > minY && current.getTop() < maxY)
						scroll = true;
				}
			}
		}
		return scroll;
	}

	@Override
	public boolean canScrollVertical(TwoDScrollView scrollView, int direction)
	{
		// The band tested is the top half of the viewport for a negative direction and the bottom
		// half otherwise, over the full viewport width.
		boolean scroll = false;
		int minX = scrollView.getScrollX();
		int maxX = scrollView.getScrollX() + scrollView.getMeasuredWidth();
		int minY, maxY;
		if (direction < 0)
		{
			minY = scrollView.getScrollY();
			maxY = scrollView.getScrollY() + scrollView.getMeasuredHeight() / 2;
		}
		else
		{
			minY = scrollView.getScrollY() + scrollView.getMeasuredHeight() / 2;
			maxY = scrollView.getScrollY() + scrollView.getMeasuredHeight();
		}

		Iterator<ImageView> i = pages.iterator();
		while (!scroll && i.hasNext())
		{
			ImageView current = i.next();
			if (current.getLeft() + current.getMeasuredWidth() > minX && current.getLeft() < maxX && current.getTop() + current.getMeasuredHeight() > minY && current.getTop() < maxY)
				scroll = true;
		}
		// This scans the same slide keys as canScrollHorizontal, from 0 to pages.size() inclusive,
		// so slide lists stored under either reading direction are included.
		for (int k=0, k_end=pages.size() ; !scroll && k <= k_end ; k++)
		{
			ArrayList<ImageView> list = slides.get(k);
			if (list != null)
			{
				i = list.iterator();
				while (!scroll && i.hasNext())
				{
					ImageView current = i.next();
					if (current.getLeft() + current.getMeasuredWidth() > minX && current.getLeft() < maxX && current.getTop() + current.getMeasuredHeight() > minY && current.getTop() < maxY)
						scroll = true;
				}
			}
		}
		return scroll;
	}
}
