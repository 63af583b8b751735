/*
 * Shows a title, a fixed-size text field and two buttons, exposes the typed text through
 * getMessage and setMessage, and forwards button clicks to a UserMessagePopupViewCallback.
 * initView binds the children by id once inflation finishes, which must happen before onMeasure,
 * onLayout or the message accessors touch them. Measurement fixes each child's size, and layout
 * stacks the children from the top, centring the title and field and splitting the buttons around
 * the centre line.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Vue permettant à l'utilisateur de donner un avis
 * 
 */
public class UserMessagePopupView extends ViewGroup {

	private TextView titleTextView;
	private EditText messageEditText;
	private TextView positiveButton;
	private TextView negativeButton;

	/**
	 * Set to a reference to null so clicks before registration are ignored; because it is weak, it
	 * does not keep the callback alive.
	 */
	private WeakReference<UserMessagePopupViewCallback> userMessagePopupViewCallbackWeakReference;

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (userMessagePopupViewCallbackWeakReference.get() == null) {
				return;
			}

			// The shared listener tells the buttons apart by view id; a click from any other id
			// calls nothing.
			if (v.getId() == R.id.positive_button) {
				userMessagePopupViewCallbackWeakReference.get().onSendButtonClicked();
			} else if (v.getId() == R.id.negative_button) {
				userMessagePopupViewCallbackWeakReference.get().onCancelButtonClicked();
			}
		}
	};

	public UserMessagePopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UserMessagePopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserMessagePopupView(Context context) {
		super(context);
	}

	private void initView() {
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		messageEditText = (EditText) findViewById(R.id.message_edit_text);
		positiveButton = (TextView) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(onClickListener);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(onClickListener);

		userMessagePopupViewCallbackWeakReference = new WeakReference<UserMessagePopupView.UserMessagePopupViewCallback>(null);
	}

	/**
	 * @return Le message tapé par l'utilisateur
	 */
	public String getMessage() {
		// Reads the field live, so the result reflects edits made since the last setMessage.
		return messageEditText.getText().toString();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int top;
		int left;
		int right;
		int bottom;

		// Title
		left = (width - titleTextView.getMeasuredWidth()) / 2;
		top = Utils.convertDpToPx(getContext(), 15);
		right = left + titleTextView.getMeasuredWidth();
		bottom = top + titleTextView.getMeasuredHeight();
		titleTextView.layout(left, top, right, bottom);

		// Edit text
		left = (width - messageEditText.getMeasuredWidth()) / 2;
		top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
		right = left + messageEditText.getMeasuredWidth();
		bottom = top + messageEditText.getMeasuredHeight();
		messageEditText.layout(left, top, right, bottom);

		// Button
		left = width / 2 + Utils.convertDpToPx(getContext(), 10);
		// The positive button starts one offset right of centre and the negative button ends the
		// same offset left of it; if the offset converts to 20 px, width 400 gives 220 and 180.
		// Unlike PositiveFeedbackView, the buttons are measured independently, so their widths can
		// differ.
		top = messageEditText.getBottom() + Utils.convertDpToPx(getContext(), 15);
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

		// The height is recomputed from the children regardless of the parent's height spec.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Title
		titleTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// EditText
		messageEditText.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY));

		// Buttons
		positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The text field always gets exactly nine tenths of the width and a fixed height from
		// Utils.convertDpToPx(…, 100), so typed text never changes the view's height. The 70
		// covers the 15, 20 and 15 gaps plus about 20 below the buttons, and only the positive
		// button's height is counted for the shared row.
		height = titleTextView.getMeasuredHeight() + messageEditText.getMeasuredHeight() + positiveButton.getMeasuredHeight()
				+ Utils.convertDpToPx(getContext(), 70);
		setMeasuredDimension(width, height);
	}

	public void setMessage(String message) {
		// Replaces the field's whole content; inflation must have completed first.
		messageEditText.setText(message);
	}

	public void setUserMessagePopupViewCallback(UserMessagePopupViewCallback userMessagePopupViewCallback) {
		this.userMessagePopupViewCallbackWeakReference = new WeakReference<UserMessagePopupView.UserMessagePopupViewCallback>(userMessagePopupViewCallback);
	}

	public static interface UserMessagePopupViewCallback {

		/**
		 * Action sur le bouton d'envoi
		 */
		public void onSendButtonClicked();

		/**
		 * Action sur le bouton d'annulation
		 */
		public void onCancelButtonClicked();
	}
}
