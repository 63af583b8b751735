/*
 * Lays out an optional preview button and a main action button on one row and gives both the same
 * width. onMeasure first measures each button at its natural size; makeButtonsSizeEqual then
 * measures them again at the larger of the two widths. onLayout puts the preview button left of
 * the centre line and the main button right of it, 15dp from the line on each side, or centres the
 * main button alone when the preview is not visible. The view is as tall as the main button, and
 * subclasses reach both buttons through the protected getters.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class IssueDetailsButtonsView extends ViewGroup {

    private TextView previewButtonTextView, mainActionButtonTextView;

    public IssueDetailsButtonsView(Context context) {
        super(context);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A hidden preview button is left out of the width comparison. With a main width of 120 and a
     * preview width of 150, both are measured again at exactly 150, with unlimited height.
     */
    private void makeButtonsSizeEqual() {
        int buttonsWidth = mainActionButtonTextView.getMeasuredWidth();
        if (previewButtonTextView.getVisibility() == VISIBLE
                && buttonsWidth < previewButtonTextView.getMeasuredWidth()) {
            buttonsWidth = previewButtonTextView.getMeasuredWidth();
        }

        if (previewButtonTextView.getVisibility() == VISIBLE) {
            previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    protected TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    protected TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both fields are used later without null checks, so the layout must contain both ids.
        previewButtonTextView = findViewById(R.id.preview_button);
        mainActionButtonTextView = findViewById(R.id.main_action_button);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int myWidth = r-l;


        if (previewButtonTextView.getVisibility() == VISIBLE) {
            // With a width of 400 and 2px per dp, the preview button's right edge is 200 - 30 =
            // 170. A 150-wide preview then starts at 20, and the main button starts at 230.
            int previewButtonRight = myWidth / 2 - Utils.convertDpToPx(getContext(), 15);
            int previewButtonLeft = previewButtonRight - previewButtonTextView.getMeasuredWidth();
            int previewButtonTop = 0;
            int previewButtonBottom = previewButtonTop + previewButtonTextView.getMeasuredHeight();
            previewButtonTextView.layout(previewButtonLeft, previewButtonTop, previewButtonRight, previewButtonBottom);
        }


        int mainActionButtonLeft = myWidth/2 + Utils.convertDpToPx(getContext(), 15);
        // With no preview, the main button is centred, for example (400 - 150) / 2 = 125.
        if (previewButtonTextView.getVisibility() != VISIBLE) {
            mainActionButtonLeft = (myWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
        }
        int mainActionButtonRight = mainActionButtonLeft + mainActionButtonTextView.getMeasuredWidth();
        int mainActionButtonTop = 0;
        int mainActionButtonBottom = mainActionButtonTop + mainActionButtonTextView.getMeasuredHeight();

        mainActionButtonTextView.layout(mainActionButtonLeft, mainActionButtonTop, mainActionButtonRight, mainActionButtonBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec's size whatever its mode. The height set below comes
        // from the main button, not from the spec.
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (previewButtonTextView.getVisibility() == VISIBLE) {
            previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        makeButtonsSizeEqual();
        setMeasuredDimension(
                myWidth,
                mainActionButtonTextView.getMeasuredHeight());
    }
}
