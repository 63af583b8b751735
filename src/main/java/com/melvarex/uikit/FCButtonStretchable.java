/*
 * Draws a button background from a bitmap resource, then draws the text from FCButtonCustom over
 * it. The bitmap is either stretched whole or split into a left border, a right border and a
 * stretched middle. While pressed, the bitmap is drawn darker through a colour filter. If the
 * bitmap lookup throws or returns null, neither background nor text is drawn.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonStretchable extends FCButtonCustom
{
	private int m_nResId;
	private int m_nBorder;
	
	public FCButtonStretchable(Context context, String sText, int nResId, int nBorder)
	{
		super(context, sText);

		m_nBorder = nBorder;
		m_nResId = nResId;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		final boolean hardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		try
		{
			FCBitmap bmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);

			boolean isPressed = isPressed();

			ColorMatrixColorFilter m_pFilter = null;
			
			if (isPressed)
			{
				ColorMatrix cM = new ColorMatrix();
				// Subtracts 50 from each of red, green and blue and leaves alpha unchanged.
				float[] mat = new float[] {
						1.0f, 0.0f, 0.0f, 0.0f, -50f,
						0.0f, 1.0f, 0.0f, 0.0f, -50f,
						0.0f, 0.0f, 1.0f, 0.0f, -50f,
						0.0f, 0.0f, 0.0f, 1.0f, 0f
				};
				cM.set(mat);
				m_pFilter = new ColorMatrixColorFilter(cM);
			}
			
			if (bmp != null)
			{
				// The border columns keep the bitmap's horizontal scale: a border of 10 in a 100
				// px bitmap on a 300 px button becomes 30 px on each side, and the bitmap middle
				// 10..90 stretches over 30..270.
				if (m_nBorder > 0)
				{
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmp, new Rect(0, 0, m_nBorder, bmp.m_nHeight), new Rect(0,0,(m_nBorder*m_nWidth)/bmp.m_nWidth, m_nHeight), hardwareAcc, m_pFilter);
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmp, new Rect(bmp.m_nWidth-m_nBorder, 0,bmp.m_nWidth,bmp.m_nHeight), new Rect((m_nWidth-(m_nBorder*m_nWidth)/bmp.m_nWidth),0,m_nWidth,m_nHeight), hardwareAcc, m_pFilter);
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmp, new Rect(m_nBorder, 0,(bmp.m_nWidth-m_nBorder),bmp.m_nHeight), new Rect((m_nBorder*m_nWidth)/bmp.m_nWidth,0,(m_nWidth-(m_nBorder*m_nWidth)/bmp.m_nWidth),m_nHeight), hardwareAcc, m_pFilter);
				}
				else
					FCBitmapDrawing.drawBitmapFillRect(canvas, bmp, new RectF(0, 0, bmp.m_nWidth, bmp.m_nHeight), new RectF(0, 0, m_nWidth, m_nHeight), hardwareAcc, m_pFilter);

				drawText(canvas);
			}
		}
		catch (FCException e)
		{
		}
	}
}
