/*
 * Search options dialog content: a centred title, two radio groups (keyword combination and sort
 * order) and confirm and cancel buttons, placed by hand. onMeasure measures the title and buttons
 * at their natural size and the groups up to the given width, then sums their heights plus fixed
 * spacing. onLayout stacks the views in that order and puts the two buttons either side of the
 * centre line. Confirm turns the checked buttons into a two-entry int array for a weakly held
 * callback. setSearchOptions turns such an array back into checked buttons by child index. Child
 * views are found in onFinishInflate, which must run before measuring or layout.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SearchOptionsPopupView extends ViewGroup {

    // Interface for callbacks
    public interface SearchOptionsPopupViewCallback {
        void onConfirmButtonClicked(int[] optionsChoosed);
        void onCancelButtonClicked();
    }

    //// Widget ////

    private TextView titleTextView;
    private RadioGroup keywordCombinationRadioGroup;
    private RadioGroup sortByRadioGroup;

    private TextView positiveButton;
    private TextView negativeButton;

    // Callback
    private WeakReference<SearchOptionsPopupViewCallback> searchOptionsPopupViewCallbackWeakReference;

    // Listener
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no callback registered, both buttons do nothing.
            if (searchOptionsPopupViewCallbackWeakReference.get() == null) return;

            if (view.getId() == R.id.positive_button) {
                // Entry 0 is the keyword combination (1 or 2) and entry 1 is the sort order (1 for
                // date). An entry stays 0 when none of the listed buttons is checked.
                int[] optionsChoosed = new int[2];

                if (keywordCombinationRadioGroup.getCheckedRadioButtonId() == R.id.keyword_combination_or_button) {
                    optionsChoosed[0] = 1;
                } else if (keywordCombinationRadioGroup.getCheckedRadioButtonId() == R.id.keyword_combination_equal_button) {
                    optionsChoosed[0] = 2;
                }
                if (sortByRadioGroup.getCheckedRadioButtonId() == R.id.sort_by_date_button) {
                    optionsChoosed[1] = 1;
                }
                searchOptionsPopupViewCallbackWeakReference.get().onConfirmButtonClicked(optionsChoosed);
            } else if (view.getId() == R.id.negative_button) {
                searchOptionsPopupViewCallbackWeakReference.get().onCancelButtonClicked();
            }
        }
    };

    public SearchOptionsPopupView(Context context) {
        super(context);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onFinishInflate. onMeasure and onLayout read these fields directly, so the views
     * must be found first.
     */
    private void initView() {
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        keywordCombinationRadioGroup = (RadioGroup) findViewById(R.id.keyword_combination_option);
        sortByRadioGroup = (RadioGroup) findViewById(R.id.sort_by_option);

        positiveButton = (TextView) findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onClickListener);

        negativeButton = (TextView) findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);

        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        int childLeft;
        int childRight;
        int childTop;
        int childBottom;

        // Layout title
        childLeft = (parentWidth - titleTextView.getMeasuredWidth()) / 2;
        // The title sits 15dp below the top and is centred using the width measured in onMeasure.
        childTop = Utils.convertDpToPx(getContext(), 15);
        childRight = childLeft + titleTextView.getMeasuredWidth();
        childBottom = childTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        // Layout keyword combination radio group
        childLeft = Utils.convertDpToPx(getContext(), 15);
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childRight = childLeft + keywordCombinationRadioGroup.getMeasuredWidth();
        childBottom = childTop + keywordCombinationRadioGroup.getMeasuredHeight();
        keywordCombinationRadioGroup.layout(childLeft, childTop, childRight, childBottom);

        // Layout sort by radio group
        childLeft = Utils.convertDpToPx(getContext(), 15);
        // This group has a 20dp gap above it, compared with 15dp elsewhere, and uses the same 15dp
        // left inset as the group above.
        childTop = keywordCombinationRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 20);
        childRight = childLeft + sortByRadioGroup.getMeasuredWidth();
        childBottom = childTop + sortByRadioGroup.getMeasuredHeight();
        sortByRadioGroup.layout(childLeft, childTop, childRight, childBottom);

        // Layout positive button
        childLeft = (parentWidth / 2) + Utils.convertDpToPx(getContext(), 10);
        childTop = sortByRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childRight = childLeft + positiveButton.getMeasuredWidth();
        childBottom = childTop + positiveButton.getMeasuredHeight();
        positiveButton.layout(childLeft, childTop, childRight, childBottom);

        // Layout negative button
        childRight = (parentWidth / 2) - Utils.convertDpToPx(getContext(), 10);
        // childTop is kept from the positive button, so both buttons share one row.
        childLeft = childRight - negativeButton.getMeasuredWidth();
        childBottom = childTop + negativeButton.getMeasuredHeight();
        negativeButton.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight;

        // Generate children specs
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measure title
        titleTextView.measure(widthMeasureSpec, heightMeasureSpec);

        // Measure keyword combination choice
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        keywordCombinationRadioGroup.measure(widthMeasureSpec, heightMeasureSpec);

        // Measure sort by choice
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        sortByRadioGroup.measure(widthMeasureSpec, heightMeasureSpec);

        // Measure buttons
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        positiveButton.measure(widthMeasureSpec, heightMeasureSpec);
        negativeButton.measure(widthMeasureSpec, heightMeasureSpec);

        // The 80dp covers the gaps used in onLayout (15 + 15 + 20 + 15 = 65dp) and leaves 15dp
        // below the buttons. Only the positive button's height is added because both buttons share
        // a row.
        desiredHeight = titleTextView.getMeasuredHeight() +
                keywordCombinationRadioGroup.getMeasuredHeight() +
                sortByRadioGroup.getMeasuredHeight() +
                positiveButton.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 80);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
        // The width is the given size whatever the spec mode, and the height is the summed content
        // height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Child 0 of each group is skipped, and a value v checks child v + 1. For example, [2, 1]
     * checks child 3 of the keyword group and child 2 of the sort group, matching the codes built
     * on confirm.
     */
    public void setSearchOptions(int[] searchOptions) {
        ((RadioButton)keywordCombinationRadioGroup.getChildAt(1 + searchOptions[0])).setChecked(true);
        ((RadioButton)sortByRadioGroup.getChildAt(1 + searchOptions[1])).setChecked(true);
    }

    public void setSearchOptionsPopupViewCallback(SearchOptionsPopupViewCallback searchOptionsPopupViewCallback) {
        // The callback is held weakly, so the owner must keep its own strong reference.
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(searchOptionsPopupViewCallback);
    }
}
