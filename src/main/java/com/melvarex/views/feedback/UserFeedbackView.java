/*
 * Lets the user pick a rating on a RatingBar and hands the rounded value to a
 * UserFeedbackViewCallback when the submit view is clicked. Children are looked up by id in
 * onFinishInflate, then onMeasure and onLayout stack the description, the rating bar and the
 * button, each centred horizontally. The callback is held through a WeakReference, so the caller
 * must keep its own reference for submissions to be delivered.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Vue proposant à l'utilisateur de donner une note
 * 
 */
public class UserFeedbackView extends ViewGroup {

	private TextView descriptionTextView;
	private RatingBar ratingBar;
	private TextView submitButtonTextView;

	private WeakReference<UserFeedbackViewCallback> userFeedbackViewCallbackWeakReference;

	private OnRatingBarChangeListener onRatingBarChangeListener = new OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Keeps the rating at 1 or more; setRating fires this listener again with 1, which
			// passes the check, so it does not loop.
			if (rating < 1) {
				ratingBar.setRating(1);
			}
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (userFeedbackViewCallbackWeakReference.get() == null) {
				return;
			}

			// Math.round turns a fractional rating into the int note, e.g. 3.5 becomes 4 and 2.4
			// becomes 2.
			userFeedbackViewCallbackWeakReference.get().onFeedbackSent(Math.round(ratingBar.getRating()));
		}
	};

	public UserFeedbackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UserFeedbackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserFeedbackView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		descriptionTextView = (TextView) findViewById(R.id.description_text_view);
		ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);

		submitButtonTextView = (TextView) findViewById(R.id.validate_button);
		submitButtonTextView.setOnClickListener(onClickListener);

		// A reference to null, rather than a null field, lets the click listener call get() safely
		// before any callback is registered.
		userFeedbackViewCallbackWeakReference = new WeakReference<UserFeedbackView.UserFeedbackViewCallback>(null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;

		int top;
		int left;
		int right;
		int bottom;

		// Description
		left = (width - descriptionTextView.getMeasuredWidth()) / 2;
		top = Utils.convertDpToPx(getContext(), 20);
		right = left + descriptionTextView.getMeasuredWidth();
		bottom = top + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout(left, top, right, bottom);

		// Rating bar
		left = (width - ratingBar.getMeasuredWidth()) / 2;
		// Each child's top comes from the previous child's laid-out bottom, so the children must
		// be laid out in this order.
		top = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 30);
		right = left + ratingBar.getMeasuredWidth();
		bottom = top + ratingBar.getMeasuredHeight();
		ratingBar.layout(left, top, right, bottom);

		// Button
		left = (width - submitButtonTextView.getMeasuredWidth()) / 2;
		top = ratingBar.getBottom() + Utils.convertDpToPx(getContext(), 30);
		right = left + submitButtonTextView.getMeasuredWidth();
		bottom = top + submitButtonTextView.getMeasuredHeight();
		submitButtonTextView.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The description is capped at nine tenths of the width (360 of 400), while the rating bar
		// may take the full width; the height comes only from the children, whatever the parent's
		// spec allows.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Description
		descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// RatingBar
		ratingBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Button
		submitButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The 80 matches the 20 above the description plus the two 30 gaps, so the button's bottom
		// is the view's bottom with no margin under it.
		height = descriptionTextView.getMeasuredHeight() + ratingBar.getMeasuredHeight() + submitButtonTextView.getMeasuredHeight()
				+ Utils.convertDpToPx(getContext(), 80);
		setMeasuredDimension(width, height);
	}

	public void setUserFeedbackViewCallback(UserFeedbackViewCallback userFeedbackViewCallback) {
		this.userFeedbackViewCallbackWeakReference = new WeakReference<UserFeedbackView.UserFeedbackViewCallback>(userFeedbackViewCallback);
	}

	public static interface UserFeedbackViewCallback {

		/**
		 * Note donnée par l'utilisateur
		 */
		public void onFeedbackSent(int note);

	}
}
