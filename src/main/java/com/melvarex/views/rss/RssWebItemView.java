/*
 * Shows one web feed entry as a card: a title across the top, then either a square thumbnail with
 * the description to its right or a description alone, plus an optional lock badge.
 * fillViewWithData sets the content and the visibilities. onMeasure and onLayout both branch on
 * those visibilities, so the set of visible children chosen at bind time decides the geometry. The
 * children are found in onFinishInflate and used afterwards without null checks.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class RssWebItemView extends CardView {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;

    public RssWebItemView(Context context) {
        super(context);
    }

    public RssWebItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssWebItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter) {
        titleTextView.setText(rssWebItemViewAdapter.title);
        // When Utils.isEmptyString reports the URL empty, the thumbnail is hidden. That switches
        // both onMeasure and onLayout to their text-only branches.
        if (Utils.isEmptyString(rssWebItemViewAdapter.imageUrl)) {
            thumbImageView.setVisibility(GONE);
        } else {
            thumbImageView.setVisibility(VISIBLE);
            // Uses 30% of the card's current measured width, the same ratio onMeasure gives the
            // thumbnail. For example, 1000 px gives 300. The value comes from the latest measure
            // pass, not the one this bind will trigger.
            int imageRequestedSize = (3 * getMeasuredWidth()) / 10;
            Glide.with(getContext().getApplicationContext())
                    .load(rssWebItemViewAdapter.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().override(imageRequestedSize, imageRequestedSize))
                    .thumbnail(0.5f)
                    .into(thumbImageView);
        }
        if (rssWebItemViewAdapter.isLockerVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }
        // API 24 and later use the compact mode, with line-break separators for paragraphs and
        // divs. Older versions fall back to the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.setText(Html.fromHtml(rssWebItemViewAdapter.description, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV));
        } else {
            descriptionTextView.setText(Html.fromHtml(rssWebItemViewAdapter.description));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        thumbImageView = (ImageView) findViewById(R.id.thumb_image_view);
        lockerImageView = (ImageView) findViewById(R.id.locker_image_view);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
    }

    /**
     * The title starts half of 5% of the width from the left and 10dp from the top. For example, a
     * width of 1000 gives 5 * 1000 / 100 / 2 = 25 px.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        int topPadding = Utils.convertDpToPx(getContext(), 10);
        final int leftPaddingAndMargin = 5 * width / 100 / 2;
        int currentLeftPosition =  leftPaddingAndMargin;
        int currentTopPosition = topPadding;
        titleTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + titleTextView.getMeasuredWidth(), currentTopPosition + titleTextView.getMeasuredHeight());

        // The thumbnail starts 10dp from the left, 10dp below the title.
        if (thumbImageView.getVisibility() == VISIBLE) {
            currentLeftPosition = Utils.convertDpToPx(getContext(), 10);
            currentTopPosition = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            thumbImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + thumbImageView.getMeasuredWidth(), currentTopPosition + thumbImageView.getMeasuredHeight());
        }

        // Without a thumbnail the badge goes to the card's top-right corner. With one, it covers
        // the thumbnail's bottom-right corner.
        if (lockerImageView.getVisibility() == VISIBLE) {
            currentLeftPosition = width - lockerImageView.getMeasuredWidth();
            currentTopPosition = 0;
            if (thumbImageView.getVisibility() == VISIBLE) {
                currentLeftPosition = thumbImageView.getRight() - lockerImageView.getMeasuredWidth();
                currentTopPosition = thumbImageView.getBottom() - lockerImageView.getMeasuredHeight();
            }
            lockerImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + lockerImageView.getMeasuredWidth(), currentTopPosition + lockerImageView.getMeasuredHeight());
        }

        // Without a thumbnail the description is centred horizontally. With one, it starts 10dp
        // right of the thumbnail. Either way its top is 5dp under the title, while the thumbnail
        // starts 10dp under it.
        currentLeftPosition = (width - descriptionTextView.getMeasuredWidth()) / 2;
        if (thumbImageView.getVisibility() == VISIBLE) {
            currentLeftPosition = thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        }
        currentTopPosition = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        descriptionTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + descriptionTextView.getMeasuredWidth(), currentTopPosition + descriptionTextView.getMeasuredHeight());
    }

    /**
     * Only the size of the width spec is read. The height is built from the children's measured
     * heights.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = 0;

        if (thumbImageView.getVisibility() == VISIBLE) {

            // The thumbnail is a square of 30% of the width, and the description gets the rest
            // minus 30dp. For example, a width of 1000 gives a 300 px thumbnail and a description
            // of at most 700 px minus 30dp.
            final int imageWidth = (3 * width) / 10;
            final int thumbImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
            final int thumbImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
            thumbImageView.measure(thumbImageViewWidthMeasureSpec, thumbImageViewHeightMeasureSpec);

            final int textRequestedWidth = width - thumbImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
            final int descriptionTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textRequestedWidth, MeasureSpec.AT_MOST);
            final int descriptionTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            descriptionTextView.measure(descriptionTextViewWidthMeasureSpec, descriptionTextViewHeightMeasureSpec);

        } else {

            // With no image the description may use 95% of the width. onLayout centres it, so at
            // full width that leaves 2.5% on each side.
            final int textRequestedWidth = (95 * width) / 100;
            final int descriptionTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textRequestedWidth, MeasureSpec.AT_MOST);
            final int descriptionTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            descriptionTextView.measure(descriptionTextViewWidthMeasureSpec, descriptionTextViewHeightMeasureSpec);

        }

        if (lockerImageView.getVisibility() == VISIBLE) {
            final int lockerImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
            final int lockerImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
            lockerImageView.measure(lockerImageViewWidthMeasureSpec, lockerImageViewHeightMeasureSpec);
        }

        // The title leaves room for the badge only when the badge sits in the top-right corner,
        // that is, visible with no thumbnail. For example, a width of 1000 and a 60 px badge give
        // 95 * 940 / 100 = 893.
        final int titleTextRequestedWidth;
        if (lockerImageView.getVisibility() == VISIBLE && thumbImageView.getVisibility() != VISIBLE) {
            titleTextRequestedWidth = (95 * (width - lockerImageView.getMeasuredWidth())) / 100;
        } else {
            titleTextRequestedWidth = (95 * width) / 100;
        }

        final int titleTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(titleTextRequestedWidth, MeasureSpec.AT_MOST);
        final int titleTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(titleTextViewWidthMeasureSpec, titleTextViewHeightMeasureSpec);

        // With a thumbnail, the body height is the taller of the thumbnail and the description.
        // Otherwise it is the description's height. The title and 30dp of spacing are added next.
        if (thumbImageView.getVisibility() == VISIBLE && thumbImageView.getMeasuredHeight() > descriptionTextView.getMeasuredHeight()) {
            requestedHeight = thumbImageView.getMeasuredHeight();
        } else {
            requestedHeight = descriptionTextView.getMeasuredHeight();
        }

        requestedHeight += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        setMeasuredDimension(width, requestedHeight);
    }

}
