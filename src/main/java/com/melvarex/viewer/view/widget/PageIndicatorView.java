/*
 * Draws one anti-aliased circle per page in a single row, painting the dot at selectedPosition
 * opaque white and every other dot half-transparent white. The page count comes from
 * initIndicatorWithPageCount, which remeasures and redraws because the width depends on it.
 * setSelectedPosition only redraws, since the selection never changes the size. Radius and gap are
 * fixed in dp and turned into pixels once, in the constructor.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A row of dots, one per slide, with the selected slide's dot opaque and the others faded.
 */
public class PageIndicatorView extends View {
    private static final int DOT_RADIUS_DP = 4;
    private static final int DOT_SPACING_DP = 8;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private int pageCount;
    private int selectedPosition;

    public PageIndicatorView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = DOT_RADIUS_DP * density;
        dotSpacing = DOT_SPACING_DP * density;
        selectedPaint.setColor(Color.WHITE);
        unselectedPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
    }

    public void initIndicatorWithPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
        invalidate();
    }

    /**
     * There is no range check: a position outside 0 to pageCount - 1 leaves every dot faded.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gaps sit only between dots. At density 2 the radius is 8 px and the gap 16 px, so 3
        // pages give 3 * 16 + 2 * 16 = 80 px wide and 16 px high. Zero pages give width 0, because
        // the max stops a negative gap count.
        int width = Math.round(pageCount * 2 * dotRadius + Math.max(0, pageCount - 1) * dotSpacing);
        int height = Math.round(2 * dotRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            // Each centre is one radius in from the left plus one diameter and one gap per earlier
            // dot, matching the measured width. In a wider view the row stays left-aligned.
            float centerX = dotRadius + i * (2 * dotRadius + dotSpacing);
            canvas.drawCircle(centerX, centerY, dotRadius, i == selectedPosition ? selectedPaint : unselectedPaint);
        }
    }
}
