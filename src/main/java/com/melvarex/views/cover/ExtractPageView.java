/*
 * Shows a page image that fills the view, with a caption strip across the bottom: a background
 * band as tall as the text, plus the text centred over the image. The three children are looked up
 * by id in onFinishInflate, so the view must be inflated from XML that contains them before any
 * measure, layout, loadCover or setExtractLabel call. loadCover fetches the image with Glide, and
 * setExtractLabel sets the caption.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;

public class ExtractPageView extends ViewGroup {
    private View textBackground;
    private TextView textView;
    private ImageView imageView;

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context) {
        super(context);
    }

    public void loadCover(String url) {
        // Uses the application context, so the request follows the application's lifecycle. It
        // shows a placeholder, fades in, and loads a half-resolution thumbnail first.
        Glide.with(getContext().getApplicationContext()).load(url).listener(new ImageRequestListener(getContext())).transition(GenericTransitionOptions.with(android.R.anim.fade_in)).apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)).thumbnail(0.5f).into(imageView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = findViewById(R.id.image_view);
        textBackground = findViewById(R.id.text_background);
        textView = findViewById(R.id.text_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // The image is measured at exactly this view's size, so these centring offsets come out as
        // zero.
        int imageViewLeft = 0 + (r - l - imageView.getMeasuredWidth()) / 2;
        int imageViewTop = 0 + (height - imageView.getMeasuredHeight()) / 2;
        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();
        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        int textBackgroundLeft = 0;
        // Pinned to the bottom edge, with the height the text gave it in onMeasure.
        int textBackgroundTop = height - textBackground.getMeasuredHeight();
        int textBackgroundRight = textBackgroundLeft + textBackground.getMeasuredWidth();
        int textBackgroundBottom = height;
        textBackground.layout(textBackgroundLeft, textBackgroundTop, textBackgroundRight, textBackgroundBottom);

        // Centred over the image horizontally; e.g. an image 300 wide and text 120 wide gives left
        // 90.
        int textViewLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - textView.getMeasuredWidth()) / 2;
        int textViewTop = height - textView.getMeasuredHeight();
        int textViewRight = textViewLeft + textView.getMeasuredWidth();
        int textViewBottom = textViewTop + textView.getMeasuredHeight();
        textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The text is measured at its natural size first, because its height sets the background
        // band's height on the next line.
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textBackground.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    public void setExtractLabel(String text) {
        textView.setText(text);
    }
}
