/*
 * Displays a banner made of a background image with a front image centred over it, sized from the
 * available width alone. onMeasure takes the width and divides it by GOLDEN_RATIO cubed to get the
 * height, then divides the height again on tablets and again in landscape. Both images are
 * measured to the full banner size, and onLayout places them. After the first layout pass a
 * one-shot listener loads both images with Glide at their measured sizes, using the URLs in the
 * adapter, so fillViewWithData must run before that pass. A click on the banner goes to a weakly
 * held callback along with the view's tag string.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;

import java.lang.ref.WeakReference;

public class BannerView extends ViewGroup {

    /**
     * Stays null until fillViewWithData runs, and the global layout listener reads it on the first
     * layout pass.
     */
    private BannerViewAdapter bannerViewAdapter;
    private ImageView backgroundImageView;
    private ImageView frontImageView;

    /**
     * The callback is weakly held, so the banner does not keep it alive.
     */
    private WeakReference<BannerView.BannerViewCallback> bannerViewCallbackWeakReference;

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Attaching to this view makes the inflated children direct children of the banner, so the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, this, true);
        // The listener is registered here but fires only after a layout pass, when the image views
        // have measured sizes to pass to Glide.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        backgroundImageView = findViewById(R.id.background_image_view);
        frontImageView = findViewById(R.id.front_image_view);

        // The listener is set on the banner itself, so a tap anywhere on it counts, not only a tap
        // on one of the images.
        setOnClickListener(onClickListener);

        // The reference starts out holding null rather than being null, so onClick can call get()
        // without a null check and ignores clicks until a callback is set.
        bannerViewCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The background's measured size equals the banner's size from onMeasure, so it covers the
        // view from the origin.
        int bgWidth = backgroundImageView.getMeasuredWidth();
        int bgHeight = backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(0, 0, bgWidth, bgHeight);

        int parentWidth = right - left;
        int parentHeight = bottom - top;
        int logoWidth = frontImageView.getMeasuredWidth();
        int logoHeight = frontImageView.getMeasuredHeight();
        // For example, a 1080 px wide banner with a 1080 px wide front image gives a left of (1080
        // - 1080) / 2 = 0.
        int logoLeft = (parentWidth - logoWidth) / 2;
        int logoTop = (parentHeight - logoHeight) / 2;
        int logoRight = logoLeft + logoWidth;
        int logoBottom = logoTop + logoHeight;
        frontImageView.layout(logoLeft, logoTop, logoRight, logoBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size of the width spec is used; the height spec is ignored, and the cast
        // truncates the result.
        int parentHeight = (int) (parentWidth / Math.pow(GenericConst.GOLDEN_RATIO, 3.0));
        // A compound division of an int by a double narrows the result back to int, so each step
        // truncates, and a tablet in landscape is divided twice.
        if(getResources().getBoolean(R.bool.deviceIsATablet))
            parentHeight /= GenericConst.GOLDEN_RATIO;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            parentHeight /= GenericConst.GOLDEN_RATIO;

        frontImageView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        );
        backgroundImageView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(parentWidth, parentHeight);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            BannerView mainView = BannerView.this;

            // The listener removes itself first, so the images load once and not on every later
            // layout pass.
            mainView.getViewTreeObserver().removeOnGlobalLayoutListener(BannerView.this.onGlobalLayoutListener);

            loadImageAtUrl(frontImageView, bannerViewAdapter.frontUrl);
            loadImageAtUrl(backgroundImageView, bannerViewAdapter.backgroundURL);
        }

        private void loadImageAtUrl(ImageView imageView, String imageUrl) {
            // Glide is given the application context, and override asks it for an image at the
            // view's measured size, which is known only after layout.
            Glide.with(getContext().getApplicationContext())
                    .load(imageUrl)
                    .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                    .apply(new RequestOptions()
                            .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight())
                    )
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .into(imageView);
        }
    };

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Returns when no callback was set or the callback has been collected.
            if(bannerViewCallbackWeakReference.get() == null)
                return;

            // Falls back to an empty string when the view has no tag under view_tag_key.
            String customTagString = "";
            if(getTag(R.string.view_tag_key) != null)
                customTagString = getTag(R.string.view_tag_key).toString();

            bannerViewCallbackWeakReference.get().onBannerClicked(customTagString);
        }
    };

    /**
     * Only stores the adapter; the images load from it once, on the first layout pass, so calling
     * this later does not change what is shown.
     */
    public void fillViewWithData(BannerViewAdapter bannerViewAdapter) {
        this.bannerViewAdapter = bannerViewAdapter;
    }

    /**
     * The caller must keep its own strong reference, or clicks stop reaching the callback once it
     * is collected.
     */
    public void setBannerViewCallback(BannerViewCallback bannerViewCallback) {
        this.bannerViewCallbackWeakReference = new WeakReference<>(bannerViewCallback);
    }

    public interface BannerViewCallback {

        void onBannerClicked(String customTag);
    }

    public static class BannerViewAdapter {

        public String backgroundURL;
        public String frontUrl;
    }
}
