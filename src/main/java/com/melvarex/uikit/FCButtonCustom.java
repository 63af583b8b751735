/*
 * Button that draws its own white text, sized to half the button height and squeezed horizontally
 * to fit a percentage of the width. When the parent does not fix the width, onMeasure sizes the
 * button from the text width and the height spec, capped at m_nMaxWidth. The measured size is
 * stored for drawing by subclasses.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;

public class FCButtonCustom extends Button
{
	public int m_nMaxWidth;

	public int m_nTextRatio; // in %

	protected int m_nWidth;
	protected int m_nHeight;

	public FCButtonCustom(Context context, String sText)
	{
		super(context);
		setText(sText);
		// A background whose state changes only trigger a redraw and report no visual change, so
		// subclasses draw the pressed look themselves.
		setBackgroundDrawable(new StateListDrawable() 
		{
		    protected boolean onStateChange(int[] states) 
		    {
		    	synchronized(this)
		    	{
		    		postInvalidate();
		    	}
		        return false;
		    }
		});
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		m_nMaxWidth = Integer.MAX_VALUE;
		m_nTextRatio = 100;
	}

	protected void drawText(Canvas canvas)
	{
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);

		{
			textPaint.setAntiAlias(true);

			int nTextSize = m_nHeight>>1;

			textPaint.setTextSize(nTextSize);

			float nTextRequiredWidth = textPaint.measureText(getText().toString());

			// Example: width 200 with ratio 80 allows 160 px; text measuring 240 px gets scale x
			// 160/240, about 0.67.
			if (nTextRequiredWidth > ((m_nWidth*m_nTextRatio)/100))
				textPaint.setTextScaleX(((m_nWidth*m_nTextRatio)/100)/nTextRequiredWidth);

			Rect bounds = new Rect();
			textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), bounds);

			// Centres the text's bounding box horizontally and places the baseline so the box is
			// centred vertically.
			canvas.drawText(getText().toString(), (m_nWidth - bounds.width())>>1, (m_nHeight + bounds.height())>>1, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			{

				// Half the offered height becomes the text size and the final height is twice
				// that; spec 61 gives size 30 and height 60.
				int h = MeasureSpec.getSize(heightMeasureSpec)>>1;

				Paint p = new Paint();

				p.setAntiAlias(true);
				p.setTextSize(h);
				// The text width is divided by the ratio so the text fills that share of the
				// button: 160 px of text at ratio 80 yields 200 px.
				int w = (int)p.measureText(getText().toString()) * 100 / m_nTextRatio;

				if (w > m_nMaxWidth)
					w = m_nMaxWidth;

				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h<<1, MeasureSpec.EXACTLY));
			}

		m_nWidth = getMeasuredWidth();
		m_nHeight = getMeasuredHeight();
	}
	
}
