/*
 * Shows a corporate sign-in screen as either a native login and password form or a web page,
 * chosen by whether the adapter carries a web login URL. onFinishInflate looks up the form's
 * children and the web widget, and fillViewWithData makes one mode visible. onMeasure and onLayout
 * size and place only the visible modes, each at the full size given. A tap on the login button
 * validates both fields and hands them to a weakly held callback, and the owner shows or hides the
 * spinner through setLoaderVisible.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class CorporateSignInView extends ViewGroup {

    public interface CorporateSignInViewCallback {
        void onLoginButtonClicked(String login, String password);
    }

    /**
     * Data for fillViewWithData: an empty webLoginURL, as judged by Utils.isEmptyString, selects
     * the native form, and the other fields are used only in that case.
     */
    public static class CorporateSignInViewAdapter {
        public String title;
        public String description;
        public String corporateLogin;
        public String webLoginURL;
        public boolean isCheckboxVisible;

        public CorporateSignInViewAdapter() {
        }
    }

    private View nativeLoginParentView, nativeLoginView;
    private WebWidgetLayout webLoginView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextInputLayout inputLayoutLogin, inputLayoutPassword;
    private AppCompatEditText inputLogin, inputPassword;
    private CheckBox checkbox;
    private ProgressBar loadingSpinner;
    /**
     * Held weakly, so the owner must keep its own reference to the callback; once it is collected,
     * clicks do nothing.
     */
    private WeakReference<CorporateSignInViewCallback> corporateSignInViewCallbackWeakReference;

    public CorporateSignInView(Context context) {
        super(context);
    }

    public CorporateSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void requestFocus(View view) {
        view.requestFocus();
    }

    /**
     * Emptiness is checked after trimming, so a login of only spaces fails, but the text sent on
     * success is not trimmed. On failure the error is shown and focus moves to the field; on
     * success the error row is removed.
     */
    private boolean validateLogin() {
        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
            requestFocus(inputLogin);
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only sets the chosen mode to VISIBLE; the other mode keeps whatever visibility it already
     * had. The login field is prefilled only when a corporate login is given; otherwise its
     * current text stays.
     */
    public void fillViewWithData(CorporateSignInViewAdapter corporateSignInViewAdapter) {
        if (Utils.isEmptyString(corporateSignInViewAdapter.webLoginURL)) {
            nativeLoginParentView.setVisibility(VISIBLE);

            titleTextView.setText(corporateSignInViewAdapter.title);
            descriptionTextView.setText(corporateSignInViewAdapter.description);

            if (!Utils.isEmptyString(corporateSignInViewAdapter.corporateLogin))
                inputLogin.setText(corporateSignInViewAdapter.corporateLogin);

            checkbox.setVisibility(corporateSignInViewAdapter.isCheckboxVisible ? VISIBLE : GONE);
        } else {
            webLoginView.setVisibility(VISIBLE);

            // With no network, the web widget shows its offline message instead of loading the
            // URL.
            if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
                webLoginView.showWebView();
                webLoginView.loadURL(corporateSignInViewAdapter.webLoginURL);
            } else {
                webLoginView.showOfflineMessage();
            }
        }
    }

    public boolean isCheckboxChecked() {
        return checkbox.isChecked();
    }

    /**
     * These lookups must run before fillViewWithData or any click. The callback reference starts
     * empty here, so a callback set before inflation finishes is replaced and must be set again
     * afterwards.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        nativeLoginParentView = findViewById(R.id.native_login_parent_layout);
        nativeLoginView = nativeLoginParentView.findViewById(R.id.native_login_layout);

        titleTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_title);
        descriptionTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_description);
        inputLayoutLogin = nativeLoginView.findViewById(R.id.input_layout_login);
        inputLogin = inputLayoutLogin.findViewById(R.id.input_login);
        inputLayoutPassword = nativeLoginView.findViewById(R.id.input_layout_password);
        inputPassword = inputLayoutPassword.findViewById(R.id.input_password);
        checkbox = nativeLoginView.findViewById(androidx.appcompat.R.id.checkbox);

        final TextView loginButton = nativeLoginView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(onClickListener);

        loadingSpinner = nativeLoginView.findViewById(R.id.sign_in_loading_spinner);

        corporateSignInViewCallbackWeakReference = new WeakReference<>(null);

        webLoginView = findViewById(R.id.web_login_layout);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Hides any soft keyboard left open for this window when the sign-in view is attached.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        // Each visible mode fills the whole view; a GONE mode is neither laid out here nor
        // measured in onMeasure.
        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            nativeLoginParentView.layout(0, 0, r - l, b - t);
        }

        if (webLoginView.getVisibility() == VISIBLE) {
            webLoginView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            // On tablets the title is pushed down by a share of the height: 20% in landscape and
            // 30% in portrait, so a 1000 px tall view gives a 300 px top margin in portrait. This
            // runs before the form is measured, so the new margin takes effect in the same pass.
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                ViewGroup.MarginLayoutParams titleTextViewLayoutParams = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    titleTextViewLayoutParams.topMargin = (contentHeight * 20) / 100;
                } else {
                    titleTextViewLayoutParams.topMargin = (contentHeight * 30) / 100;
                }
            }
            // The minimum height makes the inner form at least as tall as this view, even when its
            // content is shorter.
            nativeLoginView.setMinimumHeight(contentHeight);
            nativeLoginParentView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }

        if (webLoginView.getVisibility() == VISIBLE) {
            webLoginView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(
                contentWidth,
                contentHeight);
    }

    public void setCorporateSignInViewCallback(CorporateSignInViewCallback corporateSignInViewCallback) {
        this.corporateSignInViewCallbackWeakReference = new WeakReference<>(corporateSignInViewCallback);
    }

    /**
     * Created when the view is constructed, so it already exists when onFinishInflate attaches it
     * to the button. The checks run in order and stop at the first failure, so only the first
     * empty field is flagged and focused.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (corporateSignInViewCallbackWeakReference.get() == null)
                return;

            if (!validateLogin())
                return;

            if (!validatePassword())
                return;

            corporateSignInViewCallbackWeakReference.get().onLoginButtonClicked(inputLogin.getText().toString(), inputPassword.getText().toString());
        }
    };

    public void setLoaderVisible(boolean isLoaderVisible) {
        if (isLoaderVisible)
            loadingSpinner.setVisibility(VISIBLE);
        else
            loadingSpinner.setVisibility(GONE);
    }

    public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate webViewDelegate) {
        webLoginView.setWebViewDelegate(webViewDelegate);
    }
}
