/*
 * Lays out a black fullscreen frame with a 48dp top bar holding a white close label, and one
 * content view that fills the space below it. setContentView must be called before the first
 * measure or layout, because both use contentView directly. Tapping the label finishes the hosting
 * Activity, so the layout's context must be an Activity.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.utils.ReaderUtils;

/**
 * Main template layout used on AppCompatActivity for fullscreen mode
 * This layout display 2 elements:
 * - top bar with a text View on the right
 * - content
 *
 */
public class FullScreenTemplateLayout extends ViewGroup {

    private int topBarHeight;
    private TextView closeButtonTextView;
    private View contentView;

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Activity) getContext()).finish();
        }
    };

    public FullScreenTemplateLayout(Context context) {
        super(context);

        closeButtonTextView = new TextView(getContext());
        closeButtonTextView.setTextColor(0xFFFFFFFF);
        closeButtonTextView.setGravity(Gravity.CENTER);
        closeButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeButtonTextView.setText(getResources().getString(R.string.close));
        closeButtonTextView.setClickable(true);
        closeButtonTextView.setOnClickListener(onClickListener);

        addView(closeButtonTextView);

        setBackgroundColor(0XFF000000);
        // Fixed in dp and converted to pixels once; onMeasure takes it off the content height and
        // onLayout starts the content below it.
        topBarHeight = ReaderUtils.convertDpToPx(getContext(), 48);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Puts the label's right edge half its width in from r. For a 1080px-wide layout with l=0
        // and a 200px label, left is 1080 - 100 - 200 = 780 and right is 980.
        int left = r - closeButtonTextView.getMeasuredWidth() / 2 - closeButtonTextView.getMeasuredWidth();
        int right = left + closeButtonTextView.getMeasuredWidth();
        // Centres the label vertically in the top bar.
        int top = ((topBarHeight - closeButtonTextView.getMeasuredHeight()) / 2);
        int bottom = top + closeButtonTextView.getMeasuredHeight();
        closeButtonTextView.layout(left, top, right, bottom);

        contentView.layout(l, topBarHeight, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The label is measured without constraints, so it takes the natural size of its text.
        int buttonWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int buttonHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        closeButtonTextView.measure(buttonWidth, buttonHeight);

        int newWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        // The content gets the full width and exactly the height left under the bar, for example
        // 1920 - 144 = 1776px when 48dp is 144px.
        int newHeight = MeasureSpec.makeMeasureSpec(heightSize - topBarHeight, MeasureSpec.EXACTLY);
        contentView.measure(newWidth, newHeight);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        addView(contentView);
    }
}
