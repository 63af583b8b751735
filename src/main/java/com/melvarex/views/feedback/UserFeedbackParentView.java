/*
 * Holds the three feedback views as children of a ViewAnimator and switches between them with
 * slide animations. onFinishInflate finds the children by id and loads the two animation pairs
 * once. Each show method sets one pair before stepping, so the slide direction follows the
 * direction of travel through the children.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.melvarex.pourlascience.R;

/**
 * Vue gérant à la fois {@link UserFeedbackView}, {@link PositiveFeedbackView} et {@link UserMessagePopupView} en les affichant l'un après l'autre avec un effet
 * de slide.
 * 
 */
public class UserFeedbackParentView extends ViewAnimator {

	private UserFeedbackView userFeedbackView;
	private UserMessagePopupView userMessagePopupView;
	private PositiveFeedbackView positiveFeedbackView;

	private Animation rightViewIn;
	private Animation rightViewOut;
	private Animation leftViewIn;
	private Animation leftViewOut;

	public UserFeedbackParentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserFeedbackParentView(Context context) {
		super(context);
	}

	public int getDisplayedChildIndex() {
		return getDisplayedChild();
	}

	public PositiveFeedbackView getPositiveFeedbackView() {
		return positiveFeedbackView;
	}

	public UserFeedbackView getUserFeedbackView() {
		return userFeedbackView;
	}

	public UserMessagePopupView getUserMessagePopupView() {
		return userMessagePopupView;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		userFeedbackView = (UserFeedbackView) findViewById(R.id.user_feedback_view);
		userMessagePopupView = (UserMessagePopupView) findViewById(R.id.user_message_popup_view);
		positiveFeedbackView = (PositiveFeedbackView) findViewById(R.id.positive_feedback_view);

		// The backward pair comes from the platform's animations and the forward pair from the
		// app's resources; all four are reused on every switch.
		leftViewIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
		leftViewOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
		rightViewIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
		rightViewOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
	}

	public void setDisplayedChildIndex(int index) {
		setDisplayedChild(index);
	}

	public void showPositiveFeedbackView() {
		setInAnimation(rightViewIn);
		setOutAnimation(rightViewOut);
		// showNext steps to the following child and wraps to the first after the last, so which
		// view appears depends on the child order in the layout.
		showNext();
	}

	public void showUserMessageView() {
		setInAnimation(leftViewIn);
		setOutAnimation(leftViewOut);
		showPrevious();
	}
}
