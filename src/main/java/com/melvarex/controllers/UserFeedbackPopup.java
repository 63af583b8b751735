/*
 * Dialog fragment that asks the user for a feedback rating, then switches its parent view to one
 * of two follow-up panels. A rating below 3 shows a free-text message panel, and any other rating
 * shows a positive panel that offers the app store page. Sending a non-empty message reports it
 * through the monitoring manager, shows a toast and marks feedback as sent. The positive panel
 * opens the store page externally and also marks feedback as sent. Callbacks are wired in
 * onActivityCreated after onCreateView has inflated the parent view, and the displayed panel and
 * typed message are saved and restored across recreation.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.feedback.PositiveFeedbackView;
import com.melvarex.views.feedback.UserFeedbackParentView;
import com.melvarex.views.feedback.UserFeedbackView;
import com.melvarex.views.feedback.UserMessagePopupView;

/**
 * User feedback popup fragment
 */
public class UserFeedbackPopup extends AppCompatDialogFragment {
    /**
     * Saved-state keys for the displayed panel index and the typed message.
     */
    private static String VIEW_INDEX = "viewIndex";
    private static String MESSAGE_TEXT = "messageText";

    private UserFeedbackParentView userFeedbackParentView;

    private UserMessagePopupView    userMessagePopupView;

    private UserFeedbackManager userFeedbackManager;

    /**
     * The threshold is strict: a rating of 2 opens the message panel, while 3 or more opens the
     * positive panel.
     */
    private UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = new UserFeedbackView.UserFeedbackViewCallback() {
        @Override
        public void onFeedbackSent(int userFeedback) {
            // Lets see if the user feedback is high enough and act accordingly
            if (userFeedback < 3) {
                userFeedbackParentView.showUserMessageView();
            } else {
                userFeedbackParentView.showPositiveFeedbackView();
            }
        }
    };

    private UserMessagePopupView.UserMessagePopupViewCallback  userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback() {
        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }

        @Override
        public void onSendButtonClicked() {
            String message = userMessagePopupView.getMessage();

            // An empty message sends nothing and leaves the dialog open.
            if (!Utils.isEmptyString(message)) {
                // The application context is passed, so the monitoring call does not hold on to
                // the dialog's context.
                MonitoringManager.sendMonitoringMessage(getContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, message);
                Toast.makeText(getContext(), getString(R.string.user_negative_feedback), Toast.LENGTH_LONG).show();

                // The manager is only created in onActivityCreated, hence the null check.
                if (userFeedbackManager != null) {
                    userFeedbackManager.setUserFeedbackSent();
                }

                dismiss();
            }
        }
    };

    private PositiveFeedbackView.PositiveFeedbackViewCallback positiveFeedbackViewCallback = new PositiveFeedbackView.PositiveFeedbackViewCallback() {
        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }

        @Override
        public void onSendButtonClicked() {
            // Open the app store page
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            // The store URL is passed under the "action_url" parameter of the external web page
            // action.
            uiAction.addParameter("action_url", AppParameters.APP_STORE_PAGE_URL);

            UIActionManager.performUIAction(getActivity(), uiAction);

            // Lets make sure we don't prompt again
            userFeedbackManager.setUserFeedbackSent();

            dismiss();
        }
    };

    // FragmentLifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The layout's root view must be a UserFeedbackParentView for this cast to hold.
        userFeedbackParentView = (UserFeedbackParentView) inflater.inflate(R.layout.user_feedback_popup_layout, container);

        return userFeedbackParentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new manager is created each time the activity is created, using that activity.
        userFeedbackManager = new UserFeedbackManager(getActivity());

        userFeedbackParentView.getUserFeedbackView().setUserFeedbackViewCallback(userFeedbackViewCallback);

        userMessagePopupView = userFeedbackParentView.getUserMessagePopupView();
        userMessagePopupView.setUserMessagePopupViewCallback(userMessagePopupViewCallback);

        userFeedbackParentView.getPositiveFeedbackView().setPositiveFeedbackViewCallback(positiveFeedbackViewCallback);

        // A fresh dialog starts on child index 1. After recreation, the saved index replaces it,
        // for example 2 if that panel was showing, and the typed message is put back.
        int viewIndex = 1;
        if (savedInstanceState != null) {
            viewIndex = savedInstanceState.getInt(VIEW_INDEX);
            userFeedbackParentView.setDisplayedChildIndex(viewIndex);

            String messageText = savedInstanceState.getString(MESSAGE_TEXT);
            userMessagePopupView.setMessage(messageText);
        }

        userFeedbackParentView.setDisplayedChildIndex(viewIndex);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature is requested on the dialog's window before any content is set, so the
        // dialog shows without a title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the panel and message that onActivityCreated restores.
        outState.putInt(VIEW_INDEX, userFeedbackParentView.getDisplayedChildIndex());
        outState.putString(MESSAGE_TEXT, userMessagePopupView.getMessage());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
    }
}
