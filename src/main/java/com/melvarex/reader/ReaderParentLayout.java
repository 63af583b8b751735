/*
 * Lays out the reader screen: the reader content and the search bar each span the full width from
 * the top, a thumbnail view sits at the bottom left, a reflow button at the bottom right, a menu
 * button is centred at the bottom, and a previous-page button sits just right of the menu button.
 * onFinishInflate looks up every child and attaches one shared click listener, so it must run
 * before any measure, layout or setter call. Clicks on the three buttons go to a callback that is
 * held weakly. Showing and hiding the reflow button are animated and coordinate through the
 * isReflowButtonHiding flag.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ReaderParentLayout extends ViewGroup {

    /**
     * Duration in milliseconds of the reflow button's slide-and-fade, used for both showing and
     * hiding.
     */
    static final int ANIMATION_DURATION = 150;

    private View readerFragmentView;
    private ImageView openReflowImageView;
    private TwinView twinView;
    private ReaderSearchView readerSearchView;
    private ImageView previousImageView;
    private ImageView openMenuImageView;
    private boolean isTwinViewEnabled;
    /**
     * True only while the hide animation runs; the button is still VISIBLE then, so
     * showReflowButton needs this flag to tell a leaving button from one that is fully shown.
     */
    private boolean isReflowButtonHiding;
    /**
     * Held weakly, so the caller must keep the callback referenced elsewhere; it starts as an
     * empty reference, and while it is empty or collected, button clicks are ignored.
     */
    private WeakReference<ReaderParentLayoutCallback> readerParentLayoutCallbackWeakReference;
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (readerParentLayoutCallbackWeakReference.get() == null) {
                return;
            }

            // One listener serves all three buttons and routes them by view id; a click from any
            // other view does nothing.
            if (view.getId() == R.id.open_reflow_image_view ) {
                readerParentLayoutCallbackWeakReference.get().onOpenReflowButtonClicked();
            } else if (view.getId() == R.id.previous_image_view) {
                readerParentLayoutCallbackWeakReference.get().onPreviousPageButtonClicked();
            } else if (view.getId() == R.id.open_menu_image_view) {
                readerParentLayoutCallbackWeakReference.get().onOpenMenuButtonClicked();
            }
        }
    };

    public ReaderParentLayout(Context context) {
        super(context);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void drawVisibleRectangleOnJoystickView(RectF rect) {
        twinView.drawVisibleRectangleOnJoystick(rect);
    }

    public ReaderSearchView getReaderSearchView() {
        return readerSearchView;
    }

    public void hideReflowButton() {
        // Only a visible button is animated: it slides 200 px to the right while fading out, and
        // it becomes GONE only in the end action, so for those 150 ms it is still VISIBLE.
        if (openReflowImageView.getVisibility() == View.VISIBLE) {
            isReflowButtonHiding = true;
            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(200)
                    .alpha(0)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            isReflowButtonHiding = false;
                            openReflowImageView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    @Override
    protected void onFinishInflate() {
        // Each child is looked up once here, and every id must be present in the inflated layout,
        // because the other methods use these fields without null checks.
        super.onFinishInflate();

        readerFragmentView = findViewById(R.id.reader_fragment_layout);

        openReflowImageView = findViewById(R.id.open_reflow_image_view);
        openReflowImageView.setOnClickListener(onButtonClickListener);

        previousImageView = findViewById(R.id.previous_image_view);
        previousImageView.setOnClickListener(onButtonClickListener);

        openMenuImageView = findViewById(R.id.open_menu_image_view);
        openMenuImageView.setOnClickListener(onButtonClickListener);

        twinView = findViewById(R.id.page_twin_view);
        // The thumbnail view starts hidden, and this class only ever sets it to GONE; making it
        // visible is left to other code.
        twinView.setVisibility(View.GONE);

        readerSearchView = findViewById(R.id.reader_search_view);

        readerParentLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed from the measured sizes set in onMeasure, so a measure pass must
        // come first.
        int measuredWidth = right - left;

        readerFragmentView.layout(0, 0, right, readerFragmentView.getMeasuredHeight() + top);
        readerSearchView.layout(left, top, right, readerSearchView.getMeasuredHeight() + top);

        // The thumbnail view is inset 10 dp from the left and bottom edges.
        int twinViewLeft = Utils.convertDpToPx(getContext(), 10);
        int twinViewRight = twinViewLeft + twinView.getMeasuredWidth();
        int twinViewBottom = bottom - Utils.convertDpToPx(getContext(), 10);
        int twinViewTop = twinViewBottom - twinView.getMeasuredHeight();
        twinView.layout(twinViewLeft, twinViewTop, twinViewRight, twinViewBottom);

        // The reflow button is inset 15 dp from the right and bottom edges.
        int reflowRight = right -  Utils.convertDpToPx(getContext(), 15);
        int reflowLeft = reflowRight - openReflowImageView.getMeasuredWidth();
        int reflowBottom = bottom - Utils.convertDpToPx(getContext(), 15);
        int reflowTop = reflowBottom - openReflowImageView.getMeasuredHeight();
        openReflowImageView.layout(reflowLeft, reflowTop, reflowRight, reflowBottom);

        // Centred horizontally: with a width of 1080 px and a 45 dp button at density 3 (135 px),
        // menuLeft is (1080 - 135) / 2 = 472.
        int menuLeft = (measuredWidth - openMenuImageView.getMeasuredWidth()) / 2;
        int menuRight = menuLeft + openMenuImageView.getMeasuredWidth();
        int menuBottom = bottom - Utils.convertDpToPx(getContext(), 15);
        int menuTop = menuBottom - openMenuImageView.getMeasuredHeight();
        openMenuImageView.layout(menuLeft, menuTop, menuRight, menuBottom);

        // Uses the menu button's fresh bounds, so this must follow the menu layout; the button is
        // 20 dp to its right and vertically centred, e.g. (135 - 105) / 2 = 15 px below the menu's
        // top.
        int previousLeft = openMenuImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        int previousTop = openMenuImageView.getTop() +
                (openMenuImageView.getMeasuredHeight() - previousImageView.getMeasuredHeight()) / 2;
        int previousRight = previousLeft + previousImageView.getMeasuredWidth();
        int previousBottom = previousTop + previousImageView.getMeasuredHeight();
        previousImageView.layout(previousLeft, previousTop, previousRight, previousBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured EXACTLY, so no child can choose its own size.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Height is fixed at 150 dp and the width is that height divided by 1.3556701, truncated;
        // at density 2 that gives 300 px tall and (int) 221.29 = 221 px wide.
        int twinViewMaxWidth = (int) (Utils.convertDpToPx(getContext(), 150) / 1.3556701);
        twinView.measure(
                MeasureSpec.makeMeasureSpec(twinViewMaxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 150), MeasureSpec.EXACTLY));

        readerFragmentView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        openReflowImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY));

        previousImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));

        openMenuImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY));

        readerSearchView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) this.getResources().getDimension(R.dimen.toolbar_height), MeasureSpec.EXACTLY));

        // The layout takes the full size of both specs whatever their mode, so it always fills
        // what the parent offers.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void openReaderSearchViewAnimated(boolean shouldRequestFocus) {
        readerSearchView.showViewAnimated();
        // Focus is requested only after the show call, so the search text gets focus once the bar
        // is on its way in.
        if (shouldRequestFocus) {
            readerSearchView.requestFocusForSearchText();
        }
    }

    public void setPreviousPageImageViewShown(boolean isShown) {
        previousImageView.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback) {
        this.readerParentLayoutCallbackWeakReference = new WeakReference<>(readerParentLayoutCallback);
    }

    public void setReflowButtonShownAnimated(boolean isShown) {
        if (isShown) {
            showReflowButton();
        } else {
            hideReflowButton();
        }
    }

    public void setTwinViewBitmap(Bitmap bitmap) {
        twinView.setThumbBitmap(bitmap);
    }

    /**
     * Disabling hides the view at once, but enabling only records the flag and leaves the
     * visibility unchanged.
     */
    public void setTwinViewEnabled(boolean twinViewEnabled) {
        isTwinViewEnabled = twinViewEnabled;

        if (!isTwinViewEnabled) {
            twinView.setVisibility(View.GONE);
        }
    }

    public void setTwinViewShown(boolean isShown) {
        twinView.setTwinIsShown(isShown);
    }

    public void showReflowButton() {
        // Runs when the button is hidden or still in the middle of a hide; a fully shown button is
        // left alone, so repeated calls do not restart the animation.
        if (openReflowImageView.getVisibility() != View.VISIBLE || isReflowButtonHiding) {
            isReflowButtonHiding = false;
            // Cancelling stops an unfinished hide; the button is then reset to the hidden start
            // position (200 px right, transparent), so it always slides in from the same place.
            openReflowImageView.animate().cancel();
            openReflowImageView.setVisibility(View.VISIBLE);
            openReflowImageView.setTranslationX(200);
            openReflowImageView.setAlpha(0);

            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(0)
                    .alpha(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Receives the button clicks routed by onButtonClickListener, one method per button.
     */
    public interface ReaderParentLayoutCallback {
        void onOpenReflowButtonClicked();
        void onPreviousPageButtonClicked();
        void onOpenMenuButtonClicked();
    }
}
