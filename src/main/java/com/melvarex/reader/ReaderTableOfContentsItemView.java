/*
 * Lays out one table-of-contents row in one of two modes, chosen by the data object passed to
 * fillViewWithData: a header that shows only a theme label, or an entry that shows a title, a
 * description and a page number. The nested holder wraps this view for a RecyclerView, and the
 * nested data class carries the values for one row. fillViewWithData sets child visibility, text
 * and background. onMeasure then sizes the visible children to at most 95% of the width and adds
 * their heights with fixed gaps, and onLayout places them from those measurements. Both measure
 * and layout read the stored data, so fillViewWithData has to run before the view is measured.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class ReaderTableOfContentsItemView
        extends ViewGroup {

    public static class ReaderTableOfContentsItemViewHolder
            extends RecyclerView.ViewHolder {

        /**
         * Typed reference to the row view, so binding code can call fillViewWithData without
         * casting itemView.
         */
        public ReaderTableOfContentsItemView readerTableOfContentsItemView;

        public ReaderTableOfContentsItemViewHolder(ReaderTableOfContentsItemView readerTableOfContentsItemView) {
            super(readerTableOfContentsItemView);

            this.readerTableOfContentsItemView = readerTableOfContentsItemView;
        }
    }

    /**
     * Plain data for one row. isHeader selects which fields are shown: theme for headers, and
     * title, description and pageNumber for entries.
     */
    public static class ReaderTableOfContentsItemViewAdapter {

        public String title;

        public String description;

        public String theme;

        /**
         * Zero-based page index. The label shows it plus one, the view tag stores it unchanged,
         * and onMeasure measures the page label only when it is above -1.
         */
        public int pageNumber;

        public boolean isHeader = false;
    }

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView pageNumberTextView;

    private ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter;

    public ReaderTableOfContentsItemView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter) {
        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;

        if (readerTableOfContentsItemViewAdapter.isHeader) {
            themeTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
            pageNumberTextView.setVisibility(View.GONE);

            themeTextView.setText(readerTableOfContentsItemViewAdapter.theme);

            setBackgroundResource(android.R.color.transparent);
        } else {
            themeTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
            pageNumberTextView.setVisibility(View.VISIBLE);

            titleTextView.setText(readerTableOfContentsItemViewAdapter.title);
            descriptionTextView.setText(readerTableOfContentsItemViewAdapter.description);
            // Shows the zero-based index plus one, so a pageNumber of 0 is formatted into the
            // page_number string as 1.
            pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), readerTableOfContentsItemViewAdapter.pageNumber + 1));
            // The tag holds the zero-based index under view_tag_key, not the displayed number.
            setTag(R.string.view_tag_key, readerTableOfContentsItemViewAdapter.pageNumber);

            setBackgroundResource(R.color.panels_color);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are looked up once after inflation. fillViewWithData, onMeasure and onLayout
        // all dereference them, so the inflated layout must define all four ids.
        themeTextView = (TextView) findViewById(R.id.theme_text_view);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        // Five percent of the width, split evenly between left and right. At a width of 1000 the
        // margin is 50, so children start at x = 25 and the page label ends at x = 975.
        final int margin = width * 5 / 100;

        int top;
        int left;
        int right;
        int bottom;

        if (readerTableOfContentsItemViewAdapter.isHeader) {
            top = Utils.convertDpToPx(getContext(), 30);
            left = margin / 2;
            right = left + themeTextView.getMeasuredWidth();
            bottom = top + themeTextView.getMeasuredHeight();

            themeTextView.layout(left, top, right, bottom);
        } else {
            // An empty title was measured to zero size, so it sits at 0. The description's top
            // then becomes 0 plus the 15 dp gap.
            top = Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title) ? 0 : Utils.convertDpToPx(getContext(), 15);
            left = margin / 2;
            right = left + titleTextView.getMeasuredWidth();
            bottom = top + titleTextView.getMeasuredHeight();

            titleTextView.layout(left, top, right, bottom);

            top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
            left = margin / 2;
            right = left + descriptionTextView.getMeasuredWidth();
            bottom = top + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(left, top, right, bottom);

            // The page label is anchored to the bottom-right corner, 15 dp above the bottom edge
            // and half a margin from the right, regardless of the text above it.
            right = (width - margin / 2);
            left = right - pageNumberTextView.getMeasuredWidth();
            bottom = height - Utils.convertDpToPx(getContext(), 15);
            top = bottom - pageNumberTextView.getMeasuredHeight();

            pageNumberTextView.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int totalViewHeight = 0;

        // Ninety-five percent of the width, matching the two half margins that onLayout leaves. At
        // a width of 1000, the title and description wrap at 950.
        final int marginWidth = width * 95 / 100;

        if (readerTableOfContentsItemViewAdapter.isHeader) {
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Header height is the 30 dp top offset that onLayout uses plus the label's height;
            // the trailing 15 dp gap is added below.
            totalViewHeight += Utils.convertDpToPx(getContext(), 30) + themeTextView.getMeasuredHeight();
        } else {
            // An empty title or description adds no height and is measured to zero size.
            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title)) {
                titleTextView.measure(MeasureSpec.makeMeasureSpec(marginWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalViewHeight += Utils.convertDpToPx(getContext(), 15) + titleTextView.getMeasuredHeight();
            } else {
                titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            }

            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(marginWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalViewHeight += Utils.convertDpToPx(getContext(), 15) + descriptionTextView.getMeasuredHeight();
            } else {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            }

            // A negative page number leaves the label unmeasured and adds no height.
            if (readerTableOfContentsItemViewAdapter.pageNumber > -1) {
                pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                totalViewHeight += Utils.convertDpToPx(getContext(), 15) + pageNumberTextView.getMeasuredHeight();
            }
        }

        // Trailing gap after the last child. If 15 dp comes to 45 and the title, description and
        // page heights are 60, 120 and 40, the total is 45+60+45+120+45+40+45 = 400.
        totalViewHeight += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(width, totalViewHeight);
    }
}
