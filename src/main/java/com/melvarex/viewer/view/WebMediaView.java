/*
 * Shows web content in an embedded VideoEnabledWebView as an enrichment view and reports double
 * taps to a registered listener. initView creates the web view and its chrome client, so
 * launchUrl, pauseMedia and releaseResources rely on it having run first. Pausing, deactivation
 * and resource release all reload the page rather than calling a pause method on it.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

public class WebMediaView extends BaseEnrichmentView implements PausableMedia {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    private OnWebMediaViewEventListener onWebMediaViewEventListener;

    /**
     * Fullscreen toggles reported by the chrome client are accepted here but ignored.
     */
    private VideoEnabledWebChromeClient.ToggledFullscreenCallback toggledFullscreenCallback = new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
        @Override
        public void toggledFullscreen(boolean fullscreen) {
        }
    };

    public WebMediaView(Context context) {
        super(context);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pauseMedia();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Returns true whatever the children did, so the parent treats every touch as handled and
        // keeps sending the rest of each gesture here.
        return true;
    }

    @Override
    void initView() {
        super.initView();
        webView = new VideoEnabledWebView(getContext());

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        FrameLayout nonVideoLayout = new FrameLayout(getContext());
        ViewGroup videoLayout = new FrameLayout(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());

        // The non-video layout is added first and the layout holding the web view on top of it;
        // both are then handed to the chrome client.
        addView(nonVideoLayout);
        videoLayout.addView(webView);
        addView(videoLayout);

        // This empty override drops the progress reports.
        webChromeClient = new VideoEnabledWebChromeClient(videoLayout, nonVideoLayout, progressBar, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };

        webChromeClient.setOnToggledFullscreen(toggledFullscreenCallback);
        webView.setWebChromeClient(webChromeClient);
    }

    public void launchUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred()) {
            // The listener hears only the taps the base class accepts, and it receives the view's
            // tag as the enrichment id, so a tag must be set whenever a listener is registered.
            if (onWebMediaViewEventListener != null) onWebMediaViewEventListener.onDoubleTapOccurred(getTag().toString());
        }
        return true;
    }

    @Override
    public void pauseMedia() {
        // Reloading the page is how playing web media is stopped here; the page starts over rather
        // than holding its position.
        webView.reload();
    }

    @Override
    void releaseResources() {
        super.releaseResources();
        webView.reload();
    }

    /**
     * OnWebMediaViewEventListener interface definition
     */
    public interface OnWebMediaViewEventListener {

        void onDoubleTapOccurred(String enrichmentId);
    }

    /**
     * Method used to set the listener
     * @param listener on type OnWebMediaViewEventListener
     */
    public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener listener) {
        onWebMediaViewEventListener = listener;
    }
}
