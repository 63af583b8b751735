/*
 * Shows a centred title and contact button above a web view, with an icon and message that replace
 * the web view when a page fails on host lookup. onFinishInflate finds the children, configures
 * the web view and attaches the click listener and WebViewClient; it must run before loadURL or
 * any measure or layout pass. onMeasure gives the text views their natural size and the web view
 * whatever height is left, and onLayout stacks them top to bottom, placing the offline block over
 * the web view's area. Contact taps go to a weakly held SupportViewCallback, and
 * showOfflineMessage and showWebView switch between the two states.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SupportView extends ViewGroup {
    private TextView contactButtonTextView;
    private ImageView iconImageView;
    private TextView offlineMessageTextView;
    /**
     * Weak, so the view does not keep its callback alive; taps are ignored when it is unset or has
     * been collected.
     */
    private WeakReference<SupportViewCallback> supportViewCallbackWeakReference;
    private TextView titleTextView;
    private WebView webView;
    private WebViewClient webViewClient = new WebViewClient() {
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        // Only host-lookup failures switch to the offline message; any other error code leaves the
        // web view showing.
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Host lookup failed, i.e. no connection
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                SupportView.this.showOfflineMessage();
            }
        }
    };
    private OnClickListener onClickListener = new OnClickListener() {
        public void onClick(View view) {
            if (SupportView.this.supportViewCallbackWeakReference.get() != null) {
                SupportView.this.supportViewCallbackWeakReference.get().onContactButtonClicked();
            }
        }
    };

    public interface SupportViewCallback {
        void onContactButtonClicked();
    }

    public SupportView(Context context) {
        super(context);
    }

    public SupportView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SupportView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Requires onFinishInflate to have run, since webView is assigned there.
     */
    public void loadURL(String url) {
        this.webView.loadUrl(url);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleTextView = (TextView) findViewById(R.id.page_title_text_view);
        this.contactButtonTextView = (TextView) findViewById(R.id.contact_button);
        this.contactButtonTextView.setOnClickListener(this.onClickListener);
        this.iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        this.offlineMessageTextView = (TextView) findViewById(R.id.offline_message);
        this.webView = (WebView) findViewById(R.id.web_view);
        // Wide viewport with overview mode lets pages built for a larger viewport be zoomed out to
        // fit the view's width; JavaScript is enabled for the loaded pages.
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(this.webViewClient);
        // A reference to null lets the click listener call get() before any callback is set.
        this.supportViewCallbackWeakReference = new WeakReference<>(null);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Title is centred horizontally and pushed down by its own height, leaving a top gap of
        // one title height.
        int titleLeft = (width - this.titleTextView.getMeasuredWidth()) / 2;
        int titleTop = this.titleTextView.getMeasuredHeight();
        this.titleTextView.layout(titleLeft, titleTop, this.titleTextView.getMeasuredWidth() + titleLeft, this.titleTextView.getMeasuredHeight() + titleTop);
        int buttonLeft = (width - this.contactButtonTextView.getMeasuredWidth()) / 2;
        // Half a button height separates title and button, and another half separates button and
        // web view; the total above the web view, two title heights plus two button heights, is
        // exactly what onMeasure subtracts from the web view's height.
        int buttonTop = this.titleTextView.getBottom() + (this.contactButtonTextView.getMeasuredHeight() / 2);
        this.contactButtonTextView.layout(buttonLeft, buttonTop, buttonLeft + this.contactButtonTextView.getMeasuredWidth(), buttonTop + this.contactButtonTextView.getMeasuredHeight());
        int webViewTop = this.contactButtonTextView.getBottom() + (this.contactButtonTextView.getMeasuredHeight() / 2);
        this.webView.layout(0, webViewTop, this.webView.getMeasuredWidth(), this.webView.getMeasuredHeight() + webViewTop);
        // Offline block (icon + message) is centred on the golden-ratio line of the web view area
        int offlineBlockHeight = this.iconImageView.getMeasuredHeight() + (this.offlineMessageTextView.getMeasuredHeight() * 2);
        int iconLeft = (width - this.iconImageView.getMeasuredWidth()) / 2;
        // For example, a 1000 px web view and a 300 px block give top = web view top + 381 - 150,
        // so the block's middle lands on the 381 px line.
        int top = this.webView.getTop() + ((int) (this.webView.getMeasuredHeight() * 0.381966011231047d)) - (offlineBlockHeight / 2);
        this.iconImageView.layout(iconLeft, top, iconLeft + this.iconImageView.getMeasuredWidth(), top + this.iconImageView.getMeasuredHeight());
        int messageLeft = (width - this.offlineMessageTextView.getMeasuredWidth()) / 2;
        int messageTop = this.iconImageView.getBottom() + this.offlineMessageTextView.getMeasuredHeight();
        this.offlineMessageTextView.layout(messageLeft, messageTop, messageLeft + this.offlineMessageTextView.getMeasuredWidth(), messageTop + this.offlineMessageTextView.getMeasuredHeight());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int size2 = MeasureSpec.getSize(heightMeasureSpec);
        // With mode UNSPECIFIED these children report their natural size.
        this.titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.contactButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Icon is fixed at 100 dp wide, with its height left free.
        this.iconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.offlineMessageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Web view takes the full width and the height left after the title and button bands; it
        // must be measured after those two, since it reads their measured heights.
        this.webView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size2 - ((this.titleTextView.getMeasuredHeight() * 2) + (this.contactButtonTextView.getMeasuredHeight() * 2)), MeasureSpec.EXACTLY));
        setMeasuredDimension(size, size2);
    }

    /**
     * Replaces any earlier callback; null turns off forwarding of contact taps.
     */
    public void setSupportViewCallback(SupportViewCallback supportViewCallback) {
        this.supportViewCallbackWeakReference = new WeakReference<>(supportViewCallback);
    }

    /**
     * This class never switches back by itself; callers restore the page with showWebView.
     */
    public void showOfflineMessage() {
        this.webView.setVisibility(View.GONE);
        this.iconImageView.setVisibility(View.VISIBLE);
        this.offlineMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Only toggles visibility back to the web view; it does not reload the page.
     */
    public void showWebView() {
        this.webView.setVisibility(View.VISIBLE);
        this.iconImageView.setVisibility(View.GONE);
        this.offlineMessageTextView.setVisibility(View.GONE);
    }
}
