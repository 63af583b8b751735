/*
 * Stacks a PDF page view under two enrichment overlays in one FrameLayout. The four-argument
 * constructor adds the page, then the left overlay, then the right overlay hidden, so the overlays
 * draw above the page. onMeasure sizes the overlays by whether the right one is visible. onLayout
 * centers the page vertically and pins both overlays to its top corners. Taps go to each visible
 * overlay and, for single taps, also to the page view, and their results are ORed together.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageView;

public class ReaderPageLayout extends FrameLayout
{
	private PDFViewerPageView pdfViewerPageView;

	private EnrichmentLayout leftEnrichmentLayout;
	private EnrichmentLayout rightEnrichmentLayout;

	/**
	 * pageScale is only stored and read back here; setScale forwards to the page view without
	 * touching it.
	 */
	public float getPageScale()
	{
		return pageScale;
	}

	public void setPageScale(float pageScale)
	{
		this.pageScale = pageScale;
	}

	private float pageScale;

	/**
	 * Height-to-width ratio used for the left overlay only while both overlays are shown. For
	 * example, width 1000 and ratio 1.4 give a 500 x 700 overlay.
	 */
	public void setLeftEnrichmentLayoutSideRatio(float leftEnrichmentLayoutSideRatio)
	{
		this.leftEnrichmentLayoutSideRatio = leftEnrichmentLayoutSideRatio;
	}

	private float leftEnrichmentLayoutSideRatio;

	public void setRightEnrichmentLayoutSideRatio(float rightEnrichmentLayoutSideRatio)
	{
		this.rightEnrichmentLayoutSideRatio = rightEnrichmentLayoutSideRatio;
	}

	private float rightEnrichmentLayoutSideRatio;

	/**
	 * Creates no children; the page view and overlays exist only through the four-argument
	 * constructor.
	 */
	public ReaderPageLayout(Context context)
	{
		super(context);
	}

	public ReaderPageLayout(Context context, PDFCore pdfCore, Point maxSize, final Bitmap sharedHqBm)
	{
		super(context);

		pageScale = 1f;

		pdfViewerPageView = new PDFViewerPageView(context, pdfCore, maxSize, sharedHqBm);
		addView(pdfViewerPageView);

		leftEnrichmentLayout = new EnrichmentLayout(context);
		addView(leftEnrichmentLayout);

		// Starting GONE makes onMeasure and onLayout treat the page as having a single full-size
		// overlay until showRightEnrichmentLayout is called.
		rightEnrichmentLayout = new EnrichmentLayout(context);
		rightEnrichmentLayout.setVisibility(View.GONE);
		addView(rightEnrichmentLayout);
	}

	public void becomeActive()
	{
		if (pdfViewerPageView != null)
			pdfViewerPageView.becomeActive();
	}

	public EnrichmentLayout getLeftEnrichmentLayout()
	{
		return leftEnrichmentLayout;
	}

	public PDFViewerPageView getPageView()
	{
		return pdfViewerPageView;
	}

	public EnrichmentLayout getRightEnrichmentLayout()
	{
		return rightEnrichmentLayout;
	}

	public void hideRightEnrichmentLayout()
	{
		rightEnrichmentLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The page is centered vertically and starts at x = 0. With a height of 1200 and a page
		// 1000 tall, topOffset is 100 and the page spans 100 to 1100.
		int totalHeight = (bottom - top);
		int rightOffset = 0;
		int topOffset = (totalHeight - pdfViewerPageView.getMeasuredHeight()) / 2;

		int pdfRight = rightOffset + pdfViewerPageView.getMeasuredWidth();
		int pdfBottom = topOffset + pdfViewerPageView.getMeasuredHeight();

		pdfViewerPageView.layout(rightOffset, topOffset, pdfRight, pdfBottom);

		int leftEnrichmentLayoutRight = leftEnrichmentLayout.getMeasuredWidth() + rightOffset;
		int leftEnrichmentLayoutBottom = leftEnrichmentLayout.getMeasuredHeight() + topOffset;

		// The right overlay's right edge lines up with the page's right edge, so its left edge is
		// pdfRight minus its measured width.
		if (rightEnrichmentLayout.getVisibility() == View.VISIBLE)
		{
			leftEnrichmentLayoutRight = leftEnrichmentLayout.getMeasuredWidth() + rightOffset;

			int rightEnrichmentLayoutLeft = pdfRight - rightEnrichmentLayout.getMeasuredWidth();
			int rightEnrichmentLayoutBottom = rightEnrichmentLayout.getMeasuredHeight() + topOffset;
			rightEnrichmentLayout.layout(rightEnrichmentLayoutLeft, topOffset, pdfRight, rightEnrichmentLayoutBottom);
		}

		// The left overlay goes at the page's top-left corner at its measured size, whether or not
		// the right overlay is shown.
		leftEnrichmentLayout.layout(rightOffset, topOffset, leftEnrichmentLayoutRight, leftEnrichmentLayoutBottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// super.onMeasure measures every child, including the page view, with the incoming specs.
		// The calls below then replace the overlays' sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// With both overlays, each gets half the width and a height of that half times its own
		// ratio. Otherwise the left overlay gets the full width and height exactly.
		if (rightEnrichmentLayout.getVisibility() == View.VISIBLE)
		{
			int sideWidth = widthSize / 2;
			leftEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((float) sideWidth * leftEnrichmentLayoutSideRatio), MeasureSpec.EXACTLY));
			rightEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((float) sideWidth * rightEnrichmentLayoutSideRatio), MeasureSpec.EXACTLY));
		}
		else
			leftEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	}

	/**
	 * Forwards only to the page view; getPageScale keeps returning the stored value.
	 */
	public void setScale(Float pageScale)
	{
		pdfViewerPageView.setScale(pageScale);
	}

	public void showRightEnrichmentLayout()
	{
		rightEnrichmentLayout.setVisibility(View.VISIBLE);
	}

	public boolean triggerDoubleTapEvent(MotionEvent e)
	{
		// Using |= lets every visible overlay receive the tap even after an earlier one reports
		// handling it. Double taps never reach the page view.
		boolean eventTriggered = false;

		//1) check regions left/right for doubleTap gesture
		if (leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == View.VISIBLE)
			eventTriggered |= leftEnrichmentLayout.triggerDoubleTapEvent(e);

		if (rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == View.VISIBLE)
			eventTriggered |= rightEnrichmentLayout.triggerDoubleTapEvent(e);

		return eventTriggered;
	}

	public boolean triggerSingleTapEvent(MotionEvent e)
	{
		// Single taps go to the left overlay, then the right, then the page view, and each visible
		// one sees the event.
		boolean eventTriggered = false;

		//1) check regions left/right for singleTap gesture
		if (leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == View.VISIBLE)
			eventTriggered |= leftEnrichmentLayout.triggerSingleTapEvent(e);

		if (rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == View.VISIBLE)
			eventTriggered |= rightEnrichmentLayout.triggerSingleTapEvent(e);

		//2) check the page view for singleTap gesture
		if (pdfViewerPageView != null && pdfViewerPageView.getVisibility() == View.VISIBLE)
			eventTriggered |= pdfViewerPageView.triggerSingleTapEvent(e);

		return eventTriggered;
	}
}
