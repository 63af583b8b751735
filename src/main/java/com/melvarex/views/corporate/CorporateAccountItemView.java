/*
 * Draws one row of the corporate account list as a white card, with a name on the left and a count
 * on the right, both centred vertically. CorporateSignOutView creates these rows, sets their
 * minimum height and calls fillViewWithData. Measuring and layout are done by hand in onMeasure
 * and onLayout, so those two methods alone decide where the two text views go.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class CorporateAccountItemView extends CardView {

    /**
     * Plain holder for the two strings shown in a row; both go to setText unchanged, so any
     * formatting of the count is up to the caller.
     */
    public static class CorporateAccountItemViewAdapter {
        public String rubricName;
        public String documentCount;
    }

    private TextView rubricNameTextView, documentCountTextView;

    public CorporateAccountItemView(Context context) {
        super(context);
        initView();
    }

    public CorporateAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CorporateAccountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor ends here, so both text views exist before any measure, layout or
     * fillViewWithData call uses them.
     */
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.corporate_account_item_layout, this, true);
        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        documentCountTextView = findViewById(R.id.document_count_text_view);
        setCardBackgroundColor(Color.WHITE);
    }

    public void fillViewWithData(CorporateAccountItemViewAdapter corporateAccountItemViewAdapter) {
        rubricNameTextView.setText(corporateAccountItemViewAdapter.rubricName);
        documentCountTextView.setText(corporateAccountItemViewAdapter.documentCount);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Places the name 10 dp from the left edge and the count 10 dp from the right edge, each
     * centred vertically by its own measured height. For example, a 150 px tall card with a 40 px
     * name gives the name a top of (150 - 40) / 2 = 55.
     */
    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        int viewHeight = (b - t);
        int topMargin = (viewHeight - rubricNameTextView.getMeasuredHeight()) / 2;
        int space = Utils.convertDpToPx(getContext(), 10);
        rubricNameTextView.layout(space, topMargin, space + rubricNameTextView.getMeasuredWidth(), topMargin + rubricNameTextView.getMeasuredHeight());
        int rightOffset = (r - l) - Utils.convertDpToPx(getContext(), 10);
        topMargin = (viewHeight - documentCountTextView.getMeasuredHeight()) / 2;
        documentCountTextView.layout(rightOffset - documentCountTextView.getMeasuredWidth(), topMargin, rightOffset, topMargin + documentCountTextView.getMeasuredHeight());
    }

    /**
     * The superclass is not called, so the card's height is only its minimum height and the height
     * spec is ignored. The count is measured first because the name's width limit depends on it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewTotalHeight = getMinimumHeight();

        documentCountTextView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        // The name's width is capped at the full width minus both 10 dp insets and twice the count's
        // width, so it stops short of the count. For example, 400 px wide with a 30 px count and two
        // 20 px insets leaves at most 300 px for the name.
        int insets = Utils.convertDpToPx(getContext(), 10) * 2;
        rubricNameTextView.measure(
                MeasureSpec.makeMeasureSpec(viewTotalWidth - insets - documentCountTextView.getMeasuredWidth() * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        setMeasuredDimension(
                viewTotalWidth,
                viewTotalHeight
        );
    }
}
