/*
 * Renders one card with an icon, a title and a description, stacked and centred, for use as a
 * RecyclerView item through the nested holder. onMeasure picks the icon width and a minimum card
 * height from the parent width, shrinking both in landscape and on tablets, then grows the height
 * to fit the content plus 12dp. onLayout centres the three children vertically as one block.
 * fillViewWithData pushes a plain data object's values into the children found in onFinishInflate.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class PlusLinkView extends CardView {

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public PlusLinkView(Context context) {
        super(context);
    }

    public PlusLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onFinishInflate; until then the child fields are null and fillViewWithData or a
     * measure pass would fail.
     */
    private void initView() {
        this.iconImageView = findViewById(R.id.icon_image_view);
        this.titleTextView = findViewById(R.id.title_text_view);
        this.descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(PlusLinkViewAdapter plusLinkViewAdapter) {
        // A placeholder drawable shows until the icon URL loads; with a recycled card, Glide
        // replaces the previous request on the same ImageView.
        Glide.with(getContext().getApplicationContext())
            .load(plusLinkViewAdapter.iconURL)
            .listener(new ImageRequestListener(getContext()))
            .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder))
            .into(iconImageView);

        // New text changes the children's sizes, so the card height is recomputed on the next
        // measure pass.
        this.titleTextView.setText(plusLinkViewAdapter.title);
        this.descriptionTextView.setText(plusLinkViewAdapter.description);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.initView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;

        // Height of the stacked children without the 5dp gap under the icon, used to centre the
        // block.
        int yTop = iconImageView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight();

        // icon image view
        int l1 = (viewWidth - iconImageView.getMeasuredWidth()) / 2;
        // Centring uses the view's full height, e.g. height 700 and yTop 400 give t1 = 150; the
        // 5dp gap is not in yTop, so the block sits slightly below true centre.
        int t1 = (bottom - top - yTop) / 2;
        int r1 = l1 + iconImageView.getMeasuredWidth();
        int b1 = t1 + iconImageView.getMeasuredHeight();
        iconImageView.layout(l1, t1, r1, b1);

        // title text view
        int l2 = (viewWidth - titleTextView.getMeasuredWidth()) / 2;
        // Title is 5dp below the icon; the description follows directly under the title with no
        // gap.
        int t2 = iconImageView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int r2 = l2 + titleTextView.getMeasuredWidth();
        int b2 = t2 + titleTextView.getMeasuredHeight();
        titleTextView.layout(l2, t2, r2, b2);

        // description text view
        int l3 = (viewWidth - descriptionTextView.getMeasuredWidth()) / 2;
        int t3 = titleTextView.getBottom();
        int r3 = l3 + descriptionTextView.getMeasuredWidth();
        int b3 = t3 + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(l3, t3, r3, b3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Minimum card height, shrunk by a further GOLDEN_RATIO division in landscape and again on
        // tablets, so a landscape tablet divides three times.
        int previewHeight = (int) (parentWidth / GenericConst.GOLDEN_RATIO);
        int imageViewDivider;
        // The divider sets the icon width as a fraction of the card width: 6 in portrait, 10 in
        // landscape, plus 4 on a tablet, e.g. 1080 px portrait phone gives a 180 px icon.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageViewDivider = 10;
            previewHeight = (int) (previewHeight / GenericConst.GOLDEN_RATIO);
        } else {
            imageViewDivider = 6;
        }
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            imageViewDivider += 4;
            previewHeight = (int) (previewHeight / GenericConst.GOLDEN_RATIO);
        }

        // measure icon image view
        iconImageView.measure(MeasureSpec.makeMeasureSpec(parentWidth / imageViewDivider, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure title text view
        titleTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure description text view
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The children's summed height; if it exceeds the minimum height computed above, the card
        // grows to fit it.
        int yTop = iconImageView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight();

        previewHeight = yTop > previewHeight ? yTop : previewHeight;

        // 12dp is added after the max, so even the minimum-height case gets the extra room.
        previewHeight += Utils.convertDpToPx(getContext(), 12);

        // The superclass measure is never called; the width is taken as offered and the height is
        // the value computed here.
        setMeasuredDimension(parentWidth, previewHeight);
    }

    public static class PlusLinkViewHolder extends RecyclerView.ViewHolder {

        private PlusLinkView plusLinkView;

        /**
         * The holder keeps the typed card so a binding step can call fillViewWithData without
         * casting itemView.
         */
        public PlusLinkViewHolder(PlusLinkView plusLinkView) {
            super(plusLinkView);
            this.plusLinkView = plusLinkView;
        }

        public PlusLinkView getPlusLinkView() {
            return plusLinkView;
        }
    }

    /**
     * Plain holder for the three values fillViewWithData reads; fields are public and unvalidated,
     * and a null iconURL is passed to Glide as is.
     */
    public static class PlusLinkViewAdapter {

        public String iconURL;
        public String title;
        public String description;
    }
}
