/*
 * Implements a web enrichment hosting a WebView that is created in initView with JavaScript, wide
 * viewport and overview mode on. Each activation loads the stored URL, and deactivation loads a
 * blank page. Double taps go to a listener with the view's tag, and touches are always reported
 * consumed.
 */
package com.melvarex.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HTMLView extends BaseEnrichmentView {
    private OnHTMLViewEventListener onHTMLViewEventListener;
    private String url;
    private WebView webView;

    public HTMLView(Context context) {
        super(context);
    }

    @Override
    public void activate() {
        super.activate();
        // The URL comes from setUrl, which must be called before activation.
        this.webView.loadUrl(this.url);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Loads a blank page at once, even while an exit animation is still running.
        this.webView.loadUrl("about:blank");
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    void initView() {
        super.initView();

        // Runs inside the base constructor; webView has no field initializer, so this assignment
        // is not overwritten afterwards.
        this.webView = new WebView(this.getContext());
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // 2 is View.OVER_SCROLL_NEVER, which turns off over-scroll effects.
        this.webView.setOverScrollMode(2);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        this.addView(this.webView);

        this.webView.setWebViewClient(new WebViewClient());

        this.webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Notifies the listener only when double tap is enabled and a listener is set, but always
     * returns true.
     */
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred()) {
            if (this.onHTMLViewEventListener != null) {
                this.onHTMLViewEventListener.onDoubleTapOccurred(this.getTag().toString());
            }
        }
        return true;
    }

    void releaseResources() {
        super.releaseResources();
        this.webView.reload();
    }

    public void setOnHTMLViewEventListener(OnHTMLViewEventListener onHTMLViewEventListener) {
        this.onHTMLViewEventListener = onHTMLViewEventListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public interface OnHTMLViewEventListener {
        void onDoubleTapOccurred(String enrichmentId);
    }
}
