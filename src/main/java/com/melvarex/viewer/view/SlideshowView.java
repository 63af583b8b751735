/*
 * Shows a swipeable image slideshow with a legend and page indicator in a translucent bottom bar.
 * initSlideshowView stores the pages and installs GalleryPagerAdapter. When looping, it adds a
 * copy of the last page in front and a copy of the first page at the end, and onPageScrolled jumps
 * from a copy to the matching real page. A Handler reposts slideRunnable every slidePeriod ms to
 * scroll one page width; a drag stops it and settling restarts it. setShowPageIndicator reads the
 * page count and registers the page listener, so it must follow initSlideshowView.
 */
package com.melvarex.viewer.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.utils.BitmapWorkerTask;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.PageIndicatorView;

import java.util.List;

public class SlideshowView extends BaseEnrichmentView
{
	/**
	 * The index is the pager item, which counts the leading copy when looping.
	 */
	public interface OnSlideshowViewEventListener
	{
		public void onDoubleTapOccurredAtIndex(String zoneId, int index);
	}

	/**
	 * Each startAutomaticAnimation call creates a new Handler here, and stopAutomaticAnimation
	 * removes slideRunnable from whichever Handler this holds at the time.
	 */
	private Handler autoSlideHandler;

	private View bottomBar;

	/**
	 * Page views keyed by adapter position. destroyItem fills it, instantiateItem reuses entries
	 * so the bitmap isn't reloaded, and deactivate empties it.
	 */
	private SparseArray<View> mRecycledViewsList;

	private OnSlideshowViewEventListener onSlideshowViewEventListener;

	private PageIndicatorView pageIndicatorView;
	/**
	 * These hold this view's smallest width and height seen by onSizeChanged, not the indicator's.
	 * They serve as the base for scaling the indicator and legend.
	 */
	private float pageIndicatorInitialWidth;
	private float pageIndicatorInitialHeight;
	private boolean repeated;
	/**
	 * Reads the current item before animating, then animates scrollX by one page width over 700
	 * ms.
	 */
	private Runnable slideRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			final int current = viewPager.getCurrentItem();
			final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(viewPager, "scrollX", viewPager.getScrollX(), viewPager.getScrollX() + viewPager.getWidth()).setDuration(700);

