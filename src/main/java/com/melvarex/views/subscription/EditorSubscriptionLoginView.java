/*
 * Wraps a login form: title, description, login and password fields, a login button, optional
 * forgotten-password and create-account links, and a loading spinner. onFinishInflate finds the
 * children, routes the three buttons to one click listener and empties the callback reference, so
 * the callback must be set after inflation. A tap on the login button checks the fields first, and
 * every tap then reports through the weakly held callback. fillViewWithData and the setters drive
 * text and visibility from outside. When deviceIsATablet is true, onLayout pushes the title down
 * by a share of the view height before the normal vertical layout runs.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class EditorSubscriptionLoginView extends LinearLayoutCompat {

    //Elements
    private TextView titleTextView;
    private TextView descriptionTextView;

    private TextInputLayout inputLayoutLogin;
    private AppCompatEditText inputLogin;

    private TextInputLayout inputLayoutPassword;
    private AppCompatEditText inputPassword;

    private ProgressBar loadingSpinner;
    private TextView forgottenPasswordTextView;
    private TextView createAccountTextView;

    //Adapters
    public static class EditorSubscriptionLoginViewAdapter {
        public String title;
        public String description;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCreateAccountButtonVisible;
    }

    //WeakReference to callback
    private WeakReference<EditorSubscriptionLoginViewCallback> editorSubscriptionLoginViewCallbackWeakReference;

    //Callbacks
    public interface EditorSubscriptionLoginViewCallback {
        /**
         * Receives the raw field text. Validation trims only for its emptiness check, so
         * surrounding spaces reach the listener.
         */
        public void onLoginButtonClicked(String login, String password);
        public void onForgottenPasswordLinkClicked();
        public void onCreateAccountButtonClicked();
    }

    //Click listeners
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no live callback every tap, including the login button, does nothing, and no
            // validation errors are shown.
            if(editorSubscriptionLoginViewCallbackWeakReference.get() == null) {
                return;
            }

            switch(v.getId()) {
                case R.id.login_button: {
                    // Short-circuit order: if the login is blank, the password is not checked, so
                    // only the login error appears and focus goes to the login field.
                    if(validateLogin() && validatePassword()) {
                        editorSubscriptionLoginViewCallbackWeakReference.get().onLoginButtonClicked(inputLogin.getText().toString(), inputPassword.getText().toString());
                    }
                    break;
                }
                case R.id.forgotten_password_text_view: {
                    editorSubscriptionLoginViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
                    break;
                }
                case R.id.create_account_button: {
                    editorSubscriptionLoginViewCallbackWeakReference.get().onCreateAccountButtonClicked();
                    break;
                }
            }
        }
    };

    //Constructors
    public EditorSubscriptionLoginView(Context context) {
        super(context);
    }

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //Focus requesting
    private void requestFocus(View view) {
        view.requestFocus();
    }

    //Validations
    private boolean validateLogin() {
        // Whitespace-only input counts as empty: "  " sets the error and moves focus, while " a "
        // passes.
        if(inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));

            requestFocus(inputLogin);

            return false;
        } else {
            // Disabling the error clears any message left from an earlier failed attempt.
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

    //Filling
    public void fillViewWithData(EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter) {
        titleTextView.setText(editorSubscriptionLoginViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLoginViewAdapter.description);

        // The flags only reveal the links; false leaves the current visibility, and the setters
        // below are the way to hide them.
        if(editorSubscriptionLoginViewAdapter.isForgottenPasswordLinkVisible) {
            forgottenPasswordTextView.setVisibility(View.VISIBLE);
        }

        if(editorSubscriptionLoginViewAdapter.isCreateAccountButtonVisible) {
            createAccountTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Set the text
        this.titleTextView = (TextView) findViewById(R.id.editor_subscription_page_title);
        this.descriptionTextView = (TextView) findViewById(R.id.editor_subscription_page_description);

        //Input layouts
        this.inputLayoutLogin = (TextInputLayout) findViewById(R.id.input_layout_login);
        // Each field is searched inside its TextInputLayout, tying the edit text to the layout
        // that shows its error.
        this.inputLogin = (AppCompatEditText) inputLayoutLogin.findViewById(R.id.input_login);

        this.inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        this.inputPassword = (AppCompatEditText) inputLayoutPassword.findViewById(R.id.input_password);

        //Set the button
        TextView loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(onClickListener);

        //Loading spinner
        this.loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        //Forgotten password textview
        this.forgottenPasswordTextView = (TextView) findViewById(R.id.forgotten_password_text_view);
        this.forgottenPasswordTextView.setOnClickListener(onClickListener);

        //Create an account textview
        this.createAccountTextView = (TextView) findViewById(R.id.create_account_button);
        // All three buttons share onClickListener, which tells them apart by view id.
        this.createAccountTextView.setOnClickListener(onClickListener);

        //hide the keyboard, whenever visible
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        //Setup the weak reference to the callback
        editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Adapt the title position, depending on the device (aka a tablet)
        if(getResources().getBoolean(R.bool.deviceIsATablet)) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) this.titleTextView.getLayoutParams();

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Margins are a share of the measured height: 1600 px gives 320 px in landscape
                // and 480 px in portrait.
                marginParams.topMargin = getMeasuredHeight() * 20 / 100;
            } else {
                marginParams.topMargin = getMeasuredHeight() * 30 / 100;
            }
        }

        // Runs after the margin change so the vertical layout places the title with the new top
        // margin. When deviceIsATablet is false, the margin from the layout is kept.
        super.onLayout(changed, l, t, r, b);
    }

    //Display of the forgotten password button
    public void setForgottenPasswordLinkVisible(boolean forgottenPasswordLinkVisible) {
        if(forgottenPasswordLinkVisible) {
            forgottenPasswordTextView.setVisibility(VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden link takes no space in the vertical
            // layout.
            forgottenPasswordTextView.setVisibility(GONE);
        }
    }

    //Display of the create an account button
    public void setCreateAnAccountButtonVisible(boolean createAnAccountButtonVisible) {
        if(createAnAccountButtonVisible) {
            createAccountTextView.setVisibility(VISIBLE);
        } else {
            createAccountTextView.setVisibility(GONE);
        }
    }

    //Display of the loading spinner
    public void setLoaderVisible(boolean visible) {
        if(visible) {
            loadingSpinner.setVisibility(VISIBLE);
        } else {
            // GONE frees the spinner's space in the vertical layout as well as hiding it.
            loadingSpinner.setVisibility(GONE);
        }
    }

    //Setting the callbacks
    public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
        // Held weakly, so the view does not keep the listener alive. Calling this before
        // onFinishInflate has no lasting effect, because inflation resets the reference.
        editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLoginViewCallback);
    }
}
