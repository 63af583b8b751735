/*
 * Shows a centred thumb image, a message below it and two buttons side by side, and forwards
 * button clicks to a caller-supplied PositiveFeedbackViewCallback. The children are looked up by
 * id once inflation finishes, so the view must be inflated from a layout that contains them.
 * onMeasure sizes the children, then onLayout stacks them top to bottom from those measured sizes.
 * The callback is held only weakly, so clicks reach it only while something else keeps it alive,
 * and clicks are dropped when none is set.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Vue permettant de remercier l'utilisateur de sa bonne note
 * 
 */
public class PositiveFeedbackView extends ViewGroup {

	private ImageView thumbUpImageView;
	private TextView messageTextView;
	private TextView positiveButton;
	private TextView negativeButton;

	/**
	 * Starts as a reference to null in initView so onClick can call get() before any callback is
	 * set; setPositiveFeedbackViewCallback replaces it wholesale.
	 */
	private WeakReference<PositiveFeedbackViewCallback> positiveFeedbackViewCallbackWeakReference;

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positiveFeedbackViewCallbackWeakReference.get() == null) {
				return;
			}

			// Both buttons share this listener, so the clicked view's id picks which callback
			// method runs; any other id does nothing.
			if (v.getId() == R.id.message_positive_button) {
				positiveFeedbackViewCallbackWeakReference.get().onSendButtonClicked();
			} else if (v.getId() == R.id.message_negative_button) {
				positiveFeedbackViewCallbackWeakReference.get().onCancelButtonClicked();
			}
		}
	};

	public PositiveFeedbackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PositiveFeedbackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositiveFeedbackView(Context context) {
		super(context);
	}

	private void initView() {
		thumbUpImageView = (ImageView) findViewById(R.id.thumb_up_image_view);
		messageTextView = (TextView) findViewById(R.id.message_text_view);
		positiveButton = (TextView) findViewById(R.id.message_positive_button);
		positiveButton.setOnClickListener(onClickListener);
		negativeButton = (TextView) findViewById(R.id.message_negative_button);
		negativeButton.setOnClickListener(onClickListener);

		positiveFeedbackViewCallbackWeakReference = new WeakReference<PositiveFeedbackView.PositiveFeedbackViewCallback>(null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are relative to this view, so only its width matters; e.g. width 400 and an
		// image measured 40 wide give left 180, which centres it.
		int width = r - l;
		int top;
		int left;
		int right;
		int bottom;

		// ImageView
		left = (width - thumbUpImageView.getMeasuredWidth()) / 2;
		top = Utils.convertDpToPx(getContext(), 10);
		right = left + thumbUpImageView.getMeasuredWidth();
		bottom = top + thumbUpImageView.getMeasuredHeight();
		thumbUpImageView.layout(left, top, right, bottom);

		// TextView
		left = (width - messageTextView.getMeasuredWidth()) / 2;
		top = thumbUpImageView.getBottom() + Utils.convertDpToPx(getContext(), 15);
		right = left + messageTextView.getMeasuredWidth();
		bottom = top + messageTextView.getMeasuredHeight();
		messageTextView.layout(left, top, right, bottom);

		// Button
		left = width / 2 + Utils.convertDpToPx(getContext(), 10);
		// The positive button starts one offset right of the centre line and the negative button
		// below ends the same offset left of it, so the pair sits symmetric around the middle;
		// both share this top.
		top = messageTextView.getBottom() + Utils.convertDpToPx(getContext(), 30);
		right = left + positiveButton.getMeasuredWidth();
		bottom = top + positiveButton.getMeasuredHeight();
		positiveButton.layout(left, top, right, bottom);

		right = width / 2 - Utils.convertDpToPx(getContext(), 10);
		left = right - negativeButton.getMeasuredWidth();
		bottom = top + negativeButton.getMeasuredHeight();
		negativeButton.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// ImageView
		thumbUpImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY));

		// Message
		messageTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Buttons
		negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The negative button must be measured first, because the positive button is forced to
		// exactly its width; a negative button measuring 120 makes the positive one 120 too, so
		// both come out equally wide.
		positiveButton.measure(MeasureSpec.makeMeasureSpec(negativeButton.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The 75 covers the 10 above the image and the 15 and 30 gaps, leaving about 20 below the
		// buttons; only the positive button's height is counted because both sit on one row.
		height = thumbUpImageView.getMeasuredHeight() + messageTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight()
				+ Utils.convertDpToPx(getContext(), 75);
		setMeasuredDimension(width, height);
	}

	public void setPositiveFeedbackViewCallback(PositiveFeedbackViewCallback positiveFeedbackViewCallback) {
		this.positiveFeedbackViewCallbackWeakReference = new WeakReference<PositiveFeedbackView.PositiveFeedbackViewCallback>(positiveFeedbackViewCallback);
	}

	public static interface PositiveFeedbackViewCallback {

		/**
		 * Bouton Envoyer
		 */
		public void onSendButtonClicked();

		/**
		 * Bouton Annuler
		 */
		public void onCancelButtonClicked();

	}
}
