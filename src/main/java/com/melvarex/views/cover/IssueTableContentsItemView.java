/*
 * Renders one table-of-contents row that is either a section header showing a theme, or an entry
 * showing a title and description. fillViewWithData stores the row data and switches child
 * visibility, and onMeasure and onLayout both read that stored data. It must therefore be called
 * before the view is first measured, since the field starts null. Text children get at most 95% of
 * the width and are indented by 2.5% on the left. The row height is built from fixed dp gaps plus
 * the measured heights of the visible texts.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class IssueTableContentsItemView extends ViewGroup {
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;
    private TextView themeTextView, titleTextView, descriptionTextView;

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both branches set all three visibilities, so a recycled row that switches between header and
     * entry shows only the right children.
     */
    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;
        if (this.issueTableContentsItemViewAdapter.isHeader) {
            themeTextView.setText(this.issueTableContentsItemViewAdapter.theme);
            themeTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(this.issueTableContentsItemViewAdapter.title);
            descriptionTextView.setText(this.issueTableContentsItemViewAdapter.description);
            themeTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * The left padding is half of 5% of the width, using integer division. For example, a width of
     * 1000px gives 1000*5/100 = 50, then 25px.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalWidth = r - l;

        if (issueTableContentsItemViewAdapter.isHeader) {
            int padding = (totalWidth * 5 / 100) / 2;
            int top = Utils.convertDpToPx(getContext(), 30);
            int right = padding + themeTextView.getMeasuredWidth();
            int bottom = top + themeTextView.getMeasuredHeight();
            themeTextView.layout(padding, top, right, bottom);
        } else {
            int padding = (totalWidth * 5 / 100) / 2;
            int top = Utils.convertDpToPx(getContext(), 15);
            int right = padding + titleTextView.getMeasuredWidth();
            int bottom = top + titleTextView.getMeasuredHeight();
            titleTextView.layout(padding, top, right, bottom);

            padding = (totalWidth * 5 / 100) / 2;
            // The description is placed 15dp below the title, or 15dp from the top when the title
            // is empty, matching the gaps counted in onMeasure.
            top = (Utils.isEmptyString(issueTableContentsItemViewAdapter.title) ? 0 : titleTextView.getBottom())
                    + Utils.convertDpToPx(getContext(), 15);
            right = padding + descriptionTextView.getMeasuredWidth();
            bottom = top + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(padding, top, right, bottom);
        }
    }

    /**
     * The height adds up the dp gaps and text heights. An empty title or description adds neither
     * its height nor its 15dp gap. At a density of 2, an entry with a 40px title and a 60px
     * description gives 30+40+30+60+30 = 190px. A header with a 50px theme gives 60+50+30 = 140px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        int totalHeight = 0;

        if (issueTableContentsItemViewAdapter.isHeader) {
            themeTextView.measure(MeasureSpec.makeMeasureSpec((totalWidth * 95) / 100, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            totalHeight += Utils.convertDpToPx(getContext(), 30) + themeTextView.getMeasuredHeight();
        } else {
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.title)) {
                titleTextView.measure(MeasureSpec.makeMeasureSpec((totalWidth * 95) / 100, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalHeight += Utils.convertDpToPx(getContext(), 15) + titleTextView.getMeasuredHeight();
            }

            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec((totalWidth * 95) / 100, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalHeight += Utils.convertDpToPx(getContext(), 15) + descriptionTextView.getMeasuredHeight();
            }
        }

        // A trailing 15dp is always added below the last text, for headers and entries alike.
        totalHeight += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    //VIEW HOLDER
    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {
        private IssueTableContentsItemView issueTableContentsItemView;

        public IssueTableContentsItemViewHolder(IssueTableContentsItemView issueTableContentsItemView) {
            super(issueTableContentsItemView);
            this.issueTableContentsItemView = issueTableContentsItemView;
        }

        public IssueTableContentsItemView getIssueTableContentsItemView() {
            return issueTableContentsItemView;
        }
    }


    //ADAPTER
    public static class IssueTableContentsItemViewAdapter {
        public String theme;
        public String title;
        public String description;
        public boolean isHeader;
    }
}
