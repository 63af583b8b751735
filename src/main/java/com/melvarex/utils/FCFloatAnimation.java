/*
 * Drives a float linearly from a start to an end value over the animation's run, passing each
 * frame's value and the caller's mode number to the listener.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCFloatAnimation extends Animation
{
	private FCFloatAnimationListener m_oListener=null;

	private int m_nMode=-1;
	private float m_fStart=0;
	private float m_fEnd=0;

	public FCFloatAnimation(FCFloatAnimationListener oListener,int nMode,float fStart,float fEnd)
	{
		m_oListener=oListener;
		m_nMode=nMode;
		m_fStart=fStart;
		m_fEnd=fEnd;
	}

	@Override
	protected void applyTransformation(float fInterpolatedTime, Transformation t)
	{
		// Example: start 10, end 20, interpolated time 0.25 gives 12.5; the Transformation is
		// never changed.
		float fRes=m_fStart+(m_fEnd-m_fStart)*fInterpolatedTime;
		m_oListener.updateAnimation(m_nMode,fRes);
	}

	public int getMode()
	{
		return m_nMode;
	}
}
