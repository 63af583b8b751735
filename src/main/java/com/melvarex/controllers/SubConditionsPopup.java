/*
 * Shows the subscription terms in a dialog without a title and starts the purchase of one product
 * when the user accepts. newInstance stores the terms text and the product id as arguments.
 * onViewCreated reads them back, shows the text, and keeps the id for the accept callback. The
 * accept callback hands the id to the worker fragment and closes the dialog.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.WorkerFragment;
import com.melvarex.pourlascience.R;
import com.melvarex.views.subscription.SubConditionsView;

public class SubConditionsPopup extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onViewCreated.
     */
    private static String TERMS_TEXT = "termsText";
    private static String PRODUCT_ID = "product_id";
    private SubConditionsView subConditionsView;
    private String subscriptionProductId;

    private SubConditionsView.SubConditionsViewCallback subConditionsViewCallback = new SubConditionsView.SubConditionsViewCallback() {
        @Override
        public void onAcceptButtonPressed()
        {
            // Uses the id read in onViewCreated. If that argument was missing, the id is the empty
            // string.
            WorkerFragment.getWorkerFragment().purchaseSubscription(subscriptionProductId);
            dismiss();
        }

        @Override
        public void onCancelClickedAtIndex()
        {
            dismiss();
        }
    };

    public static SubConditionsPopup newInstance (String termsText, String productId)
    {
        SubConditionsPopup fragment = new SubConditionsPopup();

        Bundle bundle = new Bundle();
        bundle.putString(TERMS_TEXT, termsText);
        bundle.putString(PRODUCT_ID, productId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature can only be requested before the dialog gets content, and the fragment
        // adds its view only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        subConditionsView = (SubConditionsView) inflater.inflate(R.layout.sub_conditions_layout, container);
        subConditionsView.setSubConditionsViewCallback(subConditionsViewCallback);
        return subConditionsView;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here rather than in onCreateView, after the view and its callback
        // exist.
        String termsText = getArguments().getString(TERMS_TEXT, "");
        subscriptionProductId = getArguments().getString(PRODUCT_ID, "");
        subConditionsView.setContentText(termsText);
    }
}
