package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

/**
 * Controller for {@link WebWidgetLayout} class. 
 * 
 */

public class WebWidgetController extends ContextWrapper {

  /**
   * The delegate for {@link WebWidgetLayout} class. used to notify the
   * controller of WebView status.
   */
  private WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {

    @Override
    public void onPageStarted(String url) {

    }

    @Override
    public boolean urlLoadingHandled(String url) {
      // Matches the scheme anywhere in the URL, not only as a prefix, and hands the whole URL to
      // the action parser.
      if (url.contains("mozzo://")) {
        UIActionManager.performUIAction(getBaseContext(),
            UIActionParser.parseUIAction(url));
        // Returning true reports the URL as handled here; any other URL is left to the layout.
        return true;
      }
      return false;
    }

  };

  private WebWidgetLayout webWidgetLayout;

  private String url;
  private String htmlData;

  /**
   * Default class constructor.
   * 
   * @param baseContext The base context.
   * @param webWidgetContentView The {@link WebWidgetLayout} whose behavior will
   * be managed by this controller.
   */
  public WebWidgetController(Context baseContext,
      WebWidgetLayout webWidgetContentView) {
    // The given context becomes the base context, which the delegate uses to run parsed UI
    // actions.
    super(baseContext);
    this.webWidgetLayout = webWidgetContentView;
    webWidgetContentView.setWebViewDelegate(webViewDelegate);
  }

  /**
   * Called in {@link #getMCSearchUrl()}. It takes a base URL and creates a
   * signed URL from it.
   * 
   * @param baseUrl The base URL.
   * @param algoType The protection algorithm index used to get the secret.
   * 
   * @return The final URL to be shown.
   */
  private String buildMCUrl(String baseUrl, int algoType) {

    // nextInt(1000000000) gives 0..999999999, so the value is always 100000..1000099999, which
    // still fits in an int.
    int randomNumber = new Random().nextInt(1000000000) + 100000;
    String randomString = Integer.toString(randomNumber);

    String requestTimestamp = Long.toString(System.currentTimeMillis());

    SecureDataHandler secureDataHandler =
        SecureDataHandler.getSecureDataHandler();
    String subscriptionType;
    // An active store subscription wins over an editor subscription. An empty editor profile or no
    // subscription both end up as "NONE".
    if (secureDataHandler.hasActiveStoreSubscription()) {
      subscriptionType = "STORE";
    } else if (secureDataHandler.getActiveEditorSubscription()
        .isConnectedToEditor()) {
      subscriptionType =
          secureDataHandler.getActiveEditorSubscription().getProfile();
    } else {
      subscriptionType = "";
    }
    if (Utils.isEmptyString(subscriptionType)) {
      subscriptionType = "NONE";
    }

    // The token is built from the same timestamp, random string and subscription type that go into
    // the query, so the server can rebuild it from the URL.
    String requestToken =
        getBaseToken(AppParameters.APP_ID, requestTimestamp, randomString,
            subscriptionType);
    requestToken = Utils.sha1(requestToken);

    // If HMAC throws, the exception is only logged and requestToken keeps its SHA-1 value.
    try {
      requestToken = Utils.HMAC(requestToken, getMCURLSecret(algoType));
    } catch (NoSuchAlgorithmException exception) {
      exception.printStackTrace();
    } catch (InvalidKeyException exception) {
      exception.printStackTrace();
    }

    // Uri.Builder encodes each value, and parameters come out in the order they are appended.
    Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
    uriBuilder.appendQueryParameter("randomString", randomString);
    uriBuilder.appendQueryParameter("requestTimestamp", requestTimestamp);
    uriBuilder.appendQueryParameter("requestToken", requestToken);
    uriBuilder.appendQueryParameter("subscriptionType", subscriptionType);
    // redirectURL is added only when the layout already has a non-empty current URL.
    if (!Utils.isEmptyString(this.webWidgetLayout.getCurrentUrl())) {
      uriBuilder.appendQueryParameter("redirectURL",
          this.webWidgetLayout.getCurrentUrl());
    }
    return uriBuilder.build().toString();
  }

  private static native String getBaseToken(String appId,
      String requestTimestamp, String randomString, String subscriptionType);

  /**
   * algoType is the ProtectionAlgoType ordinal, so reordering that enum changes which secret is fetched.
   */
  private static native String getMCURLSecret(int algoType);

  /**
   * Looks for the first protected URL using an MC algorithm and calls the
   * {@link #buildMCUrl(String, int)} method that returns a final URL with the
   * request parameters attached to it.
   * 
   * @return The final URL, or an empty string if none was found.
   */
  public String getMCSearchUrl() {
    String mcSearchUrl = "";
    List<ProtectedUrl> urlList =
        GenericMagDataHolder.getSharedInstance().getProtectedUrlList();

    // Only the first MC_1 or MC_2 entry in list order is used; with none, the empty string is
    // returned.
    for (ProtectedUrl url : urlList) {
      if (url.getProtectionAlgorithm() == ProtectionAlgoType.MC_1
          || url.getProtectionAlgorithm() == ProtectionAlgoType.MC_2) {
        mcSearchUrl =
            buildMCUrl(url.getBaseURL(), url.getProtectionAlgorithm().ordinal());
        break;
      }
    }
    return mcSearchUrl;
  }

  /**
   * init the controller with a {@link Bundle} object. 
   * 
   * @param bundle The {@link Bundle} to use in order to restore the controller
   * state.
   */
  public void initFromBundle(Bundle bundle) {
    // Keys must match saveStateToBundle. A missing key sets the field to null.
    url = bundle.getString("url");
    htmlData = bundle.getString("htmlData");
  }

  /**
   * Event forwarding to the underlying {@link WebWidgetLayout}. Called when
   * the user presses the back button of the device.
   * 
   * @return True if the back button event was consumed by the WebView.
   */
  public boolean isBackPressedEventIntercepted() {
    if (this.webWidgetLayout.webViewCanGoBack()) {
      this.webWidgetLayout.webViewGoBack();
      return true;
    }
    return false;
  }

  /**
   * Launch the display of the HTML data or of the URL.
   */
  public void loadWebView() {
    // HTML data wins over the URL. File URLs load without the network check, and any other URL
    // shows the offline message when unreachable.
    if (!Utils.isEmptyString(htmlData)) {
      webWidgetLayout.showWebView();
      webWidgetLayout.loadData(htmlData);
    } else if (URLUtil.isFileUrl(url)) {
      webWidgetLayout.showWebView();
      webWidgetLayout.loadURL(url);
    } else {
      if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
        webWidgetLayout.showWebView();
        webWidgetLayout.loadURL(url);
      } else {
        webWidgetLayout.showOfflineMessage();
      }
    }
  }

  public void resumeWebPage() {
    webWidgetLayout.resumeWebPage();
  }

  /**
   * Called to save this controller state to a {@link Bundle} object.
   * 
   * @param bundle The bundle to save the state of the controller to.
   */
  public void saveStateToBundle(Bundle bundle) {
    bundle.putString("url", url);
    bundle.putString("htmlData", htmlData);
  }

  /**
   * Sets the html data to be loaded by the display controller.
   * 
   * @param data The html data to show.
   */
  public void setHtmlData(String data) {
    htmlData = data;
  }

  /**
   * Sets an url to be loaded by the display controller.
   * 
   * @param url The url to be loaded.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Stop the current web page of the {@link WebWidgetLayout}.
   */
  public void stopWebPage() {
    this.webWidgetLayout.stopWebPage();
  }

}
