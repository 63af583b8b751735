/*
 * Shows a purchase dialog over a blurred snapshot of the hosting activity. newInstance stores the
 * price text in the fragment arguments; onViewCreated reads it to label the buy button and then
 * adds the blurred image to the activity window. A click on the button notifies the weakly held
 * callback and dismisses; onDismiss removes the blurred image and reports the dismissal.
 * setBuyIssuePopupCallback must be called before the dialog is clicked or dismissed, since both
 * handlers call get() on the reference it creates.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends DialogFragment
{
    /**
     * Key under which the price text travels in the arguments bundle.
     */
    private static String PRICE_TEXT = "price";

    private LinearLayoutCompat buyIssuePopupView;
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;
    private ImageView blurredBackgroundView;

    public interface BuyIssuePopupCallback
    {
        void onBuyIssueButtonClicked();

        void onDialogDismissed();
    }

    /**
     * Blurs a capture of the activity's decor view and adds it as a full-screen image on top of
     * the activity's content, under the dialog's own window; the view is kept so onDismiss can
     * remove it.
     */
    private void addBlurredBackground()
    {
        View v = getActivity().getWindow().getDecorView();
        Bitmap blurredBitmap = FastBlur.blur(v);

        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Drawable d = new BitmapDrawable(getResources(), blurredBitmap);

        imageView.setImageDrawable(d);
        getActivity().getWindow().addContentView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        blurredBackgroundView = imageView;
    }

    public static BuyIssuePopup newInstance(String priceText)
    {
        BuyIssuePopup fragment = new BuyIssuePopup();

        Bundle args = new Bundle();
        args.putString(PRICE_TEXT, priceText);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * True only while the dialog exists, is showing and the fragment is not being removed.
     */
    public boolean isPopupShowing()
    {
        return getDialog() != null
                && getDialog().isShowing()
                && !isRemoving();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Dimming is turned off so the blurred image is the only backdrop.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root must be a LinearLayoutCompat for this cast to succeed.
        buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
        return buyIssuePopupView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        dialog.cancel();

        // The image may be absent or already detached; either case is skipped, and the field is
        // cleared regardless.
        if(blurredBackgroundView != null && blurredBackgroundView.getParent() != null)
        {
            ((ViewGroup) blurredBackgroundView.getParent()).removeView(blurredBackgroundView);
        }
        blurredBackgroundView = null;

        if(buyIssuePopupCallbackWeakReference.get() != null)
        {
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A missing price gives an empty string, which leaves the button with the purchase word
        // alone; a price of "4,99 €" gives the purchase word, a space, then "4,99 €".
        String priceText = getArguments().getString(PRICE_TEXT, "");

        TextView okButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        okButton.setOnClickListener(onClickListener);

        String purchaseText = getString(R.string.purchase);
        okButton.setText(Utils.isEmptyString(priceText) ? purchaseText : String.format("%s %s", purchaseText, priceText));

        // The blur is captured after the views exist and is added each time the view is created.
        addBlurredBackground();
    }

    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback)
    {
        buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    /**
     * Dismisses even when no callback is live, so a click always closes the dialog, and the
     * dismissal also reaches onDismiss.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(buyIssuePopupCallbackWeakReference.get() != null)
            {
                buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
            }

            dismiss();
        }
    };
}
