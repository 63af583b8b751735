/*
 * Shows a banner with a title, an action button, an optional icon, a coloured backdrop and a
 * background image, filled from a BannerWidgetAdapter by fillViewWithData. Taps on the button
 * reach a weakly held callback as the tag string stored on this view under view_tag_key. onMeasure
 * derives the height from the width alone, dividing by GOLDEN_RATIO cubed and once more on tablets
 * and once more in landscape. onLayout then centres the title with the icon beside it and places
 * the button below. fillViewWithData sets the icon's visibility, and both onMeasure and onLayout
 * read it, so a change in visibility changes the geometry.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class BannerWidget extends ViewGroup {

        /**
         * Every field is an optional string. Colours go through Color.parseColor, and a field that
         * Utils.isEmptyString reports empty leaves its view unchanged.
         */
        public static class BannerWidgetAdapter {
                public String text;
                public String buttonTitle;
                public String textColor;

                public String backgroundColor;
                public String backgroundURL;
                public String iconURL;
        }

        /**
         * The argument is the banner's tag as a string, or "" when no tag is set.
         */
        public interface  BannerWidgetCallback {

        void onButtonClicked(String asAction);
    }

        // from xml
        private ImageView backgroundImageView;
        private View coloredView;
        private ImageView iconImageView;
        private TextView titleTextView;
        private TextView actionButtonTextView;

        /**
         * Held weakly, so the widget does not keep the callback's owner alive. The caller must
         * keep its own strong reference or clicks stop arriving.
         */
        private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference;

        public BannerWidget(Context context) {
                super(context);
                initView();
        }

        public BannerWidget(Context context, AttributeSet attrs) {
                super(context, attrs);
                initView();

                // Attribute values are read by index, 1 for the title and 2 for the button, so
                // these must match the declaration order in R.styleable.BannerWidget. Only this
                // constructor reads them. The finally block recycles the TypedArray even if
                // setText throws.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerWidget, 0, 0);
                try {
                        // Take the value of the attribute
                        titleTextView.setText(a.getString(1));
                        actionButtonTextView.setText(a.getString(2));

                } finally {
                        a.recycle();
                }
        }

        public BannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {

                super(context, attrs, defStyleAttr);
                initView();

        }

        /**
         * Field initialisers run after super() and before the constructor body, so this listener
         * already exists when initView attaches it.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // With no callback set, or with a callback that has been collected, a tap
                        // does nothing.
                        if (bannerWidgetCallbackWeakReference.get() == null) { return; }

                        // The tag is read from the banner itself, not from the clicked button.
                        String action = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
                        bannerWidgetCallbackWeakReference.get().onButtonClicked(action);
                }
        };

        private void initView() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                inflater.inflate(R.layout.banner_widget_layout, this, true);

                titleTextView = findViewById(R.id.title_text_view);
                actionButtonTextView = findViewById(R.id.action_button);
                iconImageView = findViewById(R.id.icon_image_view);

                actionButtonTextView.setOnClickListener(onClickListener);

                backgroundImageView = findViewById(R.id.background_image_view);
                coloredView = findViewById(R.id.colored_view);

                // Starting with a reference to null keeps the field itself non-null, so onClick
                // can call get() on it safely before a callback is set.
                bannerWidgetCallbackWeakReference = new WeakReference<>(null);
        }

        /**
         * Each value is applied only when it is non-empty. A second call with an empty field keeps
         * the earlier text, colour or image instead of clearing it.
         */
        public void fillViewWithData(BannerWidgetAdapter adapter) {

                // Text data
                if (!Utils.isEmptyString(adapter.text)) { titleTextView.setText(adapter.text); }
                // A text colour that does not parse keeps the default one, as the background does
                // below.
                if (!Utils.isEmptyString(adapter.textColor)) {
                        try {
                                titleTextView.setTextColor(Color.parseColor(adapter.textColor));
                        } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                        }
                }
                if (!Utils.isEmptyString(adapter.buttonTitle)) { actionButtonTextView.setText(adapter.buttonTitle); }

                // Icon
                if (!Utils.isEmptyString(adapter.iconURL)) {
                        // The icon is made visible before loading so the next measure pass leaves
                        // room for it. A failed load sets it to GONE, which removes that room
                        // again.
                        iconImageView.setVisibility(VISIBLE);
                        Glide.with(getContext().getApplicationContext())
                                .load(adapter.iconURL)
                                .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                                // The shared ImageRequestListener handles the
                                                // failure first, then the icon is hidden. Returning
                                                // false keeps Glide's default failure path.
                                                new ImageRequestListener(getContext()).onLoadFailed(e, model, target, isFirstResource);
                                                BannerWidget.this.iconImageView.setVisibility(GONE);
                                                return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model,
                                                        Target<Drawable> target, DataSource dataSource,
                                                        boolean isFirstResource) {
                                                return false;
                                        }
                                })
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                                .thumbnail(0.6f)
                                .into(iconImageView);
                }

                // Background
                if (!Utils.isEmptyString(adapter.backgroundColor)) {
                        // colorPrimary is the fallback. The finally block applies whichever colour
                        // survived, so a bad string still paints the default.
                        int backgroundColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);

                        try {
                                backgroundColor = Color.parseColor(adapter.backgroundColor);
                        } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                        } finally {
                                coloredView.setBackgroundColor(backgroundColor);
                        }
                }
                if (!Utils.isEmptyString(adapter.backgroundURL)) {
                        // thumbnail(0.6f) first shows a copy at 60% of the target size while the
                        // full image loads.
                        Glide.with(getContext().getApplicationContext())
                                .load(adapter.backgroundURL)
                                .listener(new ImageRequestListener(getContext()))
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                                .thumbnail(0.6f)
                                .into(backgroundImageView);
                }
        }

        @Override
        protected void onFinishInflate() {
                super.onFinishInflate();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

                int w = r - l;
                int h = b - t;

                // Image in background that overlap the layout
                final double heightRatio = 0.381966011231047;
                // The offset shifts the image up by a share of its own height, and the next line
                // shifts it up by half the banner height as well. For example, an image height of
                // 400 and h = 200 give an offset of -(int)152.78 = -152, so the image spans -252
                // to 148 and only its lower part shows.
                final int backgroundImageOffset = -(int)(backgroundImageView.getMeasuredHeight() * heightRatio);

                int left = 0;
                int top = backgroundImageOffset - h/2;
                int right =left + backgroundImageView.getMeasuredWidth();
                int bottom = top + backgroundImageView.getMeasuredHeight();

                backgroundImageView.layout(left, top, right, bottom);

                // Colored view that overlap the layout
                right =left + coloredView.getMeasuredWidth();
                top = 0;
                bottom = top + coloredView.getMeasuredHeight();
                coloredView.layout(left, top, right, bottom);

                // Title text view
                int measuredWidth = titleTextView.getMeasuredWidth();
                // The title's width plus two icon widths is centred, and the icon takes the
                // right-hand slot. For example, with w = 1000, a title of 300 and an icon of 50,
                // the width is 400, the icon spans 650 to 700, and the title spans 300 to 600,
                // leaving a gap one icon wide.
                if (iconImageView.getVisibility() == VISIBLE) {
                        measuredWidth = titleTextView.getMeasuredWidth() + (iconImageView.getMeasuredWidth() * 2);
                        int iconRightMargin = (w - measuredWidth) / 2;
                        right = w - iconRightMargin;
                        left = right - iconImageView.getMeasuredWidth();
                        top = (h - iconImageView.getMeasuredHeight()) / 2;
                        bottom = top + iconImageView.getMeasuredHeight();
                        iconImageView.layout(left, top, right, bottom);
                }

                left = (w - measuredWidth) / 2;
                // This centres a block of 1.5 title heights plus the button height. For example, h
                // = 200, a title of 40 and a button of 60 give top = (200 - 60 - 60) / 2 = 40.
                top = (h - (titleTextView.getMeasuredHeight() * 3 / 2) - actionButtonTextView.getMeasuredHeight()) / 2;
                right = left + titleTextView.getMeasuredWidth();
                bottom = top + titleTextView.getMeasuredHeight();
                titleTextView.layout(left, top, right, bottom);

                // Action button
                left = titleTextView.getLeft() + (titleTextView.getMeasuredWidth() - actionButtonTextView.getMeasuredWidth()) / 2;
                top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 7);
                right = left + actionButtonTextView.getMeasuredWidth();
                bottom = top + actionButtonTextView.getMeasuredHeight();
                actionButtonTextView.layout(left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int width = MeasureSpec.getSize(widthMeasureSpec);
                // The height depends only on the width, and heightMeasureSpec is never read. The
                // /= steps below narrow back to int, so each division truncates.
                int height = (int)(width / Math.pow(GenericConst.GOLDEN_RATIO, 3.0));

                if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                        height /= GenericConst.GOLDEN_RATIO;
                }

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        height /= GenericConst.GOLDEN_RATIO;
                }

                // Background image
                backgroundImageView.measure(
                                                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
                                                );

                // Colored view that overlap the layout
                coloredView.measure(
                                                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                                                );

                // Icon
                if (iconImageView.getVisibility() == VISIBLE) {
                        // The icon is measured only while visible, capped at the full width and at
                        // the banner height divided by GOLDEN_RATIO.
                        iconImageView.measure(
                                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec((int)(height / GenericConst.GOLDEN_RATIO), MeasureSpec.AT_MOST)
                        );
                }

                // Title Text View
                titleTextView.measure(
                                MeasureSpec.makeMeasureSpec(width - (iconImageView.getMeasuredWidth() * 2), MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                                     );

                // Action button
                actionButtonTextView.measure(
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );

                setMeasuredDimension(
                                        MeasureSpec.getSize(widthMeasureSpec),
                                        height
                                    );
        }

        /**
         * This replaces any earlier callback. Only the new one receives clicks afterwards.
         */
        public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
                bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
        }
}
