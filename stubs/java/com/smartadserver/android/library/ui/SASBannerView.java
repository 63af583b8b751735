/*
 * Stand-in for the Smart AdServer SDK (not available here): a plain banner. loadAd() shows the
 * loader view, then a solid "Publicité" panel once the ad is served, or reports the failure to the
 * listener when the SDK is not configured. Refreshing and clicks are not simulated.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;

public class SASBannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerAdLoaded(SASBannerView bannerView);

        void onBannerAdFailedToLoad(SASBannerView bannerView, Exception exception);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View loaderView;
    private BannerListener bannerListener;

    public SASBannerView(Context context) {
        super(context);
    }

    public void setLoaderView(View loaderView) {
        this.loaderView = loaderView;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * Refreshing is not simulated: the interval is not used.
     */
    public void setRefreshInterval(int refreshInterval) {
    }

    /**
     * The height a served banner wants, 50dp.
     */
    public int getOptimalHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
    }

    public void loadAd(final SASAdPlacement adPlacement) {
        removeAllViews();
        if (loaderView != null) {
            addView(loaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (adPlacement.isServable()) {
                    TextView adView = new TextView(getContext());
                    adView.setText("Publicit\u00e9");
                    adView.setTextColor(Color.WHITE);
                    adView.setGravity(Gravity.CENTER);
                    adView.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
                    addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    if (bannerListener != null) {
                        bannerListener.onBannerAdLoaded(SASBannerView.this);
                    }
                } else if (bannerListener != null) {
                    bannerListener.onBannerAdFailedToLoad(SASBannerView.this,
                            new IllegalStateException("No ad for site " + adPlacement.getSiteId() + ", format " + adPlacement.getFormatId()));
                }
            }
        });
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        bannerListener = null;
        removeAllViews();
    }
}
