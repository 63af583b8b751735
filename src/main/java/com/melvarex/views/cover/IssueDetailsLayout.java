/*
 * Builds the issue details screen: a coordinator layout whose collapsing app bar holds a cover
 * header, plus views for the action buttons and the content lists. The layout finds its child
 * views in onFinishInflate, so the other methods can only be used after inflation; most public
 * methods just pass calls on to those children. As the app bar scrolls, an offset listener turns
 * the scroll into a 0-to-1 collapse fraction. That fraction darkens the cover, shows or hides the
 * toolbar title and animates the status bar colour. Toolbar back and menu clicks go to a callback
 * the layout holds only weakly.
 */
package com.melvarex.views.cover;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;

public class IssueDetailsLayout extends CoordinatorLayout {

	// Listener for activity callbacks
	public interface IssueDetailsLayoutCallback {
		/**
		 * Called when the toolbar navigation icon is clicked.
		 */
		void onBackButtonPressed();
		/**
		 * Called for a click on any toolbar menu item, whatever its id.
		 */
		void onShareButtonPressed();
	}

	private Toolbar toolbar;
	private CollapsingToolbarLayout collapsingToolbarLayout;

	private IssueDetailsHeaderView issueDetailsHeaderView;
	private IssueDetailsButtonsView issueDetailsButtonsView;
	private IssueDetailsContentView issueDetailsContentView;

	/**
	 * Saved by fillViewWithData and shown in the collapsing toolbar only once the bar is more than
	 * 80% collapsed.
	 */
	private String collapsingToolbarTitle;
	/**
	 * The callback is held weakly, so this layout does not keep it from being garbage collected;
	 * once it is collected, toolbar clicks do nothing.
	 */
	private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

	public IssueDetailsLayout(Context context) {
		super(context);
	}

	public IssueDetailsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	** Util
	 */
	private int getStatusBarHeight() {
		// On API 21 and above the status bar is drawn over this layout, so its height is read from
		// the platform's own dimension resource.
		if (Build.VERSION.SDK_INT >= 21) {
			// First try to get it from resource
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return getResources().getDimensionPixelSize(resourceId);
			}

			// If it does not exists, convert 25 DP to PX
			return Utils.convertDpToPx(getContext(), 25);
		}

