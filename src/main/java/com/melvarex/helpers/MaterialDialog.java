/*
 * Builds and shows a themed AlertDialog with an optional positive and negative button.
 * MaterialDialogBuilder collects the context, texts, button title ids and optional actions, build
 * copies them into a MaterialDialog, and showDialog creates the AlertDialog from those copies. A
 * button click runs its action, if any, then dismisses the dialog. Cancelling instead notifies a
 * MaterialDialogCallback held through a weak reference, which is read only at the moment of
 * cancelling.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;

/**
 * Extending ContextWrapper lets getString and getBaseContext resolve against the builder's
 * context.
 */
public class MaterialDialog extends ContextWrapper {

    /**
     * A value of 0, the default when a builder setter is never called, leaves the button out.
     */
    private int negativeButtonTitleResId;
    private int positiveButtonTitleResId;

    private Runnable negativeAction;
    private Runnable positiveAction;

    private String message;
    private String title;

    /**
     * Weak, so a registered listener such as an activity can be collected while the dialog object
     * lives. It starts empty, so cancelling without a callback does nothing.
     */
    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;


    /**
     * The builder's values are copied here, so changing the builder afterwards does not affect
     * this dialog.
     */
    private MaterialDialog(MaterialDialogBuilder materialDialogBuilder) {
        super(materialDialogBuilder.context);

        title = materialDialogBuilder.title;
        message = materialDialogBuilder.message;
        positiveButtonTitleResId = materialDialogBuilder.positiveButtonTitleResId;
        positiveAction = materialDialogBuilder.positiveAction;
        negativeButtonTitleResId = materialDialogBuilder.negativeButtonTitleResId;
        negativeAction = materialDialogBuilder.negativeAction;

        materialDialogCallbackWeakReference = new WeakReference<>(null);
    }

    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
        materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    public void showDialog() {
        // Each call creates and shows a new AlertDialog from the stored fields, so calling it
        // twice shows two dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext(), R.style.FloatingDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher);

        // A zero id means no positive button was requested, so the button is left out.
        if (positiveButtonTitleResId != 0) {
            builder.setPositiveButton(getString(positiveButtonTitleResId), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveAction != null) {
                            positiveAction.run();
                        }
                        dialog.dismiss();
                    }
                });
        }

        if (negativeButtonTitleResId != 0) {
            builder.setNegativeButton(getString(negativeButtonTitleResId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog alertDialog = builder.create();
        // AlertDialog creates its buttons when it is shown, so their text colors can only be set
        // from this listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.fontGrey));
            }
        });

        // Only cancellation reaches the callback; button clicks call dismiss, which does not
        // trigger this listener.
        alertDialog.setOnCancelListener(onCancelListener);

        alertDialog.show();

    }

    /**
     * The weak reference is read when the cancel happens, so a callback set after showDialog is
     * still notified.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (materialDialogCallbackWeakReference.get() != null) {
                materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
            }
        }
    };

    public interface MaterialDialogCallback {
        void onDialogCancelledCallback();
    }

    /**
     * Fields left unset stay null or 0, and the values are handed unchecked to MaterialDialog at
     * build time.
     */
    public static class MaterialDialogBuilder {

        private Context context;

        private String title;
        private String message;

        private int negativeButtonTitleResId;
        private int positiveButtonTitleResId;

        private Runnable negativeAction;
        private Runnable positiveAction;

        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /**
         * Without an action the button only dismisses the dialog.
         */
        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId, Runnable negativeAction) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            this.negativeAction = negativeAction;
            return this;
        }

        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            return this;
        }

        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId, Runnable positiveAction) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            this.positiveAction = positiveAction;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

    }
}
