/*
 * Shows an indefinite snackbar whose default content is replaced by an inflated progress layout
 * carrying a message. It keeps the latest snackbar so callers can check or dismiss it. The
 * message-only variant attaches to the activity's content view and does nothing when the wrapped
 * context is not an Activity.
 */
package com.melvarex.views.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.google.android.material.snackbar.Snackbar;

public class ProgressSnackBarHelper extends ContextWrapper {

    private Snackbar snackbar;

    public ProgressSnackBarHelper(Context base) {
        super(base);
    }

    public void dismissProgressSnackBar() {
        if (snackbar == null) return;

        snackbar.dismiss();
    }

    public boolean isSnackBarShown() {
        if (snackbar == null) return false;

        return snackbar.isShown();
    }

    public void showProgressSnackWithMessage(String message) {
        if (!(getBaseContext() instanceof Activity)) return;

        showProgressSnackOnViewWithMessage(((Activity) getBaseContext()).findViewById(android.R.id.content), message);
    }

    public void showProgressSnackOnViewWithMessage(View view, String message) {
        // LENGTH_INDEFINITE keeps it up until dismissProgressSnackBar. Each call replaces the
        // stored reference, so an earlier snackbar can no longer be dismissed through this helper.
        snackbar = Snackbar.make(
            view,
            "",
            Snackbar.LENGTH_INDEFINITE
        );

        // Gets the layout of the Snackbar
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Removes the built-in text and action views so only the inflated progress layout is
        // shown.
        snackbarLayout.removeAllViews();

        // Inflates the custom layout
        View progressSnackBarLayout = LayoutInflater.from(getBaseContext()).inflate(
            R.layout.progress_snack_bar_layout,
            null
        );
        TextView textView = progressSnackBarLayout.findViewById(R.id.snackBar_text_view);
        textView.setText(message);
        snackbarLayout.addView(progressSnackBarLayout, 0);

        snackbar.show();
    }
}
