/*
 * Drives an int linearly from a start to an end value over the animation's run, passing each
 * frame's value and the caller's mode number to the listener.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCIntAnimation extends Animation
{
	private FCIntAnimationListener m_oListener=null;

	private int m_nMode=-1;
	private int m_nStart=0;
	private int m_nEnd=0;

	public FCIntAnimation(FCIntAnimationListener oListener,int nMode,int nStart,int nEnd)
	{
		m_oListener=oListener;
		m_nMode=nMode;
		m_nStart=nStart;
		m_nEnd=nEnd;
	}

	@Override
	protected void applyTransformation(float fInterpolatedTime, Transformation t)
	{
		// The cast truncates toward zero before start is added: start 5, end 0, time 0.5 gives
		// (int)(-2.5) = -2, so 3.
		int nRes=(int)((m_nEnd-m_nStart)*fInterpolatedTime)+m_nStart;
		m_oListener.updateAnimation(m_nMode,nRes);
	}

	public int getMode()
	{
		return m_nMode;
	}
}
