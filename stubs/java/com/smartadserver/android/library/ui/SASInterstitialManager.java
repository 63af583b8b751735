/*
 * Stand-in for the Smart AdServer SDK (not available here): a plain full-screen interstitial.
 * loadAd() reports loaded (or failed, when the SDK is not configured) to the listener on the main
 * thread; show() puts up a full-screen dialog with a plain "Publicité" panel that closes on a tap.
 */
package com.smartadserver.android.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdStatus;

public class SASInterstitialManager {

    public interface InterstitialListener {
        void onInterstitialAdLoaded(SASInterstitialManager interstitialManager);

        void onInterstitialAdFailedToLoad(SASInterstitialManager interstitialManager, Exception exception);

        void onInterstitialAdShown(SASInterstitialManager interstitialManager);

        void onInterstitialAdDismissed(SASInterstitialManager interstitialManager);
    }

    private final Context context;
    private final SASAdPlacement adPlacement;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener interstitialListener;
    private SASAdStatus adStatus = SASAdStatus.NOT_AVAILABLE;
    private Dialog dialog;

    public SASInterstitialManager(Context context, SASAdPlacement adPlacement) {
        this.context = context;
        this.adPlacement = adPlacement;
    }

    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public SASAdStatus getAdStatus() {
        return adStatus;
    }

    /**
     * No ad is fetched in this stub: the status goes to LOADING, then a main-thread post sets
     * READY or NOT_AVAILABLE from the placement's isServable check alone and tells the listener.
     * The real SDK instead requests an ad from its ad server.
     */
    public void loadAd() {
        adStatus = SASAdStatus.LOADING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adPlacement.isServable()) {
                    adStatus = SASAdStatus.READY;
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialAdLoaded(SASInterstitialManager.this);
                    }
                } else {
                    adStatus = SASAdStatus.NOT_AVAILABLE;
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialAdFailedToLoad(SASInterstitialManager.this,
                                new IllegalStateException("No ad for site " + adPlacement.getSiteId() + ", format " + adPlacement.getFormatId()));
                    }
                }
            }
        });
    }

    public void show() {
        if (adStatus != SASAdStatus.READY) {
            return;
        }
        TextView adView = new TextView(context);
        adView.setText("Publicit\u00e9");
        adView.setTextColor(Color.WHITE);
        adView.setTextSize(28);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialogInterface) {
                adStatus = SASAdStatus.EXPIRED;
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdDismissed(SASInterstitialManager.this);
                }
            }
        });
        dialog.show();
        adStatus = SASAdStatus.SHOWING;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdShown(this);
        }
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void onDestroy() {
        interstitialListener = null;
        dismiss();
        dialog = null;
        adStatus = SASAdStatus.NOT_AVAILABLE;
    }
}
