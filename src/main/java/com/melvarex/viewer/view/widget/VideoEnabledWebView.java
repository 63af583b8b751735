package com.melvarex.viewer.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view set up for embedded web media: scripts on, media that starts without a gesture, and
 * pages kept inside the view. Its chrome client (VideoEnabledWebChromeClient) shows the media's
 * full-screen view.
 */
public class VideoEnabledWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public VideoEnabledWebView(Context context) {
        super(context);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient());
    }
}
