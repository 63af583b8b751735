/*
 * Hosts a web view and an offline view at the same bounds, inflated into this layout on
 * construction, and switches between them by visibility. The web view client forwards page starts
 * and link loads to a weakly held delegate, and swaps in the offline view when a host lookup
 * fails. Nothing here swaps back, so the owner calls showWebView to leave that state. The
 * remaining public methods pass straight to the web view for loading, history and pausing.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;

/**
 * A web view filling the layout, and in its place an offline message when the page can't be
 * reached. Page starts and link taps are reported to a WebViewDelegate, which may take over a
 * link (an app action, a login redirect).
 */
public class WebWidgetLayout extends ViewGroup {

    public interface WebViewDelegate {
        void onPageStarted(String url);

        /**
         * @return true when the delegate handled the URL, which the web view then doesn't load.
         */
        boolean urlLoadingHandled(String url);
    }

    private WebView webView;
    private OfflineView offlineView;
    /**
     * Held weakly: the owner (controller, fragment) keeps the delegate alive.
     */
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference = new WeakReference<>(null);

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Nothing is reported when no delegate is set or it has been collected.
            if (webViewDelegateWeakReference.get() != null) {
                webViewDelegateWeakReference.get().onPageStarted(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without a delegate this returns false, so the web view loads the link itself.
            return webViewDelegateWeakReference.get() != null && webViewDelegateWeakReference.get().urlLoadingHandled(url);
        }

        // Other error codes leave the web view showing whatever it renders for the failure.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed host lookup means no connection.
            if (errorCode == ERROR_HOST_LOOKUP) {
                showOfflineMessage();
            }
        }
    };

    public WebWidgetLayout(Context context) {
        super(context);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Attaching to this adds the inflated layout as a child, so the two findViewById calls
        // below search it, and they return null if its ids differ.
        LayoutInflater.from(getContext()).inflate(R.layout.web_widget_content_layout, this, true);

        webView = findViewById(R.id.web_view);
        offlineView = findViewById(R.id.offline_view);

        // Overview mode together with a wide viewport zooms a page out to fit the view width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);
    }

    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        this.webViewDelegateWeakReference = new WeakReference<>(webViewDelegate);
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    public boolean webViewCanGoBack() {
        // While the offline message shows this is false, so a back press isn't spent on the hidden
        // web view's history.
        return webView.getVisibility() == VISIBLE && webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    public void loadData(String html) {
        // With a null base URL, relative links in the HTML have no page to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void resumeWebPage() {
        webView.onResume();
    }

    public void stopWebPage() {
        // Stops any load in progress, then pauses the web view, and resumeWebPage undoes the
        // pause.
        webView.stopLoading();
        webView.onPause();
    }

    public void showWebView() {
        webView.setVisibility(VISIBLE);
        offlineView.setVisibility(GONE);
    }

    public void showOfflineMessage() {
        webView.setVisibility(GONE);
        offlineView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are used whatever the spec mode is, so an unspecified spec sizes both
        // children, and the layout, to whatever size that spec carries.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both children fill the layout; only one of them shows at a time.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        webView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        offlineView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        webView.layout(0, 0, right - left, bottom - top);
        offlineView.layout(0, 0, right - left, bottom - top);
    }
}
