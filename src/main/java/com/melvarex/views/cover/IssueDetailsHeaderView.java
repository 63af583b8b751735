/*
 * Builds the cover header of an issue page: a cover image centred horizontally at the top, a cover
 * layer stacked on the same rectangle, a full-size black view whose alpha dims the header, and in
 * landscape an animated background. The header's height is taken from the cover image's measured
 * height, which is capped by the view's minimum height. loadCover fetches the cover with Glide
 * and, when the background is showing, passes the same URLs to the background. onFinishInflate has
 * to run first, because it binds the children and fixes the background's visibility from the
 * current orientation.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.views.widget.AnimatedBackgroundView;

public class IssueDetailsHeaderView extends ViewGroup {

	private AnimatedBackgroundView animatedBackgroundView;
	private ImageView coverImageView;
	private CoverLayerView coverLayerView;
	private View blackAlphaView;

	public IssueDetailsHeaderView(Context context) {
		super(context);
	}

	public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueDetailsHeaderView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	protected ImageView getCoverImageView() {
		return coverImageView;
	}

	protected CoverLayerView getCoverLayerView() {
		return coverLayerView;
	}

	/**
	 * The request starts with the thumbnail and the placeholder and fades in the full cover. The
	 * timestamp signature ties cached copies to coverTimestamp, so a new timestamp loads the image
	 * again instead of reusing an old copy.
	 */
	protected void loadCover(final String thumbUrl,
			final String coverUrl, final String coverSpareUrl,
			final long coverTimestamp) {
		Glide.with(getContext().getApplicationContext())
				.load(coverUrl)
				.listener(
						new ImageRequestListener(getContext())
								.withImageView(coverImageView)
								.withImageSpareUrl(coverSpareUrl)
								.withImageTimestamp(coverTimestamp)
				)
				.apply(new RequestOptions()
						.placeholder(R.drawable.cover_placeholder)
						.signature(
								new TimestampGlideSignature(coverTimestamp))
				)
				.thumbnail(Glide.with(getContext().getApplicationContext())
						.load(thumbUrl)
						.apply(
								new RequestOptions().signature(new TimestampGlideSignature(
										coverTimestamp)))
				)
				.transition(GenericTransitionOptions.with(android.R.anim.fade_in))
				.into(coverImageView);

		// The background is visible only in landscape, as set in onFinishInflate, so in portrait
		// only the cover image is loaded.
		if (animatedBackgroundView.getVisibility() == View.VISIBLE) {
			animatedBackgroundView.animateImageWithUrl(coverUrl,
					coverSpareUrl, coverTimestamp);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		animatedBackgroundView = (AnimatedBackgroundView) findViewById(R.id.animated_background_view);
		coverImageView = (ImageView) findViewById(R.id.cover_image_view);
		coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
		// The layer is set up once here for the large cover size, before any layout pass.
		coverLayerView.setCoverSize(CoverSize.LARGE);
		blackAlphaView = findViewById(R.id.black_alpha_view);

		// Orientation is read once at inflation, so the background's visibility reflects the
		// orientation at that moment.
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		animatedBackgroundView.setVisibility(isLandscape ? View.VISIBLE
				: View.GONE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = (r - l);
		int currentLeft = 0;
		int currentTop = 0;

		if (animatedBackgroundView.getVisibility() == View.VISIBLE) {
			animatedBackgroundView.layout(0, 0,
					animatedBackgroundView.getMeasuredWidth(),
					animatedBackgroundView.getMeasuredHeight());
		}

		currentLeft = (width - coverImageView.getMeasuredWidth()) / 2;
		coverImageView.layout(currentLeft, currentTop, currentLeft
				+ coverImageView.getMeasuredWidth(), currentTop
				+ coverImageView.getMeasuredHeight());

		// The layer is given the cover's own bounds so it lines up exactly with the image.
		if (coverLayerView.getVisibility() == View.VISIBLE) {
			coverLayerView.layout(currentLeft, currentTop, currentLeft
					+ coverImageView.getMeasuredWidth(), currentTop
					+ coverImageView.getMeasuredHeight());
		}

		// The black view spans the whole header so that setBlackAlpha can dim all of it.
		blackAlphaView.layout(0, 0, width, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// The minimum height is used as an upper limit on the cover's height, not as a floor.
		int minHeight = getMinimumHeight();

		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		// In portrait the cover fills the whole width; in landscape it is narrower and leaves
		// space on both sides for the background.
		int coverWidth = width;
		if (isLandscape) {
			// In landscape the cover width is the full width divided by the golden ratio
			coverWidth = (int) (width / GenericConst.GOLDEN_RATIO);
		}

		coverImageView.measure(
				MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.AT_MOST));

		// Every other child is sized to this height, and so is the header itself; the parent's
		// height spec is never read.
		int height = coverImageView.getMeasuredHeight();

		if (animatedBackgroundView.getVisibility() == View.VISIBLE) {
			animatedBackgroundView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		}

		if (coverLayerView.getVisibility() == View.VISIBLE) {
			coverLayerView.measure(MeasureSpec.makeMeasureSpec(
					coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		blackAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		setMeasuredDimension(
				width,
				height);
	}

	/**
	 * Takes a View alpha, where 0 leaves the header undimmed and 1 makes the black view fully
	 * opaque.
	 */
	public void setBlackAlpha(float alpha) {
		blackAlphaView.setAlpha(alpha);
	}
}
