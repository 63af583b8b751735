/*
 * Static helpers draw an FCBitmap's Android Bitmap onto a Canvas by building a Matrix from bitmap
 * to target geometry, then either drawing through that matrix or filling a rectangle with a
 * clamped BitmapShader carrying the same matrix. The aspect-keeping variants take a scale factor
 * from the width, switch to the height factor depending on the opaque flag, and center the result.
 * Each bitmap helper clears m_bLocked once drawn, which lets FCBitmapManager evict the bitmap.
 * Text helpers squeeze a string to fit a width, optionally centered and underlined.
 */
package com.melvarex.bitmap;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class FCBitmapDrawing {
	
	/**
	 * Stretches a_oSrcRect onto a_oDestRect on each axis independently, since ScaleToFit.FILL does
	 * not keep the aspect ratio; with a_bUseShader exactly a_oDestRect is filled, and clamped
	 * tiling repeats edge pixels wherever the mapped bitmap does not reach.
	 */
	public static void drawBitmapFillRect(Canvas a_oCanvas, FCBitmap a_oBitmap, RectF a_oSrcRect, RectF a_oDestRect, boolean a_bUseShader, ColorFilter a_oColorFilter) {
		Paint oPaint = new Paint();
		Matrix oMatrix = new Matrix();
		oMatrix.setRectToRect(a_oSrcRect, a_oDestRect, Matrix.ScaleToFit.FILL);
		oPaint.setFilterBitmap(true);
		
		if (a_oColorFilter != null) {
			oPaint.setColorFilter(a_oColorFilter);
		}
		if (a_bUseShader) {
			BitmapShader oBmpShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			oBmpShader.setLocalMatrix(oMatrix);
			oPaint.setShader(oBmpShader);
			a_oCanvas.drawRect(a_oDestRect, oPaint);
		} else {
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oMatrix, oPaint);
		}
		
		// Releases the lock FCBitmapManager set, so the bitmap may be recycled from now on;
		// lockBitmap re-locks it and returns null once it has been recycled.
		a_oBitmap.m_bLocked = false;
	}
	
	public static void drawBitmapSubRect(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oSrcRect, Rect a_oDestRect, boolean a_bOpaque, ColorFilter a_oColorFilter) {
		Paint oPaint = new Paint();
		
		oPaint.setFilterBitmap(true);
		if (a_oColorFilter != null) {
			oPaint.setColorFilter(a_oColorFilter);
		}
		a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, a_oSrcRect, a_oDestRect, oPaint);
		a_oBitmap.m_bLocked = false;
	}
	
	public static void drawCenterXRatioY(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oRect, float a_nRatioWidth, float a_nRatioHeight, float a_nCenterOnRatioY, boolean a_bOpaque, boolean a_bUseShader) {
		int nBmpWidth = 0;
		int nBmpHeight = 0;
		float nFactor = 0.0f;
		Matrix oDrawMatrix = new Matrix();
		Paint oPaint = new Paint();
		
		// A larger factor means a smaller drawing; this one makes the bitmap's width a_nRatioWidth
		// of the rectangle's width.
		nFactor = ((float)a_oBitmap.m_nWidth)/(((float)a_oRect.width())*a_nRatioWidth);
		oPaint.setFilterBitmap(true);
		// Opaque switches to the height factor when the scaled height falls short, so the target
		// height is covered; otherwise it switches when the height overshoots, so the bitmap fits.
		// Example: a 200x100 bitmap in a 100x100 rect with both ratios 1 gives factor 2 and height
		// 50, so opaque moves to factor 1 and draws 200x100.
		if (a_bOpaque) {
			if (((float)a_oBitmap.m_nHeight)/nFactor < ((float)a_oRect.height())*a_nRatioHeight) {
				nFactor = ((float)a_oBitmap.m_nHeight)/(((float)a_oRect.height())*a_nRatioHeight);
			}
		} else {
			if (((float)a_oBitmap.m_nHeight)/nFactor > ((float)a_oRect.height())*a_nRatioHeight) {
				nFactor = ((float)a_oBitmap.m_nHeight)/(((float)a_oRect.height())*a_nRatioHeight);
			}
		}
		
		nBmpWidth = (int)(((float)a_oBitmap.m_nWidth)/nFactor);
		nBmpHeight = (int)(((float)a_oBitmap.m_nHeight)/nFactor);
		
		// Centered horizontally and around a_nCenterOnRatioY of the height, measured from the
		// canvas origin because only a_oRect's width and height are used; the example with center
		// 0.5 gives (-50, 0, 150, 100).
		Rect oBmpRect = new Rect(
				(a_oRect.width()-nBmpWidth)>>1,
				((int)(a_nCenterOnRatioY*((float)a_oRect.height())))-(nBmpHeight>>1),
				(a_oRect.width()+nBmpWidth)>>1,
				((int)(a_nCenterOnRatioY*((float)a_oRect.height())))+(nBmpHeight>>1)
					);
	
		// The scale is taken from the integer rectangle, so the rounding from the casts and shifts
		// is what gets drawn.
		oDrawMatrix.setScale(
				(float)oBmpRect.width()/(float)a_oBitmap.m_nWidth,
				(float)oBmpRect.height()/(float)a_oBitmap.m_nHeight
			);
		oDrawMatrix.postTranslate((float)oBmpRect.left,(float)oBmpRect.top);
		if (a_bUseShader) {
			BitmapShader oBmpShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			
			oBmpShader.setLocalMatrix(oDrawMatrix);
			oPaint.setShader(oBmpShader);
			a_oCanvas.drawRect(oBmpRect, oPaint);
		} else {
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oDrawMatrix, oPaint);
		}
		a_oBitmap.m_bLocked = false;
	}
	
	public static void drawRectKeepRatio(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oRect, boolean a_bOpaque, boolean a_bUseShader, ColorFilter a_oColorFilter) {
		Paint oPaint = new Paint();
		Matrix oDrawMatrix = new Matrix();
		float nFactor = 0.0f;
		
		nFactor = ((float)a_oBitmap.m_nWidth)/(((float)a_oRect.width()));
		oPaint.setFilterBitmap(true);
		if (a_oColorFilter != null) {
			oPaint.setColorFilter(a_oColorFilter);
		}
		// Here opaque fits the whole bitmap inside a_oRect and the other case fills it, cropping
		// the overflow: a 200x100 bitmap in a 100x100 rect is drawn at 100x50 when opaque and at
		// 200x100 otherwise.
		if (a_bOpaque) {
			if (((float)a_oBitmap.m_nHeight)/nFactor > ((float)a_oRect.height())) {
				nFactor = ((float)a_oBitmap.m_nHeight)/(((float)a_oRect.height()));
			}
		} else {
			if (((float)a_oBitmap.m_nHeight)/nFactor < ((float)a_oRect.height())) {
				nFactor = ((float)a_oBitmap.m_nHeight)/(((float)a_oRect.height()));
			}
		}
		
		int nBmpWidth = 0;
		int nBmpHeight = 0;
		nBmpWidth = (int)(((float)a_oBitmap.m_nWidth)/nFactor);
		nBmpHeight = (int)(((float)a_oBitmap.m_nHeight)/nFactor);
		
		// Offsets are relative to a_oRect; the translation and the shader branch add its left and
		// top.
		Rect oBmpRect = new Rect(
				(a_oRect.width()-nBmpWidth)>>1,
				(a_oRect.height()-nBmpHeight)>>1,
				(a_oRect.width()+nBmpWidth)>>1,
				(a_oRect.height()+nBmpHeight)>>1
					);
	
		oDrawMatrix.setScale(
				(float)oBmpRect.width()/(float)a_oBitmap.m_nWidth,
				(float)oBmpRect.height()/(float)a_oBitmap.m_nHeight
			);
		oDrawMatrix.postTranslate((float)(a_oRect.left+oBmpRect.left),(float)(a_oRect.top+oBmpRect.top));
		if (a_bUseShader) {
			BitmapShader oBmpShader = new BitmapShader(a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			
			oBmpShader.setLocalMatrix(oDrawMatrix);
			oPaint.setShader(oBmpShader);
			// The matrix already holds a_oRect's origin, so only the fill rectangle still needs
			// shifting into canvas coordinates.
			oBmpRect.left+=a_oRect.left;
			oBmpRect.right+=a_oRect.left;
			oBmpRect.top+=a_oRect.top;
			oBmpRect.bottom+=a_oRect.top;
			a_oCanvas.drawRect(oBmpRect, oPaint);
		} else {
			a_oCanvas.drawBitmap(a_oBitmap.m_oBmp, oDrawMatrix, oPaint);
		}
		a_oBitmap.m_bLocked = false;
	}

	public static void drawTextCentered(Canvas a_oCanvas, String a_sText, int a_nColor, int a_nSize, int a_nDrawWidth, int a_nX, int a_nY, boolean a_bCentered) {
		FCBitmapDrawing.drawTextCentered(a_oCanvas, a_sText, a_nColor, a_nSize, a_nDrawWidth, a_nX, a_nY, a_bCentered, false);
	}
	
	public static void drawTextCentered(Canvas a_oCanvas, String a_sText, int a_nColor, int a_nSize, int a_nDrawWidth, int a_nX, int a_nY, boolean a_bCentered, boolean a_bUnderline) {
		Paint oPaint = new Paint();
		Rect oTextBounds = new Rect();
		float nWidth = 0.0f;
		
		oPaint.setTextSize(a_nSize);
		oPaint.setColor(a_nColor);
		oPaint.setAntiAlias(true);
		nWidth = oPaint.measureText(a_sText);
		// Text wider than a_nDrawWidth is compressed horizontally while its size is kept; 200 px
		// of text in 150 px gives scale 0.75.
		if (nWidth > (float)a_nDrawWidth) {
			oPaint.setTextScaleX(((float)a_nDrawWidth)/nWidth);
		}
		oPaint.getTextBounds(a_sText, 0, a_sText.length(), oTextBounds);
		// Centering subtracts half the bounds width and the left bearing; the baseline is lowered
		// by half the bounds height so the glyphs sit around a_nY.
		a_oCanvas.drawText(a_sText, (a_bCentered ? a_nX-(oTextBounds.width()>>1)-oTextBounds.left : a_nX), a_nY+(oTextBounds.height()>>1), oPaint);
		if (a_bUnderline) {
			if (a_bCentered) {
				// The underline runs at a_nY, the y the text is centered on.
				a_oCanvas.drawLine(a_nX-(oTextBounds.width()>>1),a_nY,a_nX+(oTextBounds.width()>>1),a_nY, oPaint);
			} else {
				a_oCanvas.drawLine(a_nX,a_nY,a_nX+oTextBounds.width(),a_nY, oPaint);
			}
		}
	}
}
