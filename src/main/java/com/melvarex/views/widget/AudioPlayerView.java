/*
 * Shows a media control bar built from an inflated layout and places every child by hand instead
 * of relying on the layout's own rules. Taps on the pace, rewind, play, forward and close
 * controls, and user drags of the seek bar, are forwarded to a single callback held only weakly,
 * so the view never keeps its owner alive. The owner pushes state back in through the setters
 * (time, duration, progress, pace label, play or pause icon, loading spinner). onMeasure sizes
 * each child first, and onLayout then positions the children from those measured sizes. The play
 * button is placed first because the other buttons are positioned relative to its edges.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class AudioPlayerView extends ViewGroup {

    /**
     * Duration in milliseconds for both the fade in and the fade out.
     */
    private static final int ANIMATION_DURATION = 300;

    private View backgroundView;

    private SeekBar seekBar;
    private TextView timeTextView;

    private TextView paceTextView;
    private ImageView rewindImageView;
    private ImageView playImageView;
    private ProgressBar progressBar;
    private ImageView forwardImageView;
    private ImageView closeImageView;

    private TextView durationTextView;

    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    /**
     * Starts as a reference to null so that every listener finds no callback and does nothing
     * until setAudioPlayerViewCallback is called.
     */
    private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // No callback is registered, or the one registered has been garbage collected, so the
            // change is dropped.
            if (audioPlayerViewCallbackWeakReference.get() == null) {
                return;
            }

            // Changes made through setProgress or resetPlayerView arrive here with fromUser false,
            // so they are not echoed back to the callback as seeks.
            if (fromUser) {
                audioPlayerViewCallbackWeakReference.get().onSeekBarTrackingChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports the position where the finger was lifted, so the owner can seek once rather
            // than on every intermediate step.
            if (audioPlayerViewCallbackWeakReference.get() != null) {
                audioPlayerViewCallbackWeakReference.get().onSeekBarStoppedTrackingAtProgress(seekBar.getProgress());
            }
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (audioPlayerViewCallbackWeakReference.get() == null) {
                return;
            }

            // One listener serves all five controls and tells them apart by view id; a view with
            // any other id is ignored.
            if (view.getId() == R.id.pace_text_view) {
                audioPlayerViewCallbackWeakReference.get().onPaceButtonClicked();
            } else if (view.getId() == R.id.rewind_image_view) {
                audioPlayerViewCallbackWeakReference.get().onRewindButtonClicked();
            } else if (view.getId() == R.id.play_image_view) {
                audioPlayerViewCallbackWeakReference.get().onPlayButtonClicked();
            } else if (view.getId() == R.id.forward_image_view) {
                audioPlayerViewCallbackWeakReference.get().onForwardButtonClicked();
            } else if (view.getId() == R.id.close_image_view) {
                audioPlayerViewCallbackWeakReference.get().onCloseButtonClicked();
            }
        }
    };

    public AudioPlayerView(Context context) {
        super(context);

        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Attaches the layout's children directly to this view, and the lookups below find them
        // among those children.
        LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, this, true);

        backgroundView = findViewById(R.id.background_view);

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        timeTextView = findViewById(R.id.time_text_view);

        paceTextView = findViewById(R.id.pace_text_view);
        paceTextView.setOnClickListener(onClickListener);

        rewindImageView = findViewById(R.id.rewind_image_view);
        rewindImageView.setOnClickListener(onClickListener);

        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);

        progressBar = findViewById(R.id.progress_bar);

        forwardImageView = findViewById(R.id.forward_image_view);
        forwardImageView.setOnClickListener(onClickListener);

        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onClickListener);

        durationTextView = findViewById(R.id.duration_text_view);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // Replaced by setAudioPlayerViewCallback; kept non-null so the listeners can call get()
        // without a null check on the reference itself.
        audioPlayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void showViewAnimated() {
        // The start action makes the view visible at zero alpha just as the animation begins, so
        // it fades in from transparent even if it was GONE or already opaque.
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0f);
                        setVisibility(View.VISIBLE);
                    }
                });
    }

    public void hideViewAnimated() {
        // Visibility switches to GONE only in the end action, after the fade has reached zero
        // alpha, so the view does not vanish abruptly.
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The parent's size is used as is, since onMeasure accepted it unchanged.
        int measuredWidth = right - left;
        int measuredHeight = bottom - top;

        int seekBarMarginTop = 0;

        // The background is pushed down by 5 dp on tablets and 3 dp on phones, so the seek bar at
        // the top edge sits across the background's upper border.
        int backgroundViewMarginTop;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            backgroundViewMarginTop = Utils.convertDpToPx(getContext(), 5);
        } else {
            backgroundViewMarginTop = Utils.convertDpToPx(getContext(), 3);
        }

        // Centres the seek bar, which onMeasure made nine tenths of the width. For example, at
        // 1080 px wide it is 972 px, so it spans 54 to 1026.
        int seekBarLeft = (measuredWidth - seekBar.getMeasuredWidth()) / 2;
        int seekBarTop = seekBarMarginTop;

        int seekBarRight = seekBarLeft + seekBar.getMeasuredWidth();
        int seekBarBottom = seekBarTop + seekBar.getMeasuredHeight();

        seekBar.layout(seekBarLeft, seekBarTop, seekBarRight, seekBarBottom);

        int backgroundViewLeft = 0;
        int backgroundViewTop = backgroundViewMarginTop;
        int backgroundViewRight = backgroundViewLeft + backgroundView.getMeasuredWidth();
        int backgroundViewBottom = backgroundViewTop + backgroundView.getMeasuredHeight();

        backgroundView.layout(backgroundViewLeft, backgroundViewTop, backgroundViewRight, backgroundViewBottom);

        int timeTextViewLeft = Utils.convertDpToPx(getContext(), 5);
        int timeTextViewTop = Utils.convertDpToPx(getContext(), 10);
        int timeTextViewRight = timeTextViewLeft + timeTextView.getMeasuredWidth();
        int timeTextViewBottom = timeTextViewTop + timeTextView.getMeasuredHeight();

        timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);

        // The buttons are centred in the area below this 5 dp offset rather than in the full
        // height. For example, at 200 px tall with a 10 px offset, centring uses 190 px, so a 90
        // px button gets top 10 + (190 - 90) / 2 = 60.
        int buttonsVerticalOffset = Utils.convertDpToPx(getContext(), 5);

        int verticallyCenteredHeight = measuredHeight - buttonsVerticalOffset;

        int playImageViewLeft = (measuredWidth - playImageView.getMeasuredWidth()) / 2;
        // The play button is laid out even while setProgressVisible has made it GONE, so its left
        // and right edges stay valid for placing rewind and forward below.
        int playImageViewTop = buttonsVerticalOffset + ((verticallyCenteredHeight - playImageView.getMeasuredHeight()) / 2);
        int playImageViewRight = playImageViewLeft + playImageView.getMeasuredWidth();
        int playImageViewBottom = playImageViewTop + playImageView.getMeasuredHeight();

        playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        // The spinner occupies the same centred slot as the play button, and only one of the two
        // is visible at a time.
        if (progressBar.getVisibility() == View.VISIBLE) {
            int progressBarLeft = (measuredWidth - progressBar.getMeasuredWidth()) / 2;
            int progressBarTop = buttonsVerticalOffset + ((verticallyCenteredHeight - progressBar.getMeasuredHeight()) / 2);
            int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
            int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();

            progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        int margin15 = Utils.convertDpToPx(getContext(), 15);

        // Reads the play button's position from the layout call just above, so this must come
        // after it. For example, with play at left 495 and a 30 px margin, rewind ends at 465 and
        // starts at 465 minus its width.
        int rewindImageViewRight = playImageView.getLeft() - margin15;
        int rewindImageViewLeft = rewindImageViewRight - rewindImageView.getMeasuredWidth();
        int rewindImageViewTop = buttonsVerticalOffset + ((verticallyCenteredHeight - rewindImageView.getMeasuredHeight()) / 2);
        int rewindImageViewBottom = rewindImageViewTop + rewindImageView.getMeasuredHeight();

        rewindImageView.layout(rewindImageViewLeft, rewindImageViewTop, rewindImageViewRight, rewindImageViewBottom);

        int margin20 = Utils.convertDpToPx(getContext(), 20);

        // Pace is chained to the left of rewind, so it depends on rewind having been laid out
        // first.
        int paceTextViewRight = rewindImageView.getLeft() - margin20;
        int paceTextViewLeft = paceTextViewRight - paceTextView.getMeasuredWidth();
        int paceTextViewTop = buttonsVerticalOffset + ((verticallyCenteredHeight - paceTextView.getMeasuredHeight()) / 2);
        int paceTextViewBottom = paceTextViewTop + paceTextView.getMeasuredHeight();

        paceTextView.layout(paceTextViewLeft, paceTextViewTop, paceTextViewRight, paceTextViewBottom);

        int forwardImageViewLeft = playImageView.getRight() + margin15;
        int forwardImageViewTop = buttonsVerticalOffset + ((verticallyCenteredHeight - forwardImageView.getMeasuredHeight()) / 2);
        int forwardImageViewRight = forwardImageViewLeft + forwardImageView.getMeasuredWidth();
        int forwardImageViewBottom = forwardImageViewTop + forwardImageView.getMeasuredHeight();

        forwardImageView.layout(forwardImageViewLeft, forwardImageViewTop, forwardImageViewRight, forwardImageViewBottom);

        // Close is chained to the right of forward with the wider 20 dp gap, mirroring pace on the
        // other side.
        int closeImageViewLeft = forwardImageView.getRight() + margin20;
        int closeImageViewTop = buttonsVerticalOffset + ((verticallyCenteredHeight - closeImageView.getMeasuredHeight()) / 2);
        int closeImageViewRight = closeImageViewLeft + closeImageView.getMeasuredWidth();
        int closeImageViewBottom = closeImageViewTop + closeImageView.getMeasuredHeight();

        closeImageView.layout(closeImageViewLeft, closeImageViewTop, closeImageViewRight, closeImageViewBottom);

        // Duration is right-aligned 5 dp from the edge and time is left-aligned 5 dp from the
        // other edge, both 10 dp from the top.
        int durationTextViewRight = measuredWidth - Utils.convertDpToPx(getContext(), 5);
        int durationTextViewLeft = durationTextViewRight - durationTextView.getMeasuredWidth();
        int durationTextViewTop = Utils.convertDpToPx(getContext(), 10);
        int durationTextViewBottom = durationTextViewTop + durationTextView.getMeasuredHeight();

        durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode of each spec is ignored, so the view always takes the full size the parent
        // offers.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The background is shortened by 3 dp, which matches the phone top offset in onLayout, so
        // on phones its bottom meets the view's bottom edge.
        int heightForBackgroundView = measuredHeight - Utils.convertDpToPx(getContext(), 3);

        backgroundView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightForBackgroundView, MeasureSpec.EXACTLY));

        int seekBarWidth = 9 * measuredWidth / 10;
        int seekBarHeight = 0;

        // The width is fixed and the height is left unspecified, so the seek bar reports the
        // height it needs.
        seekBar.measure(MeasureSpec.makeMeasureSpec(seekBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.UNSPECIFIED));

        // The play, rewind and forward buttons are fixed 45 dp squares. The spinner and the close
        // button are 35 dp squares.
        int square45 = Utils.convertDpToPx(getContext(), 45);

        // The text views are measured at their natural size with no width limit, so long text is
        // not wrapped.
        timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        paceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        rewindImageView.measure(MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY));

        playImageView.measure(MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY));

        progressBar.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));

        forwardImageView.measure(MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(square45, MeasureSpec.EXACTLY));

        closeImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));

        durationTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Restores the idle state: both labels show the empty time string, the seek bar is at the
     * start, the pace label is normal and the icon is play. The callback is not notified.
     */
    public void resetPlayerView() {
        setTime(getContext().getString(R.string.empty_time));
        setDuration(getContext().getString(R.string.empty_time));
        seekBar.setProgress(0);
        paceTextView.setText(R.string.audio_pace_normal);
        setPaused();
    }

    public void setAudioPlayerViewCallback(AudioPlayerViewCallback audioPlayerViewCallback) {
        // Replaces any earlier callback. Passing null makes all user actions be ignored.
        audioPlayerViewCallbackWeakReference = new WeakReference<>(audioPlayerViewCallback);
    }

    public void setDuration(String duration) {
        durationTextView.setText(duration);
    }

    public void setPaceFast() {
        paceTextView.setText(R.string.audio_pace_fast);
    }

    public void setPaceMedium() {
        paceTextView.setText(R.string.audio_pace_medium);
    }

    public void setPaceNormal() {
        paceTextView.setText(R.string.audio_pace_normal);
    }

    public void setPaused() {
        // The icon shows the action a tap will take: play while paused and pause while playing.
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
    }

    public void setPlaying() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setProgressVisible(boolean visible) {
        // Swaps the spinner and the play button in the same slot. Buttons chained to the play
        // button keep their places because it is still laid out while GONE.
        if (visible) {
            progressBar.setVisibility(VISIBLE);
            playImageView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            playImageView.setVisibility(VISIBLE);
        }
    }

    public void setTime(String time) {
        timeTextView.setText(time);
    }

    /**
     * Interface used to catch user actions on player view.
     */
    public interface AudioPlayerViewCallback {

        void onCloseButtonClicked();

        void onForwardButtonClicked();

        void onPaceButtonClicked();

        void onPlayButtonClicked();

        void onRewindButtonClicked();

        /**
         * Called once, when the user lifts a finger from the seek bar, with the final progress.
         */
        void onSeekBarStoppedTrackingAtProgress(int progress);

        /**
         * Called for every progress step during a user drag. It is not called for changes made
         * through setProgress.
         */
        void onSeekBarTrackingChanged(int progress);
    }
}
