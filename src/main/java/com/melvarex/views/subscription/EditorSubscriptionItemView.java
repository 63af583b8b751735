/*
 * Renders one row of a subscription card in one of two modes picked by the adapter's viewType: a
 * period label alone, or a rubric name with an issue count. The constructors inflate the layout
 * and set a white card background. fillViewWithData then shows and fills the text views for the
 * chosen mode. onMeasure gives the card the full available width and its minimum height. onLayout
 * centres each text vertically, putting the period and the rubric name at the left inset and the
 * issue count against the right edge.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class EditorSubscriptionItemView extends CardView {

    //Elements
    private TextView periodTextView;
    private TextView rubricNameTextView;
    private TextView issueCountTextView;

    //Adapter
    public static class EditorSubscriptionItemViewAdapter {
        /**
         * Selects which branch of fillViewWithData runs; a null value fills nothing.
         */
        public ViewType viewType;
        public String period;
        public String rubricName;
        /**
         * Shown as given, so any formatting of the count is up to whoever fills the adapter.
         */
        public String issueCount;
    }

    //ViewType enum
    public enum ViewType {
        PERIOD,
        ISSUE_COUNT
    }

    //Constructors
    public EditorSubscriptionItemView(Context context) {
        super(context);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    //Initialization
    private void initView() {
        //Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.editor_subscription_item_layout, this, true);

        //Initialize elements
        this.periodTextView = (TextView) findViewById(R.id.period_text_view);
        this.rubricNameTextView = (TextView) findViewById(R.id.rubric_name_text_view);
        this.issueCountTextView = (TextView) findViewById(R.id.issue_count_text_view);

        //Set the color
        this.setCardBackgroundColor(Color.WHITE);
    }

    //Filling
    public void fillViewWithData(EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter) {
        // Views are only switched to visible here, never hidden, so any text view left untouched
        // keeps the visibility it already had from the layout or an earlier call.
        if (editorSubscriptionItemViewAdapter.viewType == ViewType.PERIOD) {
            //Display only the period
            periodTextView.setVisibility(View.VISIBLE);
            periodTextView.setText(editorSubscriptionItemViewAdapter.period);
        } else if (editorSubscriptionItemViewAdapter.viewType == ViewType.ISSUE_COUNT) {
            //Display issue count and rubric name
            rubricNameTextView.setVisibility(View.VISIBLE);
            rubricNameTextView.setText(editorSubscriptionItemViewAdapter.rubricName);

            issueCountTextView.setVisibility(View.VISIBLE);
            issueCountTextView.setText(editorSubscriptionItemViewAdapter.issueCount);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    //Layout creation
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        //Period textview
        int periodTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        // Centred vertically: a 60dp row with a 20dp-tall label puts the label's top at 20dp.
        int periodTextViewTop = (height - periodTextView.getMeasuredHeight()) / 2;
        int periodTextViewRight = periodTextViewLeft + periodTextView.getMeasuredWidth();
        int periodTextViewBottom = periodTextViewTop + periodTextView.getMeasuredHeight();

        periodTextView.layout(periodTextViewLeft, periodTextViewTop, periodTextViewRight, periodTextViewBottom);

        //Rubric name textview
        int rubricNameTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        // The rubric name is placed at the same 10dp left inset and vertical centre as the period,
        // so both share one spot.
        int rubricNameTextViewTop = (height - rubricNameTextView.getMeasuredHeight()) / 2;
        int rubricNameTextViewRight = rubricNameTextViewLeft + rubricNameTextView.getMeasuredWidth();
        int rubricNameTextViewBottom = rubricNameTextViewTop + rubricNameTextView.getMeasuredHeight();

        rubricNameTextView.layout(rubricNameTextViewLeft, rubricNameTextViewTop, rubricNameTextViewRight, rubricNameTextViewBottom);

        //Issue Count
        int issueCountTextViewRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
        int issueCountTextViewLeft = issueCountTextViewRight - issueCountTextView.getMeasuredWidth();
        int issueCountTextViewTop = (height - issueCountTextView.getMeasuredHeight()) / 2;
        int issueCountTextViewBottom = issueCountTextViewTop + issueCountTextView.getMeasuredHeight();

        issueCountTextView.layout(issueCountTextViewLeft, issueCountTextViewTop, issueCountTextViewRight, issueCountTextViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the view's minimum height, not the parent's spec, so the row is exactly as
        // tall as its minimum height setting.
        int height = this.getMinimumHeight();

        //Text views
        periodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        issueCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The rubric name may use at most the width minus twice the issue count's width, so the
        // count must be measured first. For example, a 1000 px width with a 120 px count leaves
        // 760 px.
        rubricNameTextView.measure(MeasureSpec.makeMeasureSpec(width - issueCountTextView.getMeasuredWidth() * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Set the measured dimension
        this.setMeasuredDimension(width, height);
    }
}
