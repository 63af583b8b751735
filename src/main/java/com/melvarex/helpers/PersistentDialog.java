/*
 * Shows a one-button alert as a DialogFragment that back presses and outside touches cannot close,
 * leaving the positive button as the only way out. Title, message and button title travel in the
 * fragment arguments, so they survive recreation. The positive Runnable lives in a retained
 * DialogDataHolder fragment reached through a static field. Callers go through newInstance, which
 * finds or adds the holder, then setPositiveAction, then showDialog; the Context passed to both
 * must be an AppCompatActivity, because it is cast.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.pourlascience.R;

public class PersistentDialog extends DialogFragment {

    /**
     * Tag that showDialog uses when adding this fragment.
     */
    public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";

    /**
     * Static so the click listener built in onCreateDialog can reach the action; it points at
     * whichever holder the last newInstance call found or added.
     */
    private static DialogDataHolder dialogDataHolder;

    public static PersistentDialog newInstance(Context context, String title, String message, int positiveButtonTitleResId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonTitleResId);

        startDialogDataHolder(context);

        PersistentDialog persistentDialog = new PersistentDialog();
        persistentDialog.setArguments(arguments);

        return persistentDialog;
    }

    /**
     * A holder already registered under its tag, for example one retained across a configuration
     * change, is reused so its pending action is kept. Otherwise a new one is added, and
     * commitAllowingStateLoss lets this happen even after the activity has saved its state.
     */
    private static void startDialogDataHolder(Context context) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) context;
        dialogDataHolder = (DialogDataHolder) appCompatActivity.getSupportFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
        if (dialogDataHolder == null) {
            dialogDataHolder = new DialogDataHolder();
            appCompatActivity.getSupportFragmentManager().beginTransaction().add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Every text comes from the arguments, so a recreated fragment rebuilds the same dialog.
        Bundle arguments = getArguments();

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.FloatingDialogTheme)
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(arguments.getInt(ARG_POSITIVE_BUTTON_RES_ID)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The action is taken from the retained holder, not from this
                                // fragment, so it is still present after the fragment itself is
                                // recreated.
                                if (dialogDataHolder != null && dialogDataHolder.positiveAction != null) {
                                    dialogDataHolder.positiveAction.run();
                                }
                                dialog.dismiss();
                            }
                        }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(alertDialog.getContext(), R.color.colorPrimary));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(alertDialog.getContext(), R.color.fontGrey));
            }
        });

        // Together with the key listener below, this leaves the positive button as the only way to
        // close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so it neither cancels nor dismisses; every
                // other key is passed on.
                boolean eat = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    eat = true;
                }
                return eat;
            }
        });

        return alertDialog;
    }

    public void setPositiveAction(Runnable positiveAction) {
        dialogDataHolder.positiveAction = positiveAction;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // The add is committed allowing state loss, and an IllegalStateException is logged instead
        // of thrown, so showing late does not crash; in that case the fragment may not be
        // restored.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    public void showDialog(Context context) {
        show(((AppCompatActivity) context).getSupportFragmentManager(), PersistentDialog.PERSISTENT_DIALOG_TAG);
    }

    /**
     * A fragment without a view. setRetainInstance(true) keeps the same instance across activity
     * recreation, so positiveAction, which cannot be stored in a Bundle, survives.
     */
    public static class DialogDataHolder extends Fragment {

        public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

        private Runnable positiveAction;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
