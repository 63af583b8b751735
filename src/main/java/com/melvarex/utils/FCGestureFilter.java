/*
 * Turns raw touch events from an Activity into tap, double-tap, scroll, swipe and pinch-scale
 * callbacks on a listener. The Activity must pass each event to onTouchEvent. That method sends
 * two-pointer events to the scale detector and all others to the gesture detector, whose callbacks
 * land back in this object. The mode then rewrites the event's action in place, so whatever
 * handles the event next sees it cancelled, converted or unchanged. In dynamic mode a confirmed
 * single tap is re-dispatched through the Activity with a private action code.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class FCGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	/**
	 * Private action code set on the re-dispatched tap event; onTouchEvent in dynamic mode
	 * rewrites an event carrying it to ACTION_UP.
	 */
	private static final int ACTION_FAKE=13;

	public static final int MODE_TRANSPARENT=0;
	public static final int MODE_SOLID=1;
	public static final int MODE_DYNAMIC=2;

	public static final int SWIPE_UP=1;
	public static final int SWIPE_DOWN=2;
	public static final int SWIPE_LEFT=3;
	public static final int SWIPE_RIGHT=4;

	private GestureDetector m_oGestureDetector=null;
	private ScaleGestureDetector m_oScaleGestureDetector=null;

	private Activity m_oContext=null;
	private FCGestureListener m_oListener=null;
	private int m_nSwipeMinDistance=100;
	private int m_nSwipeMaxDistance=500;
	private int m_nSwipeMinVelocity=75;
	/**
	 * Starts at 2, the value of MODE_DYNAMIC.
	 */
	private int m_nMode=2;
	private boolean m_bRunning=true;

	public FCGestureFilter(Activity context,FCGestureListener listener)
	{
		m_oContext=context;
		m_oListener=listener;
		m_oGestureDetector=new GestureDetector(context,this);
		m_oScaleGestureDetector=new ScaleGestureDetector(context,this);
	}

	public int getMode()
	{
		return m_nMode;
	}

	public int getSwipeMaxDistance()
	{
		return m_nSwipeMaxDistance;
	}

	public int getSwipeMinDistance()
	{
		return m_nSwipeMinDistance;
	}

	public int getSwipeMinVelocity()
	{
		return m_nSwipeMinVelocity;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		m_oListener.onDoubleTap(event.getX(),event.getY());
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1,MotionEvent event2,float velocityX,float velocityY)
	{
		float absDeltaX=Math.abs(event1.getX()-event2.getX());
		float absDeltaY=Math.abs(event1.getY()-event2.getY());

		// A fling that moved more than the max distance on either axis is ignored entirely, even
		// if fast.
		if(absDeltaX>m_nSwipeMaxDistance||absDeltaY>m_nSwipeMaxDistance)
			return false;

		velocityX=Math.abs(velocityX);
		velocityY=Math.abs(velocityY);

		boolean result=false;

		// Horizontal is tested first, so a fling passing both axis tests reports only left or
		// right. With the defaults, 200 px right and 150 px down at high speed gives SWIPE_RIGHT.
		// The reported position is the start point.
		if(velocityX>m_nSwipeMinVelocity&&absDeltaX>m_nSwipeMinDistance)
		{
			if(event1.getX()>event2.getX())
				m_oListener.onSwipe(SWIPE_LEFT,event1.getX(),event1.getY(),velocityX,velocityY);
			else
				m_oListener.onSwipe(SWIPE_RIGHT,event1.getX(),event1.getY(),velocityX,velocityY);
			result=true;
		}
		else if(velocityY>m_nSwipeMinVelocity&&absDeltaY>m_nSwipeMinDistance)
		{
			// Screen y grows downward, so a start below the end point means an upward swipe.
			if(event1.getY()>event2.getY())
				m_oListener.onSwipe(SWIPE_UP,event1.getX(),event1.getY(),velocityX,velocityY);
			else
				m_oListener.onSwipe(SWIPE_DOWN,event1.getX(),event1.getY(),velocityX,velocityY);
			result=true;
		}
		return result;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		synchronized(this)
		{
			// Scale factors at or below 0.05 are not forwarded, and false is returned.
			if(detector.getScaleFactor()>0.05f)
			{
				m_oListener.onScale(detector.getFocusX(),detector.getFocusY(),detector.getScaleFactor());
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {synchronized(this) {}}

	@Override
	public boolean onScroll(MotionEvent event1,MotionEvent event2,float distanceX,float distanceY)
	{
		m_oListener.onScroll(distanceX,distanceY,event1.getX(),event1.getY());
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		if(m_nMode==MODE_DYNAMIC)
		{
			// This overwrites the action on the detector's event before it goes back through the
			// Activity.
			event.setAction(ACTION_FAKE);
			m_oContext.dispatchTouchEvent(event);
		}
		m_oListener.onSingleTap(event.getX(),event.getY());
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	public void onTouchEvent(MotionEvent event)
	{
		if(!m_bRunning)
			return;

		// Exactly two pointers go only to the scale detector; one, three or more go to the gesture
		// detector.
		if(event.getPointerCount()==2)
		{
			m_oScaleGestureDetector.onTouchEvent(event);
		}
		else
		{
			boolean consumedByGesture=m_oGestureDetector.onTouchEvent(event);
			if(m_nMode==MODE_SOLID)
			{
				// Solid mode cancels every non-two-pointer event after the gesture detector has
				// read it.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
			else if(m_nMode==MODE_DYNAMIC)
			{
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					m_oListener.onTouchDown(event.getX(),event.getY());
				}
				// Order matters: the fake tap becomes ACTION_UP before the consumed check. Any
				// consumed event becomes ACTION_CANCEL, so onTouchUp fires only for an unconsumed
				// ACTION_UP.
				if(event.getAction()==ACTION_FAKE)
				{
					event.setAction(MotionEvent.ACTION_UP);
				}
				else if(consumedByGesture)
				{
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					m_oListener.onTouchUp();
				}
			}
		}
	}

	public void setEnabled(boolean bRunning)
	{
		m_bRunning=bRunning;
	}

	public void setMode(int nMode)
	{
		m_nMode=nMode;
	}

	public void setSwipeMaxDistance(int maxDistance)
	{
		m_nSwipeMaxDistance=maxDistance;
	}

	public void setSwipeMinDistance(int minDistance)
	{
		m_nSwipeMinDistance=minDistance;
	}

	public void setSwipeMinVelocity(int minVelocity)
	{
		m_nSwipeMinVelocity=minVelocity;
	}
}
