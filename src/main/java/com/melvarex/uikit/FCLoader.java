/*
 * Animates a spinner by stepping through consecutive resource ids starting at m_nStartResId. A
 * background thread bounces the frame index between the first and last frame and asks the owning
 * view to redraw every 15 ms, and the view's onDraw paints the current frame with one of the draw
 * methods. Clearing m_bAnimate, or starting a new animation, ends the earlier thread's loop.
 */
package com.melvarex.uikit;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;

public class FCLoader
{
	/*
	* la ressource initial du loader
	 */
	public int m_nStartResId;
	public int m_nFrameNumber;
	public int m_nCurrentFrame;

	public int m_nSens;
	public volatile boolean m_bAnimate;
	public View m_oView;
	private volatile Thread m_oThread;

	public FCLoader ()
	{
		m_nStartResId = -1;
		m_nSens = 1;
		m_bAnimate = false;
		m_oView = null;
	}
	
	public void drawCenteredAt(Canvas canvas, int x, int y, boolean hardwareAcc)
	{
		try
		{
			// Frame resource ids must be consecutive, since the frame index is added to the start
			// id.
			FCBitmap bmp = FCBitmapManager.g_oInstance.getFromResources(m_nStartResId+m_nCurrentFrame);

			if (bmp != null)
			{
				FCBitmapDrawing.drawBitmapFillRect(canvas, bmp, new RectF(0,0,bmp.m_nWidth, bmp.m_nHeight), new RectF(x-(bmp.m_nWidth>>1), y-(bmp.m_nHeight>>1), x+(bmp.m_nWidth>>1), y+(bmp.m_nHeight>>1)), hardwareAcc, null);
			}
		}
		catch (FCException e)
		{
			/* don't draw */
		}
	}
	
	public void drawCenteredNoTransformation(Canvas canvas, int x, int y, boolean hardwareAcc)
	{
		try
		{
			FCBitmap bmp = FCBitmapManager.g_oInstance.getFromResources(m_nStartResId+m_nCurrentFrame);

			if (bmp != null)
			{
				// Here x and y act as the size of an area starting at 0, and the bitmap is centred
				// in it; x 200 with a 40 px bitmap gives left 80 and right 120.
				FCBitmapDrawing.drawBitmapFillRect(canvas, bmp, new RectF(0,0,bmp.m_nWidth, bmp.m_nHeight), new RectF((x-bmp.m_nWidth)>>1, (y-bmp.m_nHeight)>>1, (x+bmp.m_nWidth)>>1, (y+bmp.m_nHeight)>>1), hardwareAcc, null);
			}
		}
		catch (FCException e)
		{
			/* don't draw */
		}
	}
	
	public void startAnimation(View oView, int nStartResId, int nFrameNumber)
	{
		synchronized(this)
		{
			if (oView != null)
			{
				m_oView = oView;
				m_nFrameNumber = nFrameNumber;
				m_nStartResId = nStartResId;
				m_nCurrentFrame = 0;
				// Starts at -1 so the first step, at frame 0, flips the direction to +1; with 3
				// frames the sequence is 0, 1, 2, 1, 0, 1 and so on.
				m_nSens = -1;
				Thread t = new Thread ()
				{
					public void run()
					{
						// A thread replaced by a newer startAnimation sees m_oThread changed and
						// stops, so only one thread advances frames.
						while (m_bAnimate && m_oThread == this)
						{
							try 
							{
								sleep(15);
							} 
							catch (Exception e) 
							{
								// An interruption stops the animation after this last redraw.
								m_bAnimate = false;
							}
							m_oView.postInvalidate();

							synchronized (FCLoader.this)
							{
								if (m_oThread != this)
									break;
								if (m_nFrameNumber > 1)
								{
									if (m_nCurrentFrame == m_nFrameNumber-1 || m_nCurrentFrame == 0)
										m_nSens *= -1;
									m_nCurrentFrame += m_nSens;
								}
							}
						}
					}
				};
				// Assigned before m_bAnimate is set and the thread is started, so the new loop
				// finds itself current on its first check.
				m_oThread = t;
				m_bAnimate = true;
				t.start();
			}
		}
	}
	
}
