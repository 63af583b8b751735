/*
 * A coordinator layout that stacks caller-supplied views in a vertical content column under a
 * toolbar, with a progress bar placed by hand near the middle. onFinishInflate looks up the
 * toolbar, its menu items and the containers, so every other method relies on inflation having
 * finished first. Toolbar menu taps go to a weakly held callback that callers register afterwards.
 * The three menu items start hidden until their setters show them. Measuring stretches the content
 * column to at least its parent's height, and layout can push the first child down when centering
 * is requested.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

public class OverviewView extends CoordinatorLayout {

	private LinearLayoutCompat contentView;
	private ProgressBar progressBar;
	private MenuItem  loginMenuItem, corporateMenuItem, searchMenuItem;
	private View parentContentView;
	/**
	 * Weak, so the view does not keep the callback's owner reachable; get() can return null at any
	 * time, which is why the click listener checks it before each use.
	 */
	private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference;
	/**
	 * Set by centerContent and read in onLayout; only clearOverview resets it, so adding or
	 * removing single children keeps centering on.
	 */
	private boolean isContentCentered;

	public OverviewView(@NonNull Context context) {
		super(context);
	}

	public OverviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public OverviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Needs onFinishInflate to have run, since contentView is null until then.
	 */
	public void addChildView(View view) {
		contentView.addView(view);
	}

	public void addSpaceBetweenViews() {
		Space space =  new Space(getContext());
		// A 10 by 10 dp gap, converted to pixels through Utils.convertDpToPx so it follows screen
		// density.
		space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 10), Utils.convertDpToPx(getContext(), 10)));
		contentView.addView(space);
	}

	public void centerContent() {
		// Only sets the flag and requests no layout, so the effect appears on the next layout
		// pass.
		isContentCentered = true;
	}

	public void clearOverview() {
		contentView.removeAllViews();
		// Resetting the flag with the children lets the next content start top-aligned.
		isContentCentered = false;
	}

	public int getChildViewCount() {
		return contentView.getChildCount();
	}

	private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (overviewViewCallbackWeakReference.get() == null) {
				return false;
			}

			if (item.getItemId() == R.id.action_login) {
				overviewViewCallbackWeakReference.get().onEditorLoginButtonClicked();
			} else if (item.getItemId() == R.id.action_search) {
				overviewViewCallbackWeakReference.get().onSearchButtonClicked();
			} else if (item.getItemId() == R.id.action_corporate) {
				overviewViewCallbackWeakReference.get().onCorporateConnectionButtonClicked();
			}
			// Returns false for every item, so the click is always reported as not consumed.
			return false;
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setSubtitle("\u2728 Release by Marlowe \u2728");

		toolbar.inflateMenu(R.menu.toolbar_overview_menu);
		toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

		searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
		// Each item starts hidden and is shown only through its setter below.
		searchMenuItem.setVisible(false);

		loginMenuItem = toolbar.getMenu().findItem(R.id.action_login);
		loginMenuItem.setVisible(false);

		corporateMenuItem = toolbar.getMenu().findItem(R.id.action_corporate);
		corporateMenuItem.setVisible(false);

		// Clearing the scroll flags keeps the toolbar pinned on tablets and in portrait; only
		// phones in landscape keep the flags set in the layout.
		if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
			toolbarLayoutParams.setScrollFlags(0);
		}

		parentContentView = findViewById(R.id.parent_content_view);
		contentView = findViewById(R.id.content_view);
		progressBar = findViewById(R.id.progress_bar);

		// An empty reference rather than null, so the click listener sees get() == null instead of
		// failing before setOverviewViewCallback is called.
		overviewViewCallbackWeakReference = new WeakReference<>(null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Horizontally centered; the vertical center leaves out one action bar height, e.g. height
		// 1000, bar 100 and action bar 150 give top (1000 - 100 - 150) / 2 = 375 instead of 450.
		int progressBarLeft = (r - l - progressBar.getMeasuredWidth()) / 2;
		int progressBarTop = (b - t - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;
		int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
		int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();

		progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);

		if (isContentCentered) {
			// Needs at least one child; getChildAt(0) returns null on an empty column.
			View childView = contentView.getChildAt(0);
			// Centers the first child on the golden section of the content height
			int childViewMargin = (int) (contentView.getMeasuredHeight() * 0.381966011231047) - (contentView.getChildAt(0).getMeasuredHeight() / 2);

			// Example: column 1000 px and child 200 px give 381 - 100 = 281 px top margin; a child
			// taller than about 76% of the column gets a negative margin. setLayoutParams requests
			// a new layout, so the margin shows on a following pass.
			LinearLayoutCompat.LayoutParams childViewLayoutParams = (LinearLayoutCompat.LayoutParams) childView.getLayoutParams();
			childViewLayoutParams.setMargins(0, childViewMargin, 0, 0);
			childView.setLayoutParams(childViewLayoutParams);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// A column shorter than its parent is measured again at exactly the parent's height, e.g.
		// 600 inside 900 becomes 900, so centering in onLayout works against the full visible
		// height.
		if (contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()) {
			contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	public void removeChildView(View view) {
		contentView.removeView(view);
	}

	public void setCorporateSignInButtonVisible(boolean isVisible) {
		corporateMenuItem.setVisible(isVisible);
	}

	public void setEditorSubscriptionButtonVisible(boolean isVisible) {
		loginMenuItem.setVisible(isVisible);
	}

	/**
	 * Replaces any earlier callback; passing null turns clicks off.
	 */
	public void setOverviewViewCallback (OverviewViewCallback overviewViewCallback) {
		this.overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
	}

	public void setSearchButtonVisible(boolean isVisible) {
		searchMenuItem.setVisible(isVisible);
	}

	/**
	 * Each method matches one toolbar menu item id in onMenuItemClick.
	 */
	public interface OverviewViewCallback {
		void onCorporateConnectionButtonClicked();
		void onEditorLoginButtonClicked();
		void onSearchButtonClicked();
	}

}
