/*
 * Lays out the reader's top toolbar by hand: an exit block at the left edge, a previous-page icon
 * just after it, and toggle-options, chemin-de-fer, bookmarks and an optional search icon placed
 * from the right edge inwards. onMeasure sizes every icon to a square 80% of the bar height, and
 * onLayout centres them vertically with 10 dp gaps. The previous-page icon fades in and out
 * through setPreviousPageImageViewShown, using its enabled flag as the wanted state, and the
 * search icon takes part in measuring and layout only while VISIBLE.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class ReaderMenuTopBar extends ViewGroup {

    private LinearLayoutCompat exitReaderLinearLayout;
    TextView homeTextView;
    ImageView exitReaderImageView;
    ImageView previousPageImageView;
    ImageView searchImageView;
    ImageView bookmarksImageView;
    ImageView showCheminDeFerImageView;
    ImageView toggleOptionsImageView;

    public ReaderMenuTopBar(Context context) {
        super(context);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void hidePreviousPageImageView() {
        // Disabling right away stops clicks during the fade and marks the wanted state as hidden.
        previousPageImageView.setEnabled(false);
        previousPageImageView.animate()
                .setDuration(150)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If a show was requested during the fade it re-enabled the icon, so the
                        // icon stays visible instead of going GONE.
                        if (!previousPageImageView.isEnabled())
                            previousPageImageView.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    private void initViews() {
        exitReaderLinearLayout = (LinearLayoutCompat) findViewById(R.id.exit_reader_layout);
        homeTextView = (TextView) findViewById(R.id.home_text_view);
        exitReaderImageView = (ImageView) findViewById(R.id.exit_reader_image_view);
        previousPageImageView = (ImageView) findViewById(R.id.previous_page_image_view);
        searchImageView = (ImageView) findViewById(R.id.search_image_view);
        bookmarksImageView = (ImageView) findViewById(R.id.bookmarks_image_view);
        showCheminDeFerImageView = (ImageView) findViewById(R.id.show_chemin_de_fer_image_view);
        toggleOptionsImageView = (ImageView) findViewById(R.id.toggle_options_image_view);
    }

    private void showPreviousPageImageView() {
        // Starting from alpha 0 makes the fade-in begin from clear even if a fade-out was cut
        // short.
        previousPageImageView.setAlpha(0);
        previousPageImageView.setVisibility(VISIBLE);
        previousPageImageView.setEnabled(true);
        previousPageImageView.animate()
                .setDuration(150)
                .alpha(1)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The exit block is pinned to the top-left corner at its own measured size.
        exitReaderLinearLayout.layout(0, 0,
                exitReaderLinearLayout.getMeasuredWidth(), exitReaderLinearLayout.getMeasuredHeight());
        // Icons are centred vertically: with a bar 50 px high and 40 px icons, top is 5 and bottom
        // 45.
        int top = (b - t - showCheminDeFerImageView.getMeasuredHeight()) / 2;
        int bottom = top + showCheminDeFerImageView.getMeasuredHeight();
        // The previous-page icon starts 10 dp after the exit block and is as wide as the exit
        // icon, which is measured to the same square size.
        int left = exitReaderLinearLayout.getRight() + Utils.convertDpToPx(getContext(), 10);
        int right = left + exitReaderImageView.getMeasuredWidth();
        previousPageImageView.layout(left, top, right, bottom);
        // The remaining icons are placed from the right edge towards the left
        left = r - l - Utils.convertDpToPx(getContext(), 10);
        right = left - toggleOptionsImageView.getMeasuredWidth();
        toggleOptionsImageView.layout(right, top, left, bottom);
        left = right - Utils.convertDpToPx(getContext(), 10);
        right = left - showCheminDeFerImageView.getMeasuredWidth();
        showCheminDeFerImageView.layout(right, top, left, bottom);
        left = right - Utils.convertDpToPx(getContext(), 10);
        right = left - bookmarksImageView.getMeasuredWidth();
        bookmarksImageView.layout(right, top, left, bottom);

        // Search follows bookmarks with the same gap; in the example above it spans 120-160.
        if (searchImageView.getVisibility() == VISIBLE) {
            left = right - Utils.convertDpToPx(getContext(), 10);
            right = left - bookmarksImageView.getMeasuredWidth();
            searchImageView.layout(right, top, left, bottom);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Icon size is 80% of the bar height with integer division: a 50 px bar gives 40 px icons.
        int imageDimension = heightSize * 8 / 10;
        // The exit block may take whatever width its content needs but fills the full bar height.
        exitReaderLinearLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        exitReaderImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        previousPageImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        if (searchImageView.getVisibility() == VISIBLE) {
            searchImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        }
        bookmarksImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        showCheminDeFerImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        toggleOptionsImageView.measure(MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageDimension, MeasureSpec.UNSPECIFIED));
        // The bar always takes the full width and height offered by its specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize);
    }

    /**
     * Visibility and the enabled flag together decide when an animation is needed, so repeated
     * calls with the same value do not restart a fade; an icon still fading out (visible but
     * disabled) is faded back in.
     */
    public void setPreviousPageImageViewShown(boolean isShown) {
        if (isShown) {
            if (previousPageImageView.getVisibility() != VISIBLE || !previousPageImageView.isEnabled())
                showPreviousPageImageView();
        } else {
            if (previousPageImageView.getVisibility() == VISIBLE && previousPageImageView.isEnabled())
                hidePreviousPageImageView();
        }
    }

    public void setSearchButtonVisible(boolean isVisible) {
        // Switching to or from GONE requests a new layout pass, so onMeasure and onLayout pick up
        // the change.
        searchImageView.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
