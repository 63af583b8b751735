/*
 * Shows a web page or web video fullscreen in a VideoEnabledWebView, loading the link passed in
 * the intent extras. onCreate builds the web view and its video-capable chrome client, loads the
 * link and places everything under a FullScreenTemplateLayout close bar. A back press goes first
 * to the chrome client, then to the web history, then to the default handling. Pausing reloads the
 * page.
 */
package com.melvarex.viewer.view.fullscreen;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

/**
 * A fullscreen activity used to display a web media
 *
 */
public class FullScreenWebMediaActivity extends AppCompatActivity {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private String webMediaLink;

    @Override
    public void onBackPressed() {
        // A false result means the chrome client did not consume the back press, so it falls
        // through to the page history.
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Standard back button implementation (for example this could close the app)
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag turn fullscreen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Requests the visible system UI state on the decor view; the call is deprecated, which is
        // why this method suppresses the warning.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // The extras must exist and should carry the link; a missing key makes getString return
        // null, and that null is what loadUrl receives below.
        webMediaLink = getIntent().getExtras().getString("web_media_link_key");

        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setBackgroundColor(0xFF000000);

        webView = new VideoEnabledWebView(this);

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        FrameLayout nonVideoLayout = new FrameLayout(this);
        ViewGroup videoLayout = new FrameLayout(this);
        ProgressBar progressBar = new ProgressBar(this);

        // The layout holding the web view is added after the non-video layout, so it is drawn
        // above it.
        contentLayout.addView(nonVideoLayout);
        videoLayout.addView(webView);
        contentLayout.addView(videoLayout);

        // These empty overrides receive progress reports and fullscreen toggles but ignore them.
        webChromeClient = new VideoEnabledWebChromeClient(videoLayout, nonVideoLayout, progressBar, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
            }
        });

        webView.setWebChromeClient(webChromeClient);

        webView.loadUrl(webMediaLink);

        FullScreenTemplateLayout templateLayout = new FullScreenTemplateLayout(this);
        templateLayout.setContentView(contentLayout);
        setContentView(templateLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading stops any media the page is playing when the activity leaves the foreground.
        webView.reload();
    }
}
