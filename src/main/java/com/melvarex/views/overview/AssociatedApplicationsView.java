/*
 * Shows a white card with a title, an optional more button, an optional description and a
 * ViewPager of associated-application items with a row of dot indicators. fillViewWithData sets
 * the texts and builds an ApplicationsPagerAdapter over the item holders. When there is more than
 * one item it also creates the dots, and the page-change listener then keeps the selected dot in
 * step with the pager. Both click listeners report to a weakly held
 * AssociatedApplicationsViewCallback with the card's own tag, and do nothing while no callback is
 * set. onMeasure and onLayout place the children by hand, using measured sizes and the same
 * visibility checks.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsView extends CardView {

    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;
    private TextView descriptionTextView;
    private ViewPager viewPager;
    private LinearLayoutCompat pagerIndicator;
    /**
     * One ImageView per pager page, created by setDotsIndicatorView, where index i stands for page
     * i.
     */
    private ImageView[] dots;

    /**
     * Held weakly so the card does not keep its callback alive. It starts out wrapping null, so
     * clicks are ignored until setAssociatedApplicationsViewCallback is called.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the card layout into this view itself (attach true), so the findViewById calls
     * below resolve against that layout.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);
        moreButtonView.setOnClickListener(onClickListener);
        descriptionTextView = findViewById(R.id.description_text_view);
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        pagerIndicator = findViewById(R.id.view_pager_count_dots);

        setCardBackgroundColor(Color.WHITE);

        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Creates numberOfPages unselected dots and adds each to the indicator row with 4 px margins
     * on both sides. It then marks the first dot as selected, to match the pager's starting page.
     */
    private void setDotsIndicatorView(int numberOfPages) {
        dots = new ImageView[numberOfPages];

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getContext());
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot));
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            pagerIndicator.addView(dots[i], params);
        }
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot));
    }

    /**
     * The description is set and shown only when it is non-empty; otherwise its view keeps the
     * visibility it already had. The pager adapter receives the holder list and
     * onPagerItemClickListener. Dots are built only for two or more items, so three items give
     * three dots with the first one selected.
     */
    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter) {
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? VISIBLE : GONE);
        if (!Utils.isEmptyString(associatedApplicationsViewAdapter.description)) {
            descriptionTextView.setText(associatedApplicationsViewAdapter.description);
            descriptionTextView.setVisibility(VISIBLE);
        }

        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList(), onPagerItemClickListener);
        viewPager.setAdapter(applicationsPagerAdapter);
        if (associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList().size() > 1) {
            setDotsIndicatorView(associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList().size());
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Handles the more button. It reads this card's tag stored under R.string.view_tag_key, so a
     * tag must be set there before clicks arrive, and passes it to onPlusButtonClicked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (associatedApplicationsViewCallbackWeakReference.get() != null) {
                String tag = getTag(R.string.view_tag_key).toString();
                associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(tag);
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Resets every dot to the unselected drawable and then marks dots[position], so one dot at
        // a time shows as selected.
        @Override
        public void onPageSelected(int position) {
            for (ImageView dot : dots) {
                dot.setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot));
            }
            dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Handles taps on pager items. The tapped view's tag is parsed as an int and sent as the
     * index, together with the card's tag, so each item view needs a numeric tag.
     */
    private View.OnClickListener onPagerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (associatedApplicationsViewCallbackWeakReference.get() != null) {
                String tag = getTag(R.string.view_tag_key).toString();
                associatedApplicationsViewCallbackWeakReference.get().onItemClickedAtIndex(tag, Integer.parseInt(v.getTag().toString()));
            }
        }
    };

    /**
     * Places the children from their measured sizes. The more button sits 10dp from the top and
     * 6dp from the right edge. When it is visible, the title is centred vertically on it: a button
     * top of 30 px, a button height of 60 and a title height of 40 give a title top of 30 + (60 -
     * 40) / 2 = 40. Otherwise the title top is 10dp. The separator starts 10dp right of the title,
     * at the title's vertical middle.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int m10 = Utils.convertDpToPx(getContext(), 10);
        if (moreButtonView.getVisibility() == VISIBLE) {
            int y = Utils.convertDpToPx(getContext(), 10);
            int x = width - Utils.convertDpToPx(getContext(), 6);

            moreButtonView.layout(x - moreButtonView.getMeasuredWidth(), y, x, y + moreButtonView.getMeasuredHeight());
        }

        int separatorViewY = m10;
        if (moreButtonView.getVisibility() == VISIBLE) {
            separatorViewY = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        }
        titleTextView.layout(m10, separatorViewY, m10 + titleTextView.getMeasuredWidth(), separatorViewY + titleTextView.getMeasuredHeight());
        separatorView.layout(titleTextView.getRight() + m10, titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2, titleTextView.getRight() + m10 + separatorView.getMeasuredWidth(), titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2 + separatorView.getMeasuredHeight());

        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.layout(m10, titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8), m10 + descriptionTextView.getMeasuredWidth(), titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8) + descriptionTextView.getMeasuredHeight());
        }

        // The pager goes 10dp below the description when it is shown, and 10dp below the title
        // otherwise. It is centred horizontally, and the indicator row is centred 5dp under it.
        int viewPagerY = titleTextView.getBottom() + m10;
        if (descriptionTextView.getVisibility() == VISIBLE) {
            viewPagerY = descriptionTextView.getBottom() + m10;
        }
        int viewPagerX = (width - viewPager.getMeasuredWidth()) / 2;
        viewPager.layout(viewPagerX, viewPagerY, viewPagerX + viewPager.getMeasuredWidth(), viewPagerY + viewPager.getMeasuredHeight());

        if (pagerIndicator.getVisibility() == VISIBLE) {
            pagerIndicator.layout((width - pagerIndicator.getMeasuredWidth()) / 2, viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5), (width - pagerIndicator.getMeasuredWidth()) / 2 + pagerIndicator.getMeasuredWidth(), viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5) + pagerIndicator.getMeasuredHeight());
        }

    }

    /**
     * Works on 97% of the given width, so 1000 px gives 970. The title, more button, description
     * and indicator are measured without limits. The pager gets the full 970 and a height of that
     * width divided by GOLDEN_RATIO squared; tablets halve this, and landscape divides it again by
     * GOLDEN_RATIO. The reported height is the pager, the title and 35dp, plus the indicator and
     * 10dp and the description and 8dp when those are visible.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        width = width * 97 / 100;
        int height = 0;

        titleTextView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (moreButtonView.getVisibility() == VISIBLE) {
            moreButtonView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // Reads the more button's measured width, which is measured just above.
        int separatorViewWidth = Math.max(0, width - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35));
        // The separator is a 1dp line that fills the width left after the title, the more button
        // and 35dp. It is clamped at 0, so a long title never produces a negative size.
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        //viewpager measurements
        int viewPagerWidth = width;
        int viewPagerHeight = (int) (viewPagerWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2));
        if (this.getResources().getBoolean(R.bool.deviceIsATablet)) {
            viewPagerHeight = viewPagerHeight / 2;
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPagerHeight = (int) (viewPagerHeight / GenericConst.GOLDEN_RATIO);
        }
        viewPager.measure(MeasureSpec.makeMeasureSpec(viewPagerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewPagerHeight, MeasureSpec.EXACTLY));

        height = viewPager.getMeasuredHeight() + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);
        if (pagerIndicator.getVisibility() == VISIBLE) {
            pagerIndicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += pagerIndicator.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        if (descriptionTextView.getVisibility() == VISIBLE) {
            height += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Replaces the weak reference; passing null turns click forwarding off again.
     */
    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        this.associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    /**
     * Holder consumed by fillViewWithData. The getter returns the live item list, so changes made
     * through it change the holder.
     */
    public static class AssociatedApplicationsViewAdapter {
        public String title;
        public String description;
        public boolean isMoreButtonEnabled;

        private List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList = new ArrayList<>();

        public void addAssociatedApplicationsItemViewAdapter(AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
            associatedApplicationsItemViewAdaptersList.add(associatedApplicationsItemViewAdapter);
        }

        public List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> getAssociatedApplicationsItemViewAdaptersList() {
            return associatedApplicationsItemViewAdaptersList;
        }
    }

    /**
     * Both methods receive the card's tag read under R.string.view_tag_key. onItemClickedAtIndex
     * also gets the index parsed from the tapped item's tag.
     */
    public interface AssociatedApplicationsViewCallback {
        void onPlusButtonClicked(String tag);

        void onItemClickedAtIndex(String tag, int index);
    }
}
