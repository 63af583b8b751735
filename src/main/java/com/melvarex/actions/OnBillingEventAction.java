/*
 * Turns billing events into on-screen feedback anchored on a caller-supplied view: snackbars for
 * purchase failures and restore results, a progress snackbar while a transaction is verified or a
 * restore runs, and a restore dialog when a purchase fails because the item is already owned.
 * handleBillingEvent is the entry point; it stores the view that showMessageWithText uses as the
 * Snackbar anchor, so it or showRestoreDialog must run before any message is shown. Events that
 * are neither PURCHASE_FAILED nor VERIFICATION_STARTED go to handleBillingRestoreEvent, which
 * first clears any progress snackbar. One ProgressSnackBarHelper created in the constructor is
 * shared by every path that shows or dismisses progress.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class OnBillingEventAction extends ContextWrapper {

    /**
     * Snackbar anchor for every message, set by handleBillingEvent and showRestoreDialog; it stays
     * null until one of them runs.
     */
    private View parentView;
    private ProgressSnackBarHelper progressSnackBarHelper;

    public OnBillingEventAction(Context baseContext) {
        super(baseContext);
        this.progressSnackBarHelper = new ProgressSnackBarHelper(baseContext);
    }

    /**
     * Restore results replace the progress snackbar with a message. For example, RESTORE_SUCCESS
     * with 0 in-app and 0 subscription restores gives restore_success_no_purchase, while 0 and 1
     * gives restore_success. Any other event type only dismisses the progress.
     */
    private void handleBillingRestoreEvent(BillingEvent billingEvent) {
        if (getBaseContext() == null) {
            return;
        }
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
        if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
            if (billingEvent.getRestoredInAppCount() == 0 && billingEvent.getRestoredSubsCount() == 0) {
                showMessageWithText(R.string.restore_success_no_purchase);
            } else {
                showMessageWithText(R.string.restore_success);
            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
            // 11: no network
            if (billingEvent.getErrorCode() == 11) {
                showMessageWithText(R.string.error_no_network);
            } else {
                showMessageWithText(R.string.error_contact_support);
            }
        }
    }

    /**
     * Shows a long snackbar whose OK action only dismisses it; the action text uses the primary
     * colour read through the base context.
     */
    private void showMessageWithText(int messageStringId) {
        final Snackbar snackbar = Snackbar.make(parentView, getString(messageStringId), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Public so callers can clear a pending verification or restore progress indicator outside the
     * event flow.
     */
    public void dismissProgressMessageIfAny() {
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
    }

    public void handleBillingEvent(BillingEvent billingEvent, View parentView) {
        this.parentView = parentView;
        // Code 7 leaves any progress snackbar up and offers a restore instead of an error. Codes
        // 11 and 1 dismiss it and show a message. Any other code shows nothing and leaves the
        // progress as it is.
        if (billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
            // 7: already owned, 11: no network, 1: other failure
            if (billingEvent.getErrorCode() == 7) {
                showRestoreDialog(R.string.already_owned_message, parentView);
            } else if (billingEvent.getErrorCode() == 11) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_no_network);
            } else if (billingEvent.getErrorCode() == 1) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_contact_support);
            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
            progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.terminating_transaction));
        } else {
            handleBillingRestoreEvent(billingEvent);
        }
    }

    /**
     * Builds a dialog titled by restore_dialog_title with the given message. Restore shows
     * progress and asks the worker fragment to restore purchases, and the result comes back later
     * through handleBillingEvent. Cancel only closes the dialog.
     */
    public void showRestoreDialog(int messageResourceId, final View parentView) {
        this.parentView = parentView;
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.restore_dialog_title))
                .withMessage(getString(messageResourceId))
                .setPositiveButton(R.string.restore, new Runnable() {
                    @Override
                    public void run() {
                        // handleBillingRestoreEvent dismisses this progress snackbar when a
                        // restore event arrives, which can be at once: it is shown first.
                        progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.restore_in_progress));
                        WorkerFragment.getWorkerFragment().restorePurchases();
                    }
                })
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }
}
