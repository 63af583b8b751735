/*
 * Places an optional toolbar across the top and a content view filling the remaining height, and
 * routes the toolbar's navigation click to a back-press callback. onMeasure measures the toolbar
 * only when VISIBLE and gives the content exactly the leftover height; onLayout uses the same
 * visibility test to decide where the content starts. The callback is held weakly and reset in
 * onFinishInflate, so it must be set after inflation.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.BackPressedCallback;

import java.lang.ref.WeakReference;

public class FullscreenFragmentLayout extends ViewGroup {

    private View contentLayout;
    private Toolbar toolbar;

    /**
     * Weak so the layout does not keep its owner alive; if the referent is collected, navigation
     * clicks do nothing.
     */
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both an unset and a collected callback fall through silently.
            if (backPressedCallbackWeakReference.get() != null) {
                backPressedCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Context
     */
    public FullscreenFragmentLayout(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   the attribute set
     */
    public FullscreenFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context      Context
     * @param attrs        the attribute set
     * @param defStyleAttr the defined style
     */
    public FullscreenFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only the toolbar's navigation icon triggers the callback; other toolbar actions are not
        // routed here.
        toolbar.setNavigationOnClickListener(onClickListener);

        contentLayout = findViewById(R.id.content_layout);

        // An empty reference instead of null lets onClick call get() without a null check on the
        // field; a callback set earlier is discarded here.
        this.backPressedCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // layout toolbar
        if (toolbar.getVisibility() == View.VISIBLE) {

            // The toolbar is pinned to the top-left corner at its measured size, which spans the
            // full width.
            int l1 = 0;
            int t1 = 0;
            int r1 = l1 + toolbar.getMeasuredWidth();
            int b1 = t1 + toolbar.getMeasuredHeight();
            toolbar.layout(l1,t1,r1,b1);
        }

        // layout content view
        int l2 = 0;
        // The content starts at the toolbar's bottom edge, or at the top when the toolbar is hidden.
        int t2 = toolbar.getVisibility() == View.VISIBLE ? toolbar.getBottom() : 0;
        int r2 = l2 + contentLayout.getMeasuredWidth();
        int b2 = t2 + contentLayout.getMeasuredHeight();
        contentLayout.layout(l2,t2,r2,b2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // measure toolbar
        if (toolbar.getVisibility() == View.VISIBLE) {
            // INVISIBLE and GONE are treated alike: neither is measured, and both leave the
            // toolbar's height out of the content height below.
            toolbar.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // measure contentView
        int toolbarHeight = toolbar.getVisibility() == View.VISIBLE ? toolbar.getMeasuredHeight() : 0;
        // The content gets the exact remainder, e.g. a 1920 px height with a 168 px toolbar gives
        // 1752 px; with no visible toolbar it gets the full 1920.
        contentLayout.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight - toolbarHeight, MeasureSpec.EXACTLY));

        // The layout always reports the offered size, ignoring the spec modes.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * Method to set backPressedCallback
     *
     * @param backPressedCallback BackPressedCallback
     */
    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        // Replaces any earlier callback reference.
        this.backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    /**
     * Set the title to display in toolbar
     *
     * @param title text
     */
    public void setTitle(String title) {
        // Requires onFinishInflate to have run, since the toolbar field is set there.
        this.toolbar.setTitle(title);
    }
}
