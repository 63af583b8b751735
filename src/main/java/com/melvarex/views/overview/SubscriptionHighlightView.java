/*
 * Displays a promotional panel: a background, three overlapping cover images on the left, and a
 * column on the right holding a description, an offer and an action button. onMeasure derives the
 * height from the width and sizes each cover from the one before it. onLayout then places the
 * covers in order, reading each one's laid-out edges to place the next, and centres the text block
 * inside a right-hand column. After the first layout pass a one-shot listener loads the three
 * covers through Glide, using each cover's URL, spare URL and timestamp from the adapter, so
 * fillViewWithData must come first. Only the action button is clickable, and a press goes to a
 * weakly held callback along with the view's tag string.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

import java.lang.ref.WeakReference;

public class SubscriptionHighlightView extends ViewGroup {

    /**
     * Read on the first layout pass, so fillViewWithData must be called before the view is first
     * laid out.
     */
    private SubscriptionHighlightViewAdapter viewAdapter;
    private View backgroundView;
    private ImageView coverImageView1;
    private ImageView coverImageView2;
    private ImageView coverImageView3;
    private TextView descriptionTextView;
    private TextView offerTextView;
    private TextView actionButtonTextView;

    /**
     * Starts out holding null and is weakly held, so button presses are ignored until a callback
     * is set and while it is alive.
     */
    private WeakReference<SubscriptionHighlightViewCallback> subscriptionHighlightViewCallbackWeakReference;

    public SubscriptionHighlightView(Context context) {
        super(context);
        initView();
    }

    public SubscriptionHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SubscriptionHighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.subscription_highlight_layout, this, true);
        // The listener fires after a layout pass, so the cover views already have the measured
        // sizes that Glide uses as the target size.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        backgroundView = findViewById(R.id.background_view);
        coverImageView1 = findViewById(R.id.cover_image_view_1);
        coverImageView2 = findViewById(R.id.cover_image_view_2);
        coverImageView3 = findViewById(R.id.cover_image_view_3);
        descriptionTextView = findViewById(R.id.description_text_view);
        offerTextView = findViewById(R.id.offer_text_view);
        actionButtonTextView = findViewById(R.id.action_button);
        // Only the button gets the click listener; taps on the covers or on the text do nothing.
        actionButtonTextView.setOnClickListener(onClickListener);

        subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int parentWidth = right - left;
        int parentHeight = bottom - top;

        /* background */
        backgroundView.layout(0, 0, parentWidth, parentHeight);

        /* cover 1 */
        double xRatioForCover1Center = 0.381966011231047; /* golden ratio complement for the right edge of cover 1, on the x axis */
        // With a width of 1080 px, the right edge is (int) (1080 × 0.381966) = 412. Cover 1 is
        // measured at half the width, 540 px, so its left edge is 412 - 540 = -128, left of the
        // view's own edge.
        int cover1Right = (int) (parentWidth * xRatioForCover1Center);
        int cover1Left = cover1Right - coverImageView1.getMeasuredWidth();
        int cover1Top = (parentHeight - coverImageView1.getMeasuredHeight()) / 2;
        int cover1Bottom = cover1Top + coverImageView1.getMeasuredHeight();
        coverImageView1.layout(cover1Left, cover1Top, cover1Right, cover1Bottom);

        /* cover 2 & 3 */
        boolean deviceIsATablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean landscapeOrientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // This is the share of each following cover's width by which it is shifted left of the
        // previous cover's right edge.
        int numberOfTwentieths = (!deviceIsATablet && !landscapeOrientation) ? 5 : 12; /* 5/20 for phones in portrait mode, 12/20 for everything else */

        /* cover 2 */
        int cover2Right = coverImageView1.getRight() - (coverImageView2.getMeasuredWidth() * numberOfTwentieths / 20);
        int cover2Left = cover2Right - coverImageView2.getMeasuredWidth();
        // Cover 2's bottom sits one tenth of its own height above cover 1's bottom, so each cover
        // rises as well as moving left.
        int cover2Bottom = coverImageView1.getBottom() - (coverImageView2.getMeasuredHeight() * 1 / 10);
        int cover2Top = cover2Bottom - coverImageView2.getMeasuredHeight();
        coverImageView2.layout(cover2Left, cover2Top, cover2Right, cover2Bottom);

        /* cover 3 */
        int cover3Right = coverImageView2.getRight() - (coverImageView3.getMeasuredWidth() * numberOfTwentieths / 20);
        int cover3Left = cover3Right - coverImageView3.getMeasuredWidth();
        int cover3Bottom = coverImageView2.getBottom() - (coverImageView3.getMeasuredHeight() * 1 / 10);
        int cover3Top = cover3Bottom - coverImageView3.getMeasuredHeight();
        coverImageView3.layout(cover3Left, cover3Top, cover3Right, cover3Bottom);

        /* description */
        double widthRatioForTextView1 = GenericConst.GOLDEN_RATIO; /* golden ratio for main text container, on the width */
        // The right-hand text column is parentWidth / GOLDEN_RATIO wide, truncated to int.
        int TextView1Width = (int) (parentWidth / widthRatioForTextView1);
        // The block stacks the description, the offer, a gap of half the button height, then the
        // button. It is centered vertically as one unit.
        int textView1Height = descriptionTextView.getMeasuredHeight() + offerTextView.getMeasuredHeight() + (actionButtonTextView.getMeasuredHeight() * 3 / 2);
        // The column is flush with the right edge of the view.
        int textView1Left = parentWidth - TextView1Width;

        /* description - text */
        int descriptionTextView1Left = textView1Left + ((TextView1Width - descriptionTextView.getMeasuredWidth()) / 2);
        // Subtracting the whole block height centres the block, not just the description.
        int descriptionTextView1Top = (parentHeight - textView1Height) / 2;
        int descriptionTextView1Right = descriptionTextView1Left + descriptionTextView.getMeasuredWidth();
        int descriptionTextView1Bottom = descriptionTextView1Top + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(descriptionTextView1Left, descriptionTextView1Top, descriptionTextView1Right, descriptionTextView1Bottom);

        /* description - offer */
        int offerTextView1Left = textView1Left + ((TextView1Width - offerTextView.getMeasuredWidth()) / 2);
        // The offer starts exactly at the description's bottom, with no gap, and is centred in the
        // column in the same way.
        offerTextView.layout(offerTextView1Left, descriptionTextView1Bottom, offerTextView1Left + offerTextView.getMeasuredWidth(), descriptionTextView1Bottom + offerTextView.getMeasuredHeight());

        /* text 1 - action button */
        int actionTextView1Left = textView1Left + ((TextView1Width - actionButtonTextView.getMeasuredWidth()) / 2);
        // This reads the offer's laid-out bottom, so the offer must be laid out before the button.
        int actionTextView1Top = offerTextView.getBottom() + (actionButtonTextView.getMeasuredHeight() / 2);
        int actionTextView1Right = actionTextView1Left + actionButtonTextView.getMeasuredWidth();
        int actionTextView1Bottom = actionTextView1Top + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(actionTextView1Left, actionTextView1Top, actionTextView1Right, actionTextView1Bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size of the width spec is used; the height spec is ignored.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = (int) (parentWidth / GenericConst.GOLDEN_RATIO);
        // These are integer halvings, so a tablet in landscape gets a quarter of the base height.
        if(getResources().getBoolean(R.bool.deviceIsATablet))
            parentHeight /= 2;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            parentHeight /= 2;

        /* background */
        backgroundView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        );

        /* text 1 */
        int maxWidthForTextView1 = parentWidth / 2;

        /* text 1 - description */
        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(maxWidthForTextView1, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        /* text 1 - offer */
        offerTextView.measure(
                MeasureSpec.makeMeasureSpec(maxWidthForTextView1, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        /* text 1 - action button */
        actionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        /* cover image view 1 */
        final double maxHeightRatioForCover1 = GenericConst.GOLDEN_RATIO; /* golden ratio for cover 1, on the height */
        // Cover 1 uses the same half-width cap as the description and offer, which were measured
        // AT_MOST that width; the button was measured unconstrained, at its natural size.
        final float ratioForCover1 = 1f;
        int imageView1Width = (int) (maxWidthForTextView1 * ratioForCover1);
        // Cover 1 is shorter than the view by the golden-ratio factor, truncated.
        int maxHeightForCover1 = (int) (parentHeight / maxHeightRatioForCover1);
        // The int variable now holds a packed MeasureSpec, not a pixel width, and later steps
        // reuse it for covers 2 and 3.
        imageView1Width = MeasureSpec.makeMeasureSpec(imageView1Width, MeasureSpec.EXACTLY);
        int imageView1Height = MeasureSpec.makeMeasureSpec(maxHeightForCover1, MeasureSpec.EXACTLY);
        coverImageView1.measure(imageView1Width, imageView1Height);

        /* cover image view 2 */
        final double ratioForCover1AndCover2 = 0.90, maxHeightRatioForCover2 = 1.0;
        // This is 90 percent done in integer maths: multiply by 90, then divide by 100. A 540 px
        // cover 1 gives 540 × 90 / 100 = 486.
        int maxWidthForCover2 = coverImageView1.getMeasuredWidth() * (int)(ratioForCover1AndCover2 * 100) / 100;
        // With a ratio of 1.0, cover 2 is as tall as the whole view, taller than cover 1.
        int maxHeightForCover2 = (int) (parentHeight * maxHeightRatioForCover2);
        imageView1Width = MeasureSpec.makeMeasureSpec(maxWidthForCover2, MeasureSpec.EXACTLY);
        imageView1Height = MeasureSpec.makeMeasureSpec(maxHeightForCover2, MeasureSpec.EXACTLY);
        coverImageView2.measure(imageView1Width, imageView1Height);

        /* cover image view 3 */
        int maxWidthForCover3 = coverImageView2.getMeasuredWidth() * (int)(ratioForCover1AndCover2 * 100) / 100;
        // This depends on cover 2 being measured first. A 486 px cover 2 gives 486 × 90 / 100 =
        // 437 (truncated from 437.4).
        int maxHeightForCover3 = (int) (parentHeight * maxHeightRatioForCover2);
        imageView1Width = MeasureSpec.makeMeasureSpec(maxWidthForCover3, MeasureSpec.EXACTLY);
        imageView1Height = MeasureSpec.makeMeasureSpec(maxHeightForCover3, MeasureSpec.EXACTLY);
        coverImageView3.measure(imageView1Width, imageView1Height);

        // The declared size matches the background, and onLayout reads its bounds from it.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            SubscriptionHighlightView mainView = SubscriptionHighlightView.this;

            // The listener removes itself before loading, so each cover is requested once rather
            // than on every later layout pass.
            mainView.getViewTreeObserver().removeOnGlobalLayoutListener(SubscriptionHighlightView.this.onGlobalLayoutListener);

            // Index n of the adapter fields feeds coverImageViewn.
            loadImageCoverAtUrl(coverImageView1, viewAdapter.coverUrl_1, viewAdapter.coverSpareUrl_1, viewAdapter.coverTimestamp_1);
            loadImageCoverAtUrl(coverImageView2, viewAdapter.coverUrl_2, viewAdapter.coverSpareUrl_2, viewAdapter.coverTimestamp_2);
            loadImageCoverAtUrl(coverImageView3, viewAdapter.coverUrl_3, viewAdapter.coverSpareUrl_3, viewAdapter.coverTimestamp_3);
        }

        // The placeholder shows until the load finishes. The timestamp becomes the request
        // signature, which is part of Glide's cache key, so a new timestamp for the same URL is
        // not served from the old cache entry. The spare URL and the timestamp are handed to
        // ImageRequestListener.
        private void loadImageCoverAtUrl(ImageView imageView, String imageUrl, String imageSpareUrl, long imageTimestamp) {
            Glide.with(SubscriptionHighlightView.this.getContext().getApplicationContext())
                    .load(imageUrl)
                    .listener(new ImageRequestListener(SubscriptionHighlightView.this.getContext())
                            .withImageView(imageView)
                            .withImageSpareUrl(imageSpareUrl)
                            .withImageTimestamp(imageTimestamp))
                    .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.cover_placeholder)
                                .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight())
                                .signature(new TimestampGlideSignature(imageTimestamp))
                    )
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .into(imageView);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Returns when no callback was set or the callback has been collected.
            if(subscriptionHighlightViewCallbackWeakReference.get() == null)
                return;

            // Falls back to an empty string when the view has no tag under view_tag_key.
            String customTagString = "";
            if(getTag(R.string.view_tag_key) != null)
                customTagString = getTag(R.string.view_tag_key).toString();

            subscriptionHighlightViewCallbackWeakReference.get().onButtonPressed(customTagString);
        }
    };

    /**
     * Only stores the adapter; the covers load from it once, on the first layout pass.
     */
    public void fillViewWithData(SubscriptionHighlightViewAdapter overviewSubscriptionViewAdapter) {
        this.viewAdapter = overviewSubscriptionViewAdapter;
    }

    /**
     * The column block is sized from the measured text, so longer text makes the block taller,
     * while its width stays capped at half the view.
     */
    public void setDescription(String description) {
        this.descriptionTextView.setText(description);
    }

    public void setOffer(String offer) {
        this.offerTextView.setText(offer);
    }

    /**
     * The caller must keep its own strong reference, or presses stop reaching the callback once it
     * is collected.
     */
    public void setSubscriptionHighlightViewCallback(SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback) {
        this.subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(subscriptionHighlightViewCallback);
    }

    public interface SubscriptionHighlightViewCallback {

        /**
         * The argument is the view's tag string, or an empty string when no tag is set.
         */
        void onButtonPressed(String customButtonIdentifier);
    }

    /**
     * Each group of URL, spare URL and timestamp belongs to the cover view with the same number.
     */
    public static class SubscriptionHighlightViewAdapter {

        public String coverUrl_1;
        public String coverSpareUrl_1;
        public long coverTimestamp_1;
        public String coverUrl_2;
        public String coverSpareUrl_2;
        public long coverTimestamp_2;
        public String coverUrl_3;
        public String coverSpareUrl_3;
        public long coverTimestamp_3;
    }
}
