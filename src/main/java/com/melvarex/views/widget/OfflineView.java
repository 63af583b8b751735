/*
 * Shows an offline notice made of an icon above a message, inflated from a layout and positioned
 * by hand. onMeasure fixes the icon width and measures the text at its natural size. onLayout
 * centres both children horizontally and places the icon and message as one group around a fixed
 * fraction of the view's height.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class OfflineView extends ViewGroup {

    private TextView offlineMessageTextView;
    private ImageView iconImageView;

    public OfflineView(Context context) {
        super(context);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.offline_view_layout, this, true);

        iconImageView = findViewById(R.id.icon_image_view);
        offlineMessageTextView = findViewById(R.id.offline_message);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredWidth = right - left;
        // The group height counts the message twice: once for the text and once for a gap of the
        // same height between icon and text.
        int height = iconImageView.getMeasuredHeight() + 2 * (offlineMessageTextView.getMeasuredHeight());

        int iconImageViewLeft = (measuredWidth - iconImageView.getMeasuredWidth()) / 2;
        // Centres the group on a point at a fixed fraction of the height, so it sits above the
        // middle. For example, at 1000 px tall with a 200 px icon and 50 px text, the group is 300
        // px and the icon top is 381 - 150 = 231.
        int iconImageViewTop = (int) (getMeasuredHeight() * 0.381966011231047) - height / 2;
        int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();
        int iconImageViewBottom = iconImageViewTop + iconImageView.getMeasuredHeight();

        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);

        int offlineMessageTextViewLeft = (measuredWidth - offlineMessageTextView.getMeasuredWidth()) / 2;
        // Leaves a gap equal to the text's own height. In the example above, the message starts at
        // 431 + 50 = 481.
        int offlineMessageTextViewTop = iconImageView.getBottom() + offlineMessageTextView.getMeasuredHeight();
        int offlineMessageTextViewRight = offlineMessageTextViewLeft + offlineMessageTextView.getMeasuredWidth();
        int offlineMessageTextViewBottom = offlineMessageTextViewTop + offlineMessageTextView.getMeasuredHeight();

        offlineMessageTextView.layout(offlineMessageTextViewLeft, offlineMessageTextViewTop, offlineMessageTextViewRight, offlineMessageTextViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int iconImageViewWidth = Utils.convertDpToPx(getContext(), 100);
        int iconImageViewHeight = 0;

        // The icon width is fixed at 100 dp and its height is unspecified, so the image view
        // chooses its own height.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(iconImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconImageViewHeight, MeasureSpec.UNSPECIFIED));

        offlineMessageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(measuredWidth,
                measuredHeight);
    }
}
