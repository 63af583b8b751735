package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;

/**
 * Corner band drawn over a cover: a right triangle filling the top-right corner of the view (the
 * top-left one when rotatedToLeft), with the supplement count and a text written along the
 * diagonal. Its size is set by the parent, which measures it as a square.
 */
public class TriangleView extends View {

    private static final double SQUARE_ROOT_OF_TWO = Math.sqrt(2);

    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();
    private TriangleViewAdapter triangleViewAdapter = new TriangleViewAdapter();

    public TriangleView(Context context) {
        super(context);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        this.triangleViewAdapter = triangleViewAdapter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;

        boolean rotatedToLeft = triangleViewAdapter.rotatedToLeft;
        trianglePath.reset();
        trianglePath.moveTo(0, 0);
        trianglePath.lineTo(width, 0);
        trianglePath.lineTo(rotatedToLeft ? 0 : width, height);
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);

        String countText = triangleViewAdapter.supplementCount > 0 ? "+" + triangleViewAdapter.supplementCount : null;
        String rotatedText = triangleViewAdapter.rotatedText;
        boolean hasRotatedText = rotatedText != null && rotatedText.length() > 0;
        if (countText == null && !hasRotatedText) return;

        // The text runs parallel to the diagonal, through the middle of the triangle: that line
        // is 0.6 of the diagonal long, and the text keeps a margin on both ends.
        float availableLength = (float) (0.6 * width * SQUARE_ROOT_OF_TWO) * 0.8f;
        float textSize = height / 8f;
        textPaint.setTextSize(textSize);
        if (hasRotatedText && textPaint.measureText(rotatedText) > availableLength) {
            textSize = textSize * availableLength / textPaint.measureText(rotatedText);
            textPaint.setTextSize(textSize);
        }

        canvas.save();
        float centerX = rotatedToLeft ? width * 0.3f : width * 0.7f;
        float centerY = height * 0.3f;
        canvas.rotate(rotatedToLeft ? -45 : 45, centerX, centerY);
        if (countText != null && hasRotatedText) {
            // Count above, text below, both centred on the band's middle line.
            canvas.drawText(countText, centerX, centerY - textSize * 0.2f, textPaint);
            canvas.drawText(rotatedText, centerX, centerY + textSize * 0.9f, textPaint);
        } else {
            canvas.drawText(countText != null ? countText : rotatedText, centerX, centerY + textSize / 3, textPaint);
        }
        canvas.restore();
    }

    /**
     * Data of the band. rotatedText is shown on the band, supplementCount (when above 0) above it.
     */
    public static class TriangleViewAdapter {
        public boolean triangleViewEnabled;
        public boolean rotatedToLeft;
        public int supplementCount;
        public String rotatedText;
    }
}