		// Below API 21 no top padding is added to the toolbar.
		return 0;
	}

	/*
	** Public methods
	 */
	public void fillViewWithData(@NonNull IssueDetailsContentView.IssueDetailsViewAdapter issueDetailsViewAdapter) {
		// The title is only stored here; the offset listener applies it to the collapsing toolbar
		// while scrolling.
		collapsingToolbarTitle = issueDetailsViewAdapter.title;

		issueDetailsContentView.fillViewWithData(issueDetailsViewAdapter);
	}

	public ImageView getCoverImageView() {
		return issueDetailsHeaderView.getCoverImageView();
	}

	public CoverLayerView getCoverLayerView() {
		return issueDetailsHeaderView.getCoverLayerView();
	}

	public HorizontalCoverListWidget getExtractsHorizontalListView() {
		return issueDetailsContentView.getExtractsHorizontalListView();
	}

	public TextView getMainActionButtonTextView() {
		return issueDetailsButtonsView.getMainActionButtonTextView();
	}

	public TextView getPreviewButtonTextView() {
		return issueDetailsButtonsView.getPreviewButtonTextView();
	}

	public HorizontalCoverListWidget getSuggestionsHorizontalListView() {
		return issueDetailsContentView.getSuggestionsHorizontalListView();
	}

	public HorizontalCoverListWidget getSupplementsHorizontalListView() {
		return issueDetailsContentView.getSupplementsHorizontalListView();
	}

	public void loadCover(@Nullable String hashMD5, @Nullable String url, @Nullable String urlKey,
						  long lastUpdateTimestamp) {
		issueDetailsHeaderView.loadCover(hashMD5, url, urlKey, lastUpdateTimestamp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Callback when toolbar collapse/expand
		// For colors effects
		AppBarLayout appBarLayout = (AppBarLayout) this.findViewById(R.id.app_bar_layout);
		appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);

		// For collapsing toolbar title
		collapsingToolbarLayout = (CollapsingToolbarLayout) this.findViewById(R.id.collapsing_toolbar_layout);

		// Toolbar (keep the same height with status bar)
		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		// Top padding equal to the status bar height keeps the toolbar's content below the status
		// bar.
		toolbar.setPadding(0, this.getStatusBarHeight(), 0, 0);
		toolbar.inflateMenu(R.menu.toolbar_share_menu);
		toolbar.setNavigationOnClickListener(this.onClickListener);
		toolbar.setOnMenuItemClickListener(this.onMenuItemClickListener);

		// Header view
		issueDetailsHeaderView = (IssueDetailsHeaderView) this.findViewById(R.id.issue_details_header_view);

		// Buttons view
		issueDetailsButtonsView = (IssueDetailsButtonsView) this.findViewById(R.id.issue_details_buttons_view);

		// Content view (extracts, supplements, suggestions)
		issueDetailsContentView = (IssueDetailsContentView) this.findViewById(R.id.issue_details_view);

		// Prepare weak reference for callback
		issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// If landscape, force to 85% of full height
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			h = h * 85 / 100;
		}

		// This must run before super.onMeasure so the header's new minimum height is used in this
		// measure pass. In landscape with a 1000 px height, the header minimum becomes 850 px.
		issueDetailsHeaderView.setMinimumHeight(h);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Layout height/expand hack
	public void scrollToolbarOnDelay(AppBarLayout appBarLayout) {
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		// The height is in pixels; the app bar is then expanded at that size.
		layoutParams.height = 400;
		appBarLayout.setLayoutParams(layoutParams);
		appBarLayout.setExpanded(true);
	}

	public void setIssueDetailsLayoutCallback(@Nullable IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
		// onFinishInflate replaces this reference with an empty one, so set the callback after
		// inflation.
		this.issueDetailsLayoutCallbackWeakReference =
				new WeakReference<>(issueDetailsLayoutCallback);
	}

	/**
	 * Show extracts HorizontalListView
	 */
	public void showExtractsList() {
		issueDetailsContentView.showExtractsList();
	}

	/**
	 * Show suggestions HorizontalListView
	 */
	public void showSuggestionList() {
		issueDetailsContentView.showSuggestionList();
	}

	/**
	 * Show supplements HorizontalListView
	 */
	public void showSupplementList() {
		issueDetailsContentView.showSupplementList();
	}

	/*
	** Listeners
	 */
	// Header and content adjustment on scroll (mostly colors/depth)
	private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
		// Kept so that a later expand can end a collapse colour animation that is still running.
		private ValueAnimator animator;
		// Starts at 0, so the first event is never skipped by the unchanged-offset check.
		private double previousScaleFactor;

		private void setStatusBarColor(@ColorInt int color) {
			if (Build.VERSION.SDK_INT >= 21) {
				// Requires the view's context to be an Activity.
				Window window = ((Activity) getContext()).getWindow();
				window.setStatusBarColor(color);
			}
		}

		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
			// The fraction is the scrolled distance over the range the bar can collapse. With a
			// 600 px collapsing layout and a 200 px toolbar, an offset of -300 gives 300 / 400 =
			// 0.75.
			double scaleFactor;

			// Behaviours
			scaleFactor = Math.abs(verticalOffset) / (double) (collapsingToolbarLayout.getHeight() - toolbar.getHeight());

			// Black overlay on cover
			float blackAlpha;
			// The overlay starts at 39% collapse and rises in step with the fraction. At 0.75 the
			// alpha is 0.36, and at full collapse it is 0.61.
			if (scaleFactor > 0.39) {
				blackAlpha = (float) scaleFactor - 0.39f;
				issueDetailsHeaderView.setBlackAlpha(blackAlpha);
			}
			else {
				issueDetailsHeaderView.setBlackAlpha(0.0f);
			}

			// Collapsing toolbar title
			if (scaleFactor > 0.80) {
				// Above 0.80 the stored title is shown; below it the title is blank, so the cover
				// is seen without text.
				collapsingToolbarLayout.setTitle(collapsingToolbarTitle);
			} else {
				collapsingToolbarLayout.setTitle("");
			}

			// Do when state change
			if (previousScaleFactor > 0 && previousScaleFactor == scaleFactor) {
				// A repeated nonzero fraction stops here, so a fully collapsed bar does not
				// restart the fade on every event. The overlay and title have already been set
				// above.
				return;
			}

			// Status bar color : collapse
			if (scaleFactor == 1.0) {
				// The colour is reached only on an exact 1.0, which means a full collapse.
				@ColorInt int colorPrimaryDark = Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
				// Only the RGB channels are kept; the animator supplies the alpha.
				final int red = 0xFF & (colorPrimaryDark >> 16);
				final int green = 0xFF & (colorPrimaryDark >> 8);
				final int blue = 0xFF & (colorPrimaryDark >> 0);

				animator = ObjectAnimator.ofFloat(0f, 1f).setDuration(400);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						// Fades the darkened colour in from alpha 0 to 255 over 400 ms.
						int animatorAlpha = (int) (255 * ((float) valueAnimator.getAnimatedValue()));
						int animatorColor = Color.argb(animatorAlpha, red, green, blue);
						setStatusBarColor(animatorColor);
					}
				});
				animator.start();
			}
			// Status bar color : expand
			else if (scaleFactor < 0.95) {
				// Between 0.95 and 1.0 neither branch runs, so the status bar keeps its last
				// colour. Below 0.95 any running fade is ended before the transparent colour is
				// set.
				if (animator != null) {
					animator.end();
				}

				// A transparent status bar lets the cover show through when the bar is expanded.
				@ColorInt int statusBarColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
				setStatusBarColor(statusBarColor);
			}

			// Update scale factor
			previousScaleFactor = scaleFactor;
		}
	};

	// Toolbar back button
	private View.OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The callback is looked up on each click because the referent may have been collected
			// since it was set.
			if (issueDetailsLayoutCallbackWeakReference.get() != null) {
				issueDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
			}
		}
	};

	// Toolbar menu
	private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (issueDetailsLayoutCallbackWeakReference.get() != null) {
				issueDetailsLayoutCallbackWeakReference.get().onShareButtonPressed();
			}

			// Returns false whether or not the callback ran.
			return false;
		}
	};
}