			objectAnimator.addListener(new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationCancel(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The item is committed only when the animation reached its end. With looping, a next
					// index equal to the last entry wraps to 1: for [c,a,b,c,a], leaving 3 goes to 1.
					if (objectAnimator.getAnimatedFraction() == 1f)
					{
						int next = current + 1;
						if (repeated && next == slideshowPageAdaptersList.size() - 1)
						{
							next = 1;
						}

						viewPager.setCurrentItem(next, false);
					}

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}

				@Override
				public void onAnimationStart(Animator animation)
				{

				}
			});

			objectAnimator.start();

			// Reposted right away rather than when the animation ends, so slides start every
			// slidePeriod ms regardless of the 700 ms scroll.
			autoSlideHandler.postDelayed(slideRunnable, slidePeriod);
		}
	};
	/**
	 * Milliseconds; 0 means startAutomaticAnimation schedules nothing.
	 */
	private int slidePeriod;
	private List<SlideshowPageAdapter> slideshowPageAdaptersList;
	private TextView textView;

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Other states, such as idle, leave the timer unchanged.
			if (state == ViewPager.SCROLL_STATE_DRAGGING)
				stopAutomaticAnimation();
			else if (state == ViewPager.SCROLL_STATE_SETTLING)
				startAutomaticAnimation();
		}

		@Override
		public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels)
		{
			// positionOffset 0 means the pager has fully settled. For [a,b,c] stored as
			// [c,a,b,c,a] (size 5), resting on 0 jumps to 3 and resting on 4 jumps to 1, both
			// without animation.
			if (repeated)
			{
				if (position == 0 && positionOffset == 0.0f)
					viewPager.setCurrentItem(slideshowPageAdaptersList.size() - 2, false);
				else if (position == slideshowPageAdaptersList.size() - 1 && positionOffset == 0.0f)
					viewPager.setCurrentItem(1, false);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			SlideshowPageAdapter slideshowPageAdapter = slideshowPageAdaptersList.get(position);
			textView.setText(slideshowPageAdapter.legend);

			// Maps pager items to real page numbers. For size 5, items 1 to 3 show 0 to 2, item 0
			// (the copy of c) shows 5 - 3 = 2, and item 4 (the copy of a) shows 0.
			if (repeated)
			{
				if (position > 0 && position < slideshowPageAdaptersList.size() - 1)
					pageIndicatorView.setSelectedPosition(position - 1);
				else if (position == 0)
					pageIndicatorView.setSelectedPosition(slideshowPageAdaptersList.size() - 3);
				else if (position == slideshowPageAdaptersList.size() - 1)
					pageIndicatorView.setSelectedPosition(0);
			}
			else
				pageIndicatorView.setSelectedPosition(position);
		}
	};
	private ViewPager viewPager;

	public SlideshowView(Context context)
	{
		super(context);
	}

	/**
	 * One AlphaAnimation drives all three views. GONE is set only when it ends, so the fade stays
	 * visible, and the views don't snap back to full opacity afterwards.
	 */
	private void hideBottomBar()
	{
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				textView.setVisibility(View.GONE);
				pageIndicatorView.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		textView.startAnimation(alphaAnimation);
		pageIndicatorView.startAnimation(alphaAnimation);
		bottomBar.startAnimation(alphaAnimation);
	}

	private void showBottomBar()
	{
		// In the reverse fade, the views become VISIBLE when the animation starts so the fade-in
		// can be seen.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				textView.setVisibility(View.VISIBLE);
				pageIndicatorView.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		textView.startAnimation(alphaAnimation);
		pageIndicatorView.startAnimation(alphaAnimation);
		bottomBar.startAnimation(alphaAnimation);
	}

	@Override
	public void activate()
	{
		super.activate();
		startAutomaticAnimation();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		// Dropping the cached page views means they are rebuilt and their bitmaps reloaded on the
		// next instantiateItem.
		if (mRecycledViewsList != null)
			mRecycledViewsList.clear();

		stopAutomaticAnimation();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children always receive the event. Returning false for a single page without looping
		// reports the touch as unhandled, so on ACTION_DOWN the rest of that gesture isn't
		// delivered here.
		super.dispatchTouchEvent(ev);
		return slideshowPageAdaptersList.size() != 1 || repeated;
	}

	/**
	 * Adds the copies to the caller's list itself. With looping, [a,b,c] becomes [c,a,b,c,a] and
	 * the pager starts on item 1, the real first page. An empty list with looping throws from
	 * get(0).
	 */
	public void initSlideshowView(List<SlideshowPageAdapter> slideshowPageAdapterList, boolean repeated)
	{
		slideshowPageAdaptersList = slideshowPageAdapterList;
		this.repeated = repeated;

		if (repeated)
		{
			SlideshowPageAdapter first = slideshowPageAdapterList.get(0);
			SlideshowPageAdapter last = slideshowPageAdapterList.get(slideshowPageAdapterList.size() - 1);
			slideshowPageAdaptersList.add(0, last);
			slideshowPageAdaptersList.add(first);
		}

		viewPager.setAdapter(new GalleryPagerAdapter());

		if (repeated)
			viewPager.setCurrentItem(1, false);
	}

	@Override
	void initView()
	{
		super.initView();

		mRecycledViewsList = new SparseArray<View>();

		viewPager = new ViewPager(getContext());
		viewPager.setBackgroundColor(Color.TRANSPARENT);
		addView(viewPager);

		bottomBar = new View(getContext());
		// Translucent black behind the legend and indicator.
		bottomBar.setBackgroundColor(Color.argb(0x46, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
		addView(bottomBar);

		textView = new TextView(getContext());
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		addView(textView);
	}

	@Override
	boolean onDoubleTapOccurred()
	{
		// Returns true whatever happens; the listener is told only when super accepts the double
		// tap, and it needs a non-null tag for the zone id.
		if (super.onDoubleTapOccurred())
			if (onSlideshowViewEventListener != null)
				onSlideshowViewEventListener.onDoubleTapOccurredAtIndex(getTag().toString(), viewPager.getCurrentItem());

		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		int offsetLeft = 0;
		int offsetTop = 0;

		int pageWidth = right - left;
		int pageHeight = bottom - top;

		// The indicator is centered horizontally in a band twice its scaled height. For a 400 x
		// 300 view and a 100 x 20 indicator at scaleY 1, it spans x 150 to 250 and y 260 to 300.
		int pageIndicatorLeft = offsetLeft + (pageWidth - pageIndicatorView.getMeasuredWidth()) / 2;
		int pageIndicatorRight = offsetLeft + pageIndicatorLeft + pageIndicatorView.getMeasuredWidth();
		int pageIndicatorBottom = pageHeight - (int) (pageIndicatorView.getMeasuredHeight() * pageIndicatorView.getScaleY()) * 2;

		// A hidden indicator collapses the band to zero height, so the legend sits on the bottom
		// edge.
		if (pageIndicatorView != null && pageIndicatorView.getVisibility() != VISIBLE)
			pageIndicatorBottom = pageHeight;

		pageIndicatorView.layout(pageIndicatorLeft, pageIndicatorBottom, pageIndicatorRight, pageHeight);

		int legendLeft = 0;
		// The legend sits directly above the band. With empty text it gets zero height, and the
		// bottom bar then covers only the band.
		int legendTop = pageIndicatorBottom - textView.getMeasuredHeight();
		int legendRight = pageWidth + offsetLeft;
		int bottomBarTop = pageIndicatorBottom;
		int bottomBarBottom = pageHeight;

		if (TextUtils.isEmpty(textView.getText()))
			legendTop = bottomBarTop;

		textView.layout(offsetLeft + legendLeft, legendTop, legendRight, bottomBarTop);

		bottomBar.layout(offsetLeft, legendTop, offsetLeft + pageWidth, bottomBarBottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int pageWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Heights are UNSPECIFIED so children report their natural size; onLayout sets the final
		// bounds itself.
		bottomBar.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pageIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		textView.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	void onSingleTapOccurred()
	{
		// Hides the bar if a legend with text is visible or the indicator is visible. Otherwise it
		// shows the bar if a legend with text is hidden or the indicator is hidden. If neither
		// case holds, the tap does nothing.
		if ((!ReaderUtils.isEmptyString(textView.getText().toString()) && textView.getVisibility() == View.VISIBLE) || (pageIndicatorView != null && pageIndicatorView.getVisibility() == View.VISIBLE))
		{
			hideBottomBar();
		}
		else if ((!ReaderUtils.isEmptyString(textView.getText().toString()) && textView.getVisibility() != View.VISIBLE) || (pageIndicatorView != null && pageIndicatorView.getVisibility() != View.VISIBLE))
		{
			showBottomBar();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// keep the smallest known size as the reference for scaling
		if (pageIndicatorInitialWidth == 0f || w < pageIndicatorInitialWidth || pageIndicatorInitialHeight == 0f || h < pageIndicatorInitialHeight)
		{
			pageIndicatorInitialWidth = w;
			pageIndicatorInitialHeight = h;
		}

		// The first sizing has oldw and oldh at 0, so it only records the base and applies no
		// scale.
		if ((w != oldw && oldw > 0) || (h != oldh && oldh > 0))
		{
			float scaleW = w / pageIndicatorInitialWidth;
			pageIndicatorView.setScaleX(scaleW);
			float scaleH = h / pageIndicatorInitialHeight;
			pageIndicatorView.setScaleY(scaleH);
			textView.setTextSize(scaleW * 13f);
		}
	}

	public void setAutoSlideWithPeriod(int period)
	{
		// Converts seconds to milliseconds, so 5 becomes 5000.
		slidePeriod = period * 1000;
	}

	public void setCurrentItem(int position)
	{
		// The position is a pager item, so when looping, 1 is the real first page.
		viewPager.setCurrentItem(position, false);
	}

	public void setOnSlideshowViewEventListener(OnSlideshowViewEventListener onSlideshowViewEventListener)
	{
		this.onSlideshowViewEventListener = onSlideshowViewEventListener;
	}

	public void setShowPageIndicator(boolean showPageIndicator)
	{
		// Creates a new indicator on each call, but only adds it as a child when shown. The count
		// excludes the two looping copies, so [c,a,b,c,a] shows 3 dots.
		pageIndicatorView = new PageIndicatorView(getContext());

		if (showPageIndicator)
		{
			int count = repeated ? slideshowPageAdaptersList.size() - 2 : slideshowPageAdaptersList.size();
			pageIndicatorView.setVisibility(View.VISIBLE);
			pageIndicatorView.initIndicatorWithPageCount(count);
			pageIndicatorView.setSelectedPosition(0);
			addView(pageIndicatorView);
		}
		else
			pageIndicatorView.setVisibility(View.GONE);

		// Entry 1 is the real first page when looping; without looping and with several pages, it
		// is the second page.
		SlideshowPageAdapter slideshowPageAdapter = slideshowPageAdaptersList.size() > 1 ? slideshowPageAdaptersList.get(1) : slideshowPageAdaptersList.get(0);
		textView.setText(slideshowPageAdapter.legend);

		// The page listener is registered only here, so until this runs, page changes don't update
		// the legend or indicator.
		viewPager.addOnPageChangeListener(onPageChangeListener);
	}

	public void setupForFullscreen()
	{
		textView.setTextSize(16);
	}

	public void startAutomaticAnimation()
	{
		if (slidePeriod > 0)
		{
			autoSlideHandler = new Handler();
			autoSlideHandler.postDelayed(slideRunnable, slidePeriod);
		}
	}

	public void stopAutomaticAnimation()
	{
		if (autoSlideHandler != null)
			autoSlideHandler.removeCallbacks(slideRunnable);
	}

	private class GalleryPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			ViewPager pager = (ViewPager) container;
			View view = (View) object;
			pager.removeView(view);

			// Only the first view removed for a position is cached; a later one doesn't replace
			// it.
			if (mRecycledViewsList.get(position) == null)
				mRecycledViewsList.put(position, view);
		}

		@Override
		public int getCount()
		{
			return slideshowPageAdaptersList.size();
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			ViewPager pager = (ViewPager) container;

			// A cached view is reused as-is, with its scale type and bitmap already set.
			ImageView imageView = (ImageView) mRecycledViewsList.get(position);

			if (imageView == null)
			{
				SlideshowPageAdapter slideshowPageAdapter = slideshowPageAdaptersList.get(position);

				imageView = new ImageView(getContext());
				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setAdjustViewBounds(true);

				if (slideshowPageAdapter.scaleType == SpecificProperties.ScaleType.ASPECT_FIT)
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// The bitmap is loaded for this view's current width and height.
				BitmapWorkerTask task = new BitmapWorkerTask(imageView, getWidth(), getHeight());
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slideshowPageAdapter.resourcePath);
			}

			pager.addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			// Pages are the ImageViews themselves, so identity matches a view to its object.
			return view.equals(object);
		}
	}

	/**
	 * Plain data for one slide. The pager reads legend, resourcePath and scaleType; childType is
	 * not read in this class.
	 */
	public static class SlideshowPageAdapter
	{
		public SlideshowProperties.ChildType childType;
		public String legend;
		public String resourcePath;
		public SpecificProperties.ScaleType scaleType;
	};


}
