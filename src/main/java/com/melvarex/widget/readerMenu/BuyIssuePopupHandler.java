/*
 * Shows a centred purchase popup over a blurred snapshot of a given view. showBuyIssuePopup keeps
 * the view and inflates the popup layout, then blurBackgroundAsynchronously captures the view on
 * the UI thread, blurs a copy on a pool thread and returns to the UI thread in bitmapBlurCallback,
 * which builds and shows the PopupWindow. Button clicks and dismissal go to a listener held only
 * weakly, so the handler does not keep it alive. The listener must be set before the popup
 * appears, because both handlers read the weak reference field directly.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopupHandler
{
	public interface BuyIssuePopupCallback
	{
		public void onBuyIssueButtonClicked();
		public void onDialogDismissed();
	}

	private PopupWindow popupWindow;
	private LinearLayout buyIssuePopupView;
	private View parentView;
	private TextView buyIssueButton;
	private String issuePrice;
	/**
	 * Read on each click and dismissal; if its target has been collected, the event is dropped.
	 */
	private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

	public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback)
	{
		buyIssuePopupCallbackWeakReference = new WeakReference<BuyIssuePopupCallback>(buyIssuePopupCallback);
	}

	/**
	 * Read only when the blurred bitmap arrives, so a price set before that point still reaches
	 * the button label.
	 */
	public void setIssuePrice(String issuePrice)
	{
		this.issuePrice = issuePrice;
	}

	public void showBuyIssuePopup(View parentView)
	{
		this.parentView = parentView;

		LayoutInflater layoutInflater = (LayoutInflater) this.parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buyIssuePopupView = (LinearLayout) layoutInflater.inflate(R.layout.buy_issue_popup_layout, null);

		// The PopupWindow is not created here, so popupWindow stays null until the blur completes.
		blurBackgroundAsynchronously(parentView, bitmapBlurCallback);
	}

	public boolean isPopupShowing()
	{
		// False before the first show and also while the blur is still running, since popupWindow
		// is created only at the end.
		return (popupWindow != null && popupWindow.isShowing());
	}

	public void hidePopup()
	{
		popupWindow.dismiss();
	}

	private interface BitmapBlurCallback
	{
		public void onBlurredBitmapReady(Bitmap bitmap);
	}

	private BitmapBlurCallback bitmapBlurCallback = new BitmapBlurCallback()
	{
		@SuppressLint("NewApi")
		@Override
		public void onBlurredBitmapReady(Bitmap bitmap)
		{
			if (Build.VERSION.SDK_INT >= 16)
				buyIssuePopupView.setBackground(new BitmapDrawable(parentView.getResources(), bitmap));
			else
				buyIssuePopupView.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), bitmap));

			if (buyIssuePopupView != null)
			{
				buyIssueButton = (TextView) buyIssuePopupView.findViewById(R.id.buy_issue_button);
				String buyButtonTitle = parentView.getContext().getString(R.string.purchase);
				if (issuePrice != null)
					buyButtonTitle = String.format("%s %s", buyButtonTitle, issuePrice);
				buyIssueButton.setText(buyButtonTitle);

				buyIssueButton.setOnClickListener(onClickListener);

				// The final true makes the popup focusable, so it receives key events such as
				// back.
				popupWindow = new PopupWindow(buyIssuePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				// A non-null background lets outside touches and the back key dismiss the popup on
				// older platform versions.
				popupWindow.setBackgroundDrawable(new ColorDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(R.style.DialogAnimationFade);
				popupWindow.setOnDismissListener(onDismissListener);
				popupWindow.showAtLocation(buyIssuePopupView, Gravity.CENTER, 0, 0);

			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (buyIssuePopupCallbackWeakReference.get() != null)
			{
				buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
			}
		}
	};

	private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss()
		{
			if (buyIssuePopupCallbackWeakReference.get() != null)
			{
				buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
			}
		}
	};

	private void blurBackgroundAsynchronously(final View view, final BitmapBlurCallback bitmapBlurCallback)
	{
		final AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
		{
			private Bitmap	bkg;
			private float	radius	= 20;

			@Override
			protected void onPreExecute()
			{
				// onPreExecute runs on the UI thread, so the view's drawing cache is built there
				// before the background step reads it.
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				bkg = view.getDrawingCache();
			}

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				// The overlay matches the view's measured size, and the canvas is shifted by the
				// view's left and top offsets before the cached bitmap is drawn.
				Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(overlay);
				canvas.translate(-view.getLeft(), -view.getTop());
				canvas.drawBitmap(bkg, 0, 0, null);
				return FastBlur.doBlur(overlay, (int) radius, true);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				// The result is dropped if the host activity is finishing; this cast requires the
				// parent view's context to be an Activity.
				if (bitmapBlurCallback != null && !((Activity) parentView.getContext()).isFinishing())
					bitmapBlurCallback.onBlurredBitmapReady(bitmap);
			}
		};
		// Runs on the shared thread pool rather than the default serial executor, so the blur is
		// not queued behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
