/*
 * Shows one audio feed entry as a card: a title across the top, a square thumbnail with an
 * optional lock badge, a subtitle and time beside it, and a play/pause button with an icon and
 * duration on the right. The children are looked up once in onFinishInflate, so fillViewWithData,
 * onMeasure and onLayout all depend on inflation having finished first. fillViewWithData copies
 * values from a RssAudioItemViewAdapter into the children and keeps both the adapter and a weak
 * reference to its callback. The click listener reads those two to choose between the pause and
 * play callbacks. onMeasure sizes every child, and onLayout then places each one from those sizes,
 * mostly relative to the thumbnail or the play button.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class RssAudioItemView extends CardView {

    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView durationTextView;
    private TextView timeTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private ImageView playImageView;
    private ImageView podcastImageView;
    /**
     * Set only by fillViewWithData. The click handler reads it only after the weak callback check
     * passes, and that check cannot pass until a fill has stored a non-null callback.
     */
    private RssAudioItemViewAdapter rssAudioItemViewAdapter;
    /**
     * Held weakly so this view does not keep the callback object reachable. onFinishInflate seeds
     * it with an empty reference, so the click handler's get() never runs on a null field.
     */
    private WeakReference<RssAudioItemViewCallback> rssAudioItemViewCallbackWeakReference;

    public RssAudioItemView(Context context) {
        super(context);
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssAudioItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds one entry into the children found in onFinishInflate. It also decides the lock badge's
     * visibility, which onMeasure and onLayout test to decide whether the badge is sized and
     * placed at all.
     */
    public void fillViewWithData(final RssAudioItemViewAdapter rssAudioItemViewAdapter) {
        this.rssAudioItemViewAdapter = rssAudioItemViewAdapter;
        titleTextView.setText(rssAudioItemViewAdapter.title);
        subTitleTextView.setText(rssAudioItemViewAdapter.subTitle);
        // Glide is asked for a 150dp square, converted by Utils.convertDpToPx. This does not
        // depend on the 30%-of-width size that onMeasure gives the thumbnail.
        int imageRequestedSize = Utils.convertDpToPx(getContext(), 150);
        // Glide is bound to the application context, so the request is not tied to an activity's
        // lifecycle. The placeholder shows until the load finishes, and thumbnail(0.5f) first
        // loads a half-size version.
        Glide.with(getContext().getApplicationContext())
                .load(rssAudioItemViewAdapter.imageUrl)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(imageRequestedSize, imageRequestedSize))
                .thumbnail(0.5f)
                .into(thumbImageView);
        // GONE rather than INVISIBLE, because onMeasure and onLayout skip the badge unless it is
        // VISIBLE.
        if (rssAudioItemViewAdapter.isLockerVisible) {
            lockerImageView.setVisibility(VISIBLE);
        } else {
            lockerImageView.setVisibility(GONE);
        }
        // The icon shows the action a tap will trigger: pause while playing, play otherwise. This
        // matches the branch the click listener takes on the same isPlaying flag.
        if (rssAudioItemViewAdapter.isPlaying) playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_rss_media_pause));
        else playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_rss_media_play));
        durationTextView.setText(rssAudioItemViewAdapter.duration);
        timeTextView.setText(rssAudioItemViewAdapter.time);

        // Replaced on every bind, so a reused view reports to the callback of its current entry.
        // If the adapter's callback is null, later clicks are ignored.
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(rssAudioItemViewAdapter.rssAudioItemViewCallback);
    }

    /**
     * Resolves all eight children by id. The other methods use these fields without null checks,
     * so every id must exist in the inflated layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        subTitleTextView = (TextView) findViewById(R.id.subtitle_text_view);
        thumbImageView = (ImageView) findViewById(R.id.thumb_image_view);
        lockerImageView = (ImageView) findViewById(R.id.locker_image_view);
        playImageView = (ImageView) findViewById(R.id.play_image_view);
        // Only the play button gets the listener, so taps elsewhere on the card do not reach it.
        playImageView.setOnClickListener(onClickListener);
        podcastImageView = (ImageView) findViewById(R.id.podcast_image_view);
        durationTextView = (TextView) findViewById(R.id.duration_text_view);
        timeTextView = (TextView) findViewById(R.id.time_text_view);
        rssAudioItemViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Positions come from the sizes set in onMeasure, or from the bounds of children already laid
     * out here, so the order of the layout calls matters. The title sits at a 10dp inset, and the
     * thumbnail sits 15dp below the title.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;

        int currentTopPosition = Utils.convertDpToPx(getContext(), 10);
        int currentLeftPosition = Utils.convertDpToPx(getContext(), 10);
        titleTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + titleTextView.getMeasuredWidth(), currentTopPosition + titleTextView.getMeasuredHeight());

        currentLeftPosition = Utils.convertDpToPx(getContext(), 10);
        currentTopPosition = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        thumbImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + thumbImageView.getMeasuredWidth(), currentTopPosition + thumbImageView.getMeasuredHeight());

        if (lockerImageView.getVisibility() == VISIBLE) {
            // Aligns the badge's bottom-right corner with the thumbnail's, so the badge overlaps
            // the image and takes no extra space.
            currentLeftPosition = thumbImageView.getRight() - lockerImageView.getMeasuredWidth();
            currentTopPosition = thumbImageView.getBottom() - lockerImageView.getMeasuredHeight();
            lockerImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + lockerImageView.getMeasuredWidth(), currentTopPosition + lockerImageView.getMeasuredHeight());
        }

        currentLeftPosition = thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        currentTopPosition = thumbImageView.getTop();
        subTitleTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + subTitleTextView.getMeasuredWidth(), currentTopPosition + subTitleTextView.getMeasuredHeight());

        // The play button sits 10dp from the right edge, centred vertically. For example, a height
        // of 400 px and a 90 px button give a top of (400 - 90) / 2 = 155.
        currentLeftPosition = width - Utils.convertDpToPx(getContext(), 10) - playImageView.getMeasuredWidth();
        currentTopPosition = (height - playImageView.getMeasuredHeight()) / 2;
        playImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + playImageView.getMeasuredWidth(), currentTopPosition + playImageView.getMeasuredHeight());

        // The icon and, below it, the duration are centred under the play button by offsetting
        // half the width difference. A child wider than the button gets a negative offset and
        // extends to the left of the button.
        currentLeftPosition = playImageView.getLeft() + (playImageView.getMeasuredWidth() - podcastImageView.getMeasuredWidth()) / 2;
        currentTopPosition =  playImageView.getBottom();
        podcastImageView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + podcastImageView.getMeasuredWidth(), currentTopPosition + podcastImageView.getMeasuredHeight());

        currentLeftPosition = playImageView.getLeft() + (playImageView.getMeasuredWidth() - durationTextView.getMeasuredWidth()) / 2;
        currentTopPosition =  podcastImageView.getBottom();
        durationTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + durationTextView.getMeasuredWidth(), currentTopPosition + durationTextView.getMeasuredHeight());

        // Left-aligned with the subtitle and 10dp below it. It reads the subtitle's laid-out
        // bounds, so the subtitle must be placed first.
        currentLeftPosition = subTitleTextView.getLeft();
        currentTopPosition =  subTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        timeTextView.layout(currentLeftPosition, currentTopPosition, currentLeftPosition + timeTextView.getMeasuredWidth(), currentTopPosition + timeTextView.getMeasuredHeight());
    }

    /**
     * Only the size of the width spec is read. The height spec is ignored, and the card's height
     * is computed from its children. For example, a width of 1000 px lets the title take up to 900
     * px and makes the thumbnail exactly 300x300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int titleTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST);
        final int titleTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(titleTextViewWidthMeasureSpec, titleTextViewHeightMeasureSpec);

        final int imageWidth = width * 3 / 10;
        final int thumbImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
        final int thumbImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
        thumbImageView.measure(thumbImageViewWidthMeasureSpec, thumbImageViewHeightMeasureSpec);

        // Measured only while visible, matching the check in onLayout that decides whether the
        // badge is placed.
        if (lockerImageView.getVisibility() == VISIBLE) {
            final int lockerImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY);
            final int lockerImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.AT_MOST);
            lockerImageView.measure(lockerImageViewWidthMeasureSpec, lockerImageViewHeightMeasureSpec);
        }

        final int playImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY);
        final int playImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.AT_MOST);
        playImageView.measure(playImageViewWidthMeasureSpec, playImageViewHeightMeasureSpec);

        final int podcastImageViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 25), MeasureSpec.EXACTLY);
        final int podcastImageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST);
        podcastImageView.measure(podcastImageViewWidthMeasureSpec, podcastImageViewHeightMeasureSpec);

        // Duration and time are measured with no limit, so their width comes from the text alone.
        final int durationTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int durationTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        durationTextView.measure(durationTextViewWidthMeasureSpec, durationTextViewHeightMeasureSpec);

        final int timeTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int timeTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        timeTextView.measure(timeTextViewWidthMeasureSpec, timeTextViewHeightMeasureSpec);

        // The subtitle gets what is left beside the thumbnail and the play button, minus 40dp of
        // gaps, so it must be measured after both. For example, with a width of 1000, a thumbnail
        // of 300, a button of 90, and 40dp converting to 80 px, the limit is 530 px.
        final int subTitleTextViewRequestedWidth = width - thumbImageView.getMeasuredWidth() - playImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 40);
        final int subTitleTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(subTitleTextViewRequestedWidth, MeasureSpec.AT_MOST);
        final int subTitleTextViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        subTitleTextView.measure(subTitleTextViewWidthMeasureSpec, subTitleTextViewHeightMeasureSpec);

        // Of the 40dp, 10dp sits above the title and 15dp sits between the title and the
        // thumbnail, which leaves 15dp under the thumbnail. The subtitle, time and right-hand
        // column do not add to this height.
        int requestedHeight = titleTextView.getMeasuredHeight() + thumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        setMeasuredDimension(width, requestedHeight);
    }

    /**
     * Adds playback state, duration, subtitle and the click callback to the shared feed fields.
     * Both the play icon and the click branch read isPlaying.
     */
    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {
        public boolean isPlaying;
        public String duration;
        public String subTitle;
        public RssAudioItemViewCallback rssAudioItemViewCallback;
    }

    /**
     * The position passed in comes from the view's tag, read by the click listener below.
     */
    public interface RssAudioItemViewCallback {
        void onPlayButtonClicked(int position);
        void onPauseButtonClicked(int position);
    }

    /**
     * Ignores taps when no callback is alive. Otherwise it calls pause if the bound entry is
     * playing and play if it is not. The position comes from parsing the tag stored under
     * R.string.view_tag_key, so the binder must set that tag to an integer string. A missing tag
     * throws on toString(), and non-numeric text throws NumberFormatException.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reference is empty before any bind, or after a bind with a null callback.
            // Returning here also keeps rssAudioItemViewAdapter from being read while it is still
            // unset.
            if (rssAudioItemViewCallbackWeakReference.get() == null) {
                return;
            }
            if (rssAudioItemViewAdapter.isPlaying) {
                rssAudioItemViewCallbackWeakReference.get().onPauseButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
            } else {
                rssAudioItemViewCallbackWeakReference.get().onPlayButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
            }
        }
    };

}
