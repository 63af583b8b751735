/*
 * Shows a horizontally swipeable run of images loaded from a list of URLs. It draws the current
 * image plus the neighbour being dragged into view. Touch callbacks (onScroll, onSwipe, onTouchUp)
 * and animation updates all move one pixel offset, m_nSlide, and clipSlide turns an offset past
 * half the view width into a change of the current index. When a gesture ends away from rest, an
 * unshift animation eases the offset back to zero. Images arrive asynchronously: bitmapLoaded
 * triggers a redraw, and an FCLoader spinner stands in for images not yet available, with nothing
 * drawn until setSourceURLs is called.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;

import java.util.ArrayList;

public class FCBitmapSlideShow extends View implements FCBitmapLoadListener, FCIntAnimationListener, Animation.AnimationListener
{
	/**
	 * Mode values passed to FCIntAnimation and handed back to updateAnimation; unshift sets the
	 * offset absolutely, swipe adds to it.
	 */
	private static final int UNSHIFT_ANIMATION = 1;
	private static final int SWIPE_ANIMATION = 2;
	
	private static final int NO_SOURCE = 0;
	private static final int URL_SOURCE = 1;
	
	private FCLoader m_oLoader;
	
	/**
	 * Index into m_oURLs of the image shown at rest; clipSlide keeps it within 0..m_nBmpCount-1.
	 */
	private int m_nCurrent = 0;
	/**
	 * Width from the last onMeasure; offsets, image rectangles and arrow sizes are all computed
	 * from it.
	 */
	private int m_nWidth;

	private int m_nSrc = NO_SOURCE;
	private int m_nBmpCount = 0;
	
	private ArrayList<String> m_oURLs = null;
	
	private int m_nLoaderResId;
	private int m_nLoaderFrames;
	private int m_nArrowResLeft = -1;
	private int m_nArrowResRight = -1;
	
	/**
	 * Horizontal pixel offset of the current image: positive reveals the previous image on the
	 * left, negative the next one on the right, 0 is the rest position.
	 */
	private int m_nSlide = 0;
	private boolean m_bHasLoader;
	
	public FCBitmapSlideShow(Context context) 
	{
		super(context);
		m_bHasLoader = false;
		m_oLoader = new FCLoader();
	}
	
	/**
	 * Re-bases the offset once it passes half the width. Example, width 1000: slide 600 at index 2
	 * becomes slide -400 at index 1, so the previous image is now the one mostly in view. At the
	 * first or last image the offset is clamped to +500 or -500 instead and true is returned,
	 * which updateAnimation uses to spring back.
	 */
	private boolean clipSlide()
	{
		if (m_nSlide > (m_nWidth>>1))
		{
			if (m_nCurrent <= 0)
			{
				m_nSlide = (m_nWidth>>1);
				return true;
			}
			m_nSlide -= m_nWidth;
			m_nCurrent--;
		}
		else if (m_nSlide < -(m_nWidth>>1))
		{
			if (m_nCurrent >= m_nBmpCount-1)
			{
				m_nSlide = -(m_nWidth>>1);
				return true;
			}
			m_nSlide += m_nWidth;
			m_nCurrent++;
		}
		return false;
	}
	
	/**
	 * Animates the offset from its current value to 0 over 500 ms through updateAnimation; no
	 * listener is attached, so its end triggers nothing further.
	 */
	private void unshiftAnimation()
	{
		if (m_nSlide != 0)
		{
			FCIntAnimation anim = new FCIntAnimation(this, UNSHIFT_ANIMATION, m_nSlide, 0);
			anim.setDuration(500);
			startAnimation(anim);
		}
	}

	/**
	 * Redraws so onDraw picks up the bitmap that has just become available.
	 */
	@Override
	public void bitmapLoaded(FCBitmap bmp)
	{
		postInvalidate();
	}
	
	/**
	 * Converts screen coordinates to view-local ones using the view's on-screen position, then
	 * tests them against the view size with both edges inclusive.
	 */
	public boolean isOver(int eventX, int eventY)
	{
	    int[] location = new int[2];
	    this.getLocationOnScreen(location);
	    
	    eventX -= location[0];
	    eventY -= location[1];
	    
		if ((eventX >= 0) && (eventX <= getWidth()))
			if ((eventY >= 0) && (eventY <= getHeight()))
				return true;
		
		return false;
	}

	
	/**
	 * Only the swipe animation registers this listener; when it ends, the offset is eased back to
	 * 0.
	 */
	@Override
	public void onAnimationEnd(Animation arg0)
	{
		if ((arg0.getClass() == FCIntAnimation.class) && (((FCIntAnimation)arg0).getMode() == SWIPE_ANIMATION))
		{
			unshiftAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0)
	{
	}

	@Override
	public void onAnimationStart(Animation arg0)
	{
	}
	@Override
	public void onDraw(Canvas canvas)
	{
		// true while the loader animation is in use and must keep running
		boolean bNeedToLoad = false;
		boolean hardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		if (m_nSrc == URL_SOURCE)
		{
			if ((m_oURLs != null) && (m_oURLs.size() > 0))
			{
				FCBitmap bmp;
				
				bmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent), this);
				
				if (bmp != null)
				{
					// The image is fitted, ratio kept, into the middle 90% of the width shifted by
					// the offset; width 1000 and slide -200 give x from -150 to 750.
					FCBitmapDrawing.drawRectKeepRatio(canvas, bmp, 
							new Rect(m_nSlide + (m_nWidth*5/100), 0, m_nSlide + (m_nWidth*95/100), getHeight()), true, hardwareAcc, null);
				}
				else
				{
					if (m_bHasLoader)
					{
						// The first draw without a bitmap starts the loader thread; later draws
						// paint its current frame centred where the image would be.
						if (!m_oLoader.m_bAnimate)
						{
							m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
						}
						else
						{																																		
							m_oLoader.drawCenteredAt(canvas, m_nSlide + (m_nWidth>>1), getHeight()>>1, hardwareAcc);
						}
						// Keeps the loader thread running for another frame.
						bNeedToLoad = true;
					}
				}
				// Only the neighbour on the side the offset exposes is drawn, one full width to
				// the left or right of the current image.
				if (m_nSlide > 0 && m_nCurrent > 0)
				{
					bmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent-1), this);
					if (bmp != null)
					{
						FCBitmapDrawing.drawRectKeepRatio(canvas, bmp, new Rect(m_nSlide + (m_nWidth*5/100) - m_nWidth, 0, m_nSlide + (m_nWidth*95/100) - m_nWidth, getHeight()), true, hardwareAcc, null);
					}
					else
					{
						if (m_bHasLoader)
						{

							if (!m_oLoader.m_bAnimate)
							{
								m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
							}
							else
							{																																		
								m_oLoader.drawCenteredAt(canvas, m_nSlide - (m_nWidth>>1), getHeight()>>1, hardwareAcc);
							}
							bNeedToLoad = true;
						}
					}
				}
				else if (m_nSlide < 0 && m_nCurrent < m_nBmpCount-1)
				{
					bmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent+1), this);															
					if (bmp != null)
					{
						FCBitmapDrawing.drawRectKeepRatio(canvas, bmp, new Rect(m_nSlide + (m_nWidth*5/100) + m_nWidth, 0, m_nSlide + (m_nWidth*95/100) + m_nWidth, getHeight()), true, hardwareAcc, null);
					}
					else
					{
						if (m_bHasLoader)
						{
							if (!m_oLoader.m_bAnimate)
							{
								m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
							}
							else
							{
								m_oLoader.drawCenteredAt(canvas, m_nSlide + m_nWidth + (m_nWidth>>1), getHeight()>>1, hardwareAcc);
							}
							bNeedToLoad = true;
						}
					}
				}
				// Clearing the flag ends the loader thread's loop once every visible image is
				// available.
				if (!bNeedToLoad)
				{
					m_oLoader.m_bAnimate = false;
				}
				// Arrows appear only at rest: right when a next image exists, left when a previous
				// one exists.
				if (m_nArrowResRight != -1 && m_nSlide == 0)
				{
					if (m_nCurrent < m_oURLs.size() - 1)
					{
						try
						{
							bmp = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResRight);
							
							if (bmp != null)
							{
								// The arrow is 2% of the width wide with a 0.5% margin, its height
								// following the bitmap ratio; width 1000 gives a 20 px arrow 5 px
								// from the edge, centred vertically.
								int nMargin = (m_nWidth*5/1000);
								int width = m_nWidth*2/100;
								int height = width * bmp.m_nHeight / bmp.m_nWidth;
								RectF srcRect = new RectF(0,0,bmp.m_nWidth, bmp.m_nHeight);
								RectF dstRect = new RectF(getWidth()-width-nMargin , (getHeight()-height)>>1, getWidth()-nMargin, (getHeight()+height)>>1); 
								FCBitmapDrawing.drawBitmapFillRect(canvas, bmp, srcRect, dstRect, false, null);
							}
						}
						catch (FCException e)
						{
							Log.e("Melvarex", e.toString());
							e.printStackTrace();
						}
					}
					if (m_nCurrent > 0)
					{
						try 
						{
							bmp = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResLeft);
							if (bmp != null)
							{
								int nMargin = (m_nWidth*5/1000);
								int width = m_nWidth*2/100;
								int height = width * bmp.m_nHeight / bmp.m_nWidth;
								RectF srcRect = new RectF(0,0,bmp.m_nWidth, bmp.m_nHeight);
								RectF dstRect = new RectF(nMargin , (getHeight()-height)>>1, nMargin+width, (getHeight()+height)>>1); 
								FCBitmapDrawing.drawBitmapFillRect(canvas, bmp, srcRect, dstRect, false, null);
							}
						}
						catch (FCException e)
						{
							Log.e("Melvarex", e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
    	// Stores the width spec size whatever its mode; onDraw relies on it.
    	m_nWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

	/**
	 * Dragging cancels any running animation so it stops changing m_nSlide; the offset then
	 * follows the finger by subtracting the scroll distance.
	 */
	public void onScroll(float distanceX, float distanceY, float velocityX, float velocityY)
	{
		if (getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}

		m_nSlide -= distanceX;
		clipSlide();
		postInvalidate();
	}
	
	/**
	 * Only directions 3 and 4 are handled. Mode 2 is SWIPE_ANIMATION, so each update adds its
	 * value to the offset. The start value is 3% of the gesture's start x, negative for direction
	 * 3, with end value 0; startX 500 starts at -15 or +15.
	 */
	public void onSwipe(int direction, float velocityX, float velocityY, float startX, float startY)
	{
		if (direction == 3 || direction == 4)
		{
			if (getAnimation() != null)
			{
				getAnimation().cancel();
				setAnimation(null);
			}

			FCIntAnimation anim;

			if (direction == 3)
				anim = new FCIntAnimation(this, 2, (int)(-0.03F*startX), 0);
			else
				anim = new FCIntAnimation(this, 2, (int)(0.03F*startX), 0);
			
			// Needed so onAnimationEnd can ease the offset back once the swipe finishes.
			anim.setAnimationListener(this);
			anim.setDuration(1500);
			startAnimation(anim);
		}
	}
	/**
	 * On release the offset springs back to 0; any image change already happened in clipSlide
	 * while dragging.
	 */
	public void onTouchUp()
	{
		unshiftAnimation();
	}
	
	public void setArrow(int nArrowLeft, int nArrowRight)
	{
		m_nArrowResLeft = nArrowLeft;
		m_nArrowResRight = nArrowRight;
	}
	
	public void setLoader(boolean bHasLoader, int nLoaderResId, int nLoaderFrames)
	{
		m_nLoaderResId = nLoaderResId;
		m_nLoaderFrames = nLoaderFrames;
		m_bHasLoader = bHasLoader;
	}
	
	/**
	 * Resets to the first image; the list is held by reference and its size captured now, so later
	 * changes to it are not reflected in m_nBmpCount.
	 */
	public void setSourceURLs(ArrayList<String> oURLs)
	{
		m_nSrc = URL_SOURCE;
		m_oURLs = oURLs;
		m_nBmpCount = m_oURLs.size();
		m_nCurrent = 0;
	}
	
	/**
	 * Unshift mode sets the offset directly. Swipe mode adds the value as a step and, if that step
	 * hit either end of the list, switches to an unshift animation back to 0.
	 */
	@Override
	public void updateAnimation(int nMode, int nValue)
	{
		if (nMode == UNSHIFT_ANIMATION)
		{
			m_nSlide = nValue;
			postInvalidate();
		}
		else if (nMode == SWIPE_ANIMATION)			
		{			
			m_nSlide += nValue;
			if (clipSlide() == true)
				unshiftAnimation();
			else
				postInvalidate();
		}
	}
}
