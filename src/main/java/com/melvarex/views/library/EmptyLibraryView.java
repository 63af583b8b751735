/*
 * Shows an empty-library card with a title on top, a cover below it, and a description, icon and
 * button stacked to the right of the cover. onFinishInflate finds the child views and attaches the
 * button's click listener. onMeasure sizes the card and every child from the parent width and
 * GenericConst.GOLDEN_RATIO, and onLayout then places the children using only those measured
 * sizes, so it depends on the measure pass having run first. Button taps go to a callback held
 * through a weak reference, and setCoverUrl loads the cover image with Glide.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class EmptyLibraryView extends CardView {
    /**
     * Receives button taps. The view keeps it only weakly, so the caller must hold its own strong
     * reference or taps stop once it is collected.
     */
    public interface EmptyLibraryViewCallback {
        void onButtonClicked();
    }

    private TextView buttonTextView;
    private ImageView coverImageView;
    private TextView descriptionTextView;
    /**
     * Set to an empty reference in onFinishInflate, so taps do nothing until
     * setEmptyLibraryViewCallback supplies a callback.
     */
    private WeakReference<EmptyLibraryViewCallback> emptyLibraryViewCallbackWeakReference;
    private ImageView iconImageView;
    private TextView titleTextView;
    private OnClickListener onClickListener=new OnClickListener() {
        @Override public void onClick(View v) {
            // Nothing happens when no callback was set or the callback has been garbage collected.
            if (emptyLibraryViewCallbackWeakReference.get()!=null) {
                emptyLibraryViewCallbackWeakReference.get().onButtonClicked();
            }
        }
    };

    public EmptyLibraryView(Context context) {
        super(context);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView=findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        iconImageView = findViewById(R.id.icon_image_view);
        buttonTextView = findViewById(R.id.button_text_view);
        buttonTextView.setOnClickListener(onClickListener);
        coverImageView = findViewById(R.id.cover_image_view);

        // An empty reference rather than null lets the click listener call get() without first
        // checking the reference itself.
        emptyLibraryViewCallbackWeakReference=new WeakReference<EmptyLibraryViewCallback>(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width=right-left;
        int height=bottom-top;

        // The gap is 8dp on phones and 20dp on tablets; title-to-cover uses twice this gap.
        int spaceBetweenViews=Utils.convertDpToPx(getContext(), 8);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            spaceBetweenViews=Utils.convertDpToPx(getContext(), 8*2+4);
        }

        // Used only to centre the cover horizontally; the cover's right edge comes from its
        // measured width. For width 1000 the cover starts at x 75.
        int coverSize = width * 85/100;
        // Title, double gap and cover are centred vertically as one block. For height 618, title
        // 60, gap 24 and cover 382, the block is 490 and the title starts at 64.
        int blocHeight=titleTextView.getMeasuredHeight() + spaceBetweenViews*2 + coverImageView.getMeasuredHeight();

        // Layout title
        int left1 = (width-titleTextView.getMeasuredWidth())/2;
        int top1 = (height-blocHeight)/2;
        int right1 = left1 + titleTextView.getMeasuredWidth();
        int bottom1 = top1 + titleTextView.getMeasuredHeight();
        titleTextView.layout(left1, top1, right1, bottom1);

        // Layout cover
        int left2 = (width-coverSize)/2;
        int top2 = titleTextView.getBottom() + spaceBetweenViews*2;
        int right2 = left2 + coverImageView.getMeasuredWidth();
        int bottom2 = top2 + coverImageView.getMeasuredHeight();
        coverImageView.layout(left2, top2, right2, bottom2);

        // Layout description
        int blocHeightRight=descriptionTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + buttonTextView.getMeasuredHeight() + spaceBetweenViews*2;

        // The right column starts one third of the cover width past the cover's right edge. For a
        // cover at 75 that is 382 wide, that is 457 + 127 = 584.
        int left3 = coverImageView.getRight() + coverImageView.getMeasuredWidth()/3;
        // Centres the description, icon and button, plus their two gaps, on the cover. If that
        // column is taller than the cover, the offset is negative and the column rises above the
        // cover's top.
        int top3 = coverImageView.getTop() + (coverImageView.getMeasuredHeight()-blocHeightRight)/2;
        int right3 = left3 + descriptionTextView.getMeasuredWidth();
        int bottom3 = top3 + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(left3, top3, right3, bottom3);

        // Layout icon
        int left4 = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        int top4 = descriptionTextView.getBottom() + spaceBetweenViews;
        int right4 = left4 + iconImageView.getMeasuredWidth();
        int bottom4 = top4 + iconImageView.getMeasuredHeight();
        iconImageView.layout(left4, top4, right4, bottom4);

        // Layout button
        int left5 = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - buttonTextView.getMeasuredWidth()) / 2;
        int top5 = iconImageView.getBottom() + spaceBetweenViews;
        int right5 = left5 + buttonTextView.getMeasuredWidth();
        int bottom5 = top5 + buttonTextView.getMeasuredHeight();
        buttonTextView.layout(left5, top5, right5, bottom5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Measured unconstrained first so the tablet branch can read the title's natural width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // By default the card takes 97% of the parent width and its height is that width divided
        // by GOLDEN_RATIO. The parent's height spec is ignored here.
        int finalWidth = parentWidth * 97/100;
        int finalHeight = (int) (finalWidth / GenericConst.GOLDEN_RATIO);

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // On tablets the card is 130% of the title's natural width, but only if that fits the
            // parent; otherwise the 97% width stays. For a 600px title in a 1000px parent, the
            // width is 780.
            int tabletWidth = titleTextView.getMeasuredWidth() * 13/10;
            if (tabletWidth <= parentWidth) {
                finalWidth = tabletWidth;
            }
            finalHeight = (int) (finalWidth / GenericConst.GOLDEN_RATIO);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // On landscape phones the height comes from the parent instead: 90% of what remains
            // after subtracting the action bar height.
            finalWidth = (int) (parentWidth / GenericConst.GOLDEN_RATIO);
            finalHeight = (parentHeight - Utils.getActionBarHeight(getContext()))*9/10;
        }

        // Remeasured with the card width as a cap, so a long title wraps instead of overflowing.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        coverImageView.measure(MeasureSpec.makeMeasureSpec((int) (finalWidth * 0.381966011231047), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (finalHeight / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        iconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The cap leaves room for the cover plus the one-third gap that onLayout adds. For a card
        // width of 1000 and a cover 381 wide, the cap is 850 - 508 = 342.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(finalWidth*85/100-coverImageView.getMeasuredWidth()*4/3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        buttonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Loads through the application context with a placeholder, no animation and a half-size
     * thumbnail pass. The signature built from imageModifiedDate becomes part of Glide's cache
     * key. The spare URL and timestamp go to ImageRequestListener.
     */
    public void setCoverUrl(String coverUrl, String imageSpareUrl, final long imageModifiedDate) {
        Glide.with(getContext().getApplicationContext()).load(coverUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(this.coverImageView).withImageSpareUrl(imageSpareUrl).withImageTimestamp(imageModifiedDate))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).dontAnimate().signature(new TimestampGlideSignature(imageModifiedDate)))
                .thumbnail(0.5f)
                .into(this.coverImageView);
    }

    /**
     * Replaces any earlier callback; passing null makes taps do nothing.
     */
    public void setEmptyLibraryViewCallback(EmptyLibraryViewCallback emptyLibraryViewCallback) {
        this.emptyLibraryViewCallbackWeakReference=new WeakReference<EmptyLibraryViewCallback>(emptyLibraryViewCallback);
    }
}
