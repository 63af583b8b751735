/*
 * A horizontal scroller of tappable text links. Each addLink call inflates one text view, keeps
 * the link URL in its tag and appends it to an inner row. A tap reads the tag back and passes the
 * URL to a weakly held callback. onMeasure widens the inner row to the scroller's width when the
 * links are narrower, so a short row still spans the view.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;

public class RubricShortcutsView extends HorizontalScrollView {

	private LinearLayoutCompat horizontalLinearLayout;
	private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (rubricShortcutsViewCallbackWeakReference.get() != null) {
				// The tag always holds the URL string set in addLink, so it is never null for
				// views created there.
				rubricShortcutsViewCallbackWeakReference.get().onLinkClicked(v.getTag().toString());
			}
		}
	};

	public RubricShortcutsView(Context context) {
		super(context);
		initView();
	}

	public RubricShortcutsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RubricShortcutsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// HorizontalScrollView accepts only one direct child, so this layout must have a single
		// root, which holds the shortcuts row.
		LayoutInflater.from(getContext()).inflate(R.layout.overview_rubric_shortcuts_layout, this, true);
		this.setHorizontalScrollBarEnabled(false);
		this.setOverScrollMode(OVER_SCROLL_NEVER);

		horizontalLinearLayout = findViewById(R.id.shortcuts_layout);

		rubricShortcutsViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void addLink(String url, String name) {
		// Passing this as root with attachToRoot false only supplies layout params; the view is
		// added to the inner row below instead.
		TextView textView = (TextView) LayoutInflater.from(getContext())
				.inflate(R.layout.shortcut_text_view, this, false);
		textView.setText(name);
		textView.setTag(url);
		textView.setOnClickListener(onClickListener);

		horizontalLinearLayout.addView(textView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasurement = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasurement = MeasureSpec.getSize(heightMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: a 1080 px scroller holding a 700 px row measures the row again at exactly 1080,
		// keeping its measured height.
		if (widthMeasurement > horizontalLinearLayout.getMeasuredWidth()) {
			horizontalLinearLayout.measure(MeasureSpec.makeMeasureSpec(widthMeasurement, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(horizontalLinearLayout.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback) {
		// Replaces any earlier callback; passing null turns link taps off.
		this.rubricShortcutsViewCallbackWeakReference = new WeakReference<>(rubricShortcutsViewCallback);
	}

	public interface RubricShortcutsViewCallback {
		void onLinkClicked(@NonNull String url);
	}

}
