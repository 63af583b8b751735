/*
 * Builds, in code, a full-size image with a close button over its top end corner, then loads the
 * ad's image file once an ad object is set. Clicks go to the listener: the image reports the
 * current entry's web link, and the close button reports the close after setting the flag that
 * isCloseButtonPushed returns.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the image of an FCAd campaign, the one matching the screen orientation for an
 * interstitial. A click on the image opens the campaign's web link; the close button, hidden
 * until displayCloseButton is called, closes the ad.
 */
public class FCAdView extends FrameLayout {

    private ImageView adImageView;
    private TextView closeButton;
    private boolean closeButtonPushed;
    private FCAdViewListener fcAdViewListener;

    public FCAdView(Context context) {
        super(context);
        init();
    }

    public FCAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FCAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        adImageView = new ImageView(getContext());
        adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added first, so the close button added next is drawn above it.
        addView(adImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new TextView(getContext());
        closeButton.setText(R.string.close);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.DKGRAY);
        // 12 dp in pixels: at density 2.0 this gives 24 px left and right and 12 px top and
        // bottom.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        closeButton.setPadding(padding, padding / 2, padding, padding / 2);
        closeButton.setVisibility(View.GONE);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the callback so that the listener already reads it as true.
                closeButtonPushed = true;
                if (fcAdViewListener != null) {
                    fcAdViewListener.onFCAdClosed();
                }
            }
        });
    }

    public void displayCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public boolean isCloseButtonPushed() {
        return closeButtonPushed;
    }

    public void setFCAdViewListener(FCAdViewListener fcAdViewListener) {
        this.fcAdViewListener = fcAdViewListener;
    }

    public void setFCAdObject(FCAdObject fcAdObject) {
        final FCAdData data = fcAdObject.getData();

        File imageFile;
        // A banner uses only its banner file; an interstitial takes the file for the current
        // orientation and falls back to the other one when that is null.
        if (fcAdObject.getType() == FCAdObject.FCAdType.BANNER) {
            imageFile = data.getFileBanner();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageFile = data.getFileLandscape() != null ? data.getFileLandscape() : data.getFilePortrait();
        } else {
            imageFile = data.getFilePortrait() != null ? data.getFilePortrait() : data.getFileLandscape();
        }

        // With no file the image view keeps what it showed. The file is decoded on the calling
        // thread, and a failed decode sets a null bitmap.
        if (imageFile != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            adImageView.setImageBitmap(bitmap);
        }

        adImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is read at click time, not when the listener is set; nothing is
                // reported without a listener, an entry or a non-empty link.
                FCAdEntry entry = data.getCurrentEntrie();
                if (fcAdViewListener != null && entry != null && !TextUtils.isEmpty(entry.webLink)) {
                    fcAdViewListener.onFCAdClick(entry.webLink);
                }
            }
        });
    }
}
