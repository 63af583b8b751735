/*
 * Lays out a terms popup by hand. onFinishInflate finds the title, the scrolling terms and the two
 * buttons among the inflated children, and wires both buttons to one click listener that forwards
 * to a weakly held callback. onMeasure sizes the title and buttons first and gives the terms
 * whatever height is left. onLayout stacks the title, the terms and the button row from top to
 * bottom, with the same margin between them. onFinishInflate must have run before setContentText
 * or any measure pass, since both use the fields it fills.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Terms of a subscription shown before its purchase: a title, the terms text (scrolling when long)
 * and the accept and cancel buttons.
 */
public class SubConditionsView extends ViewGroup {

    /**
     * Receives the popup's two button presses and is set through setSubConditionsViewCallback.
     */
    public interface SubConditionsViewCallback {
        void onAcceptButtonPressed();

        void onCancelClickedAtIndex();
    }

    private TextView titleTextView;
    private View contentScrollView;
    private TextView contentTextView;
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Held weakly: the popup keeps the callback alive.
     */
    private WeakReference<SubConditionsViewCallback> subConditionsViewCallbackWeakReference = new WeakReference<>(null);

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback may never have been set or may have been collected, and a press then
            // does nothing.
            if (subConditionsViewCallbackWeakReference.get() == null) {
                return;
            }

            // One listener serves both buttons, so the view id picks the callback method, and any
            // other id is ignored.
            if (v.getId() == R.id.positive_button) {
                subConditionsViewCallbackWeakReference.get().onAcceptButtonPressed();
            } else if (v.getId() == R.id.negative_button) {
                subConditionsViewCallbackWeakReference.get().onCancelClickedAtIndex();
            }
        }
    };

    public SubConditionsView(Context context) {
        super(context);
    }

    public SubConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubConditionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null when the inflated layout lacks an id, and the
        // setOnClickListener calls below would then throw.
        titleTextView = findViewById(R.id.title_text_view);
        contentScrollView = findViewById(R.id.content_scroll_view);
        contentTextView = findViewById(R.id.content_text_view);
        positiveButton = findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onClickListener);
        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);
    }

    public void setSubConditionsViewCallback(SubConditionsViewCallback subConditionsViewCallback) {
        this.subConditionsViewCallbackWeakReference = new WeakReference<>(subConditionsViewCallback);
    }

    public void setContentText(String contentText) {
        contentTextView.setText(contentText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified height gives no limit, so the screen height caps the popup instead.
        int maximumHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().heightPixels
                : MeasureSpec.getSize(heightMeasureSpec);
        int margin = Utils.convertDpToPx(getContext(), 15);
        int contentWidth = width - 2 * margin;

        // AT_MOST lets a long title wrap within the content width, while the buttons below keep
        // their natural size.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The terms get the height left by the title, the buttons and the four margins, and
        // scroll when longer.
        int contentMaximumHeight = maximumHeight - titleTextView.getMeasuredHeight() - positiveButton.getMeasuredHeight() - 4 * margin;
        // Example in a 1080 by 1920 space with a margin of 45 px: the content width is 990, and
        // with a 100 px title and 120 px buttons the terms may take up to 1920 - 100 - 120 - 180 =
        // 1520 px. Math.max keeps the limit at zero rather than negative when the title and
        // buttons already fill the space.
        contentScrollView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, contentMaximumHeight), MeasureSpec.AT_MOST));

        // Only the positive button's height counts for the button row. The four margins sit above
        // the title, below it, below the terms and below the buttons. With 600 px of terms in the
        // example above, the height is 100 + 600 + 120 + 180 = 1000.
        int height = titleTextView.getMeasuredHeight() + contentScrollView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + 4 * margin;
        setMeasuredDimension(width, Math.min(height, maximumHeight));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int margin = Utils.convertDpToPx(getContext(), 15);

        // Centres the title horizontally, since it may be narrower than the content width.
        int left = (width - titleTextView.getMeasuredWidth()) / 2;
        int top = margin;
        titleTextView.layout(left, top, left + titleTextView.getMeasuredWidth(), top + titleTextView.getMeasuredHeight());

        top = titleTextView.getBottom() + margin;
        contentScrollView.layout(margin, top, margin + contentScrollView.getMeasuredWidth(), top + contentScrollView.getMeasuredHeight());

        // Accept on the right of the centre, cancel on the left, 10dp from it.
        int halfGap = Utils.convertDpToPx(getContext(), 10);
        top = contentScrollView.getBottom() + margin;
        // With a width of 1080 and a half gap of 30 px, accept starts at 570 and cancel ends at
        // 510.
        left = width / 2 + halfGap;
        positiveButton.layout(left, top, left + positiveButton.getMeasuredWidth(), top + positiveButton.getMeasuredHeight());
        int right = width / 2 - halfGap;
        negativeButton.layout(right - negativeButton.getMeasuredWidth(), top, right, top + negativeButton.getMeasuredHeight());
    }
}
