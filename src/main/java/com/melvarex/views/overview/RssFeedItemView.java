/*
 * A hand-laid-out feed cell: an image across the top, an optional lock badge on the image's
 * top-right corner, a title beneath, and a time label pinned to the bottom-right. fillViewWithData
 * copies one RssFeedItemViewAdapter into the children and loads the image with Glide. onMeasure
 * derives every size from the view's minimum height, and onLayout positions children from those
 * measured sizes. The child references come from onFinishInflate, so the view must be inflated
 * from a layout with those ids before it is bound or measured.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class RssFeedItemView extends ViewGroup {

	private TextView titleTextView, timeTextView;
	private ImageView contentImageView, lockerImageView;

	// The field holds the same view passed to super, so binding code can call fillViewWithData
	// without casting itemView.
	public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder {

		public RssFeedItemView rssFeedItemViewHolder;

		public RssFeedItemViewHolder(RssFeedItemView rssFeedItemViewHolder) {
			super(rssFeedItemViewHolder);
			this.rssFeedItemViewHolder = rssFeedItemViewHolder;
		}
	}

	// Plain value object for one item; equality looks only at title, so entries that differ just
	// in image, time or lock state compare equal.
	public static class RssFeedItemViewAdapter {

		public String title, imageUrl, time;
		public boolean isLockerVisible;

		@Override
		public boolean equals(Object obj) {
			// Comparing getClass rejects subclasses as well as other types.
			if (getClass() != obj.getClass()) {
				return false;
			}

			RssFeedItemViewAdapter rssFeedItemViewAdapter = (RssFeedItemViewAdapter) obj;
			return TextUtils.equals(rssFeedItemViewAdapter.title, title);
		}
	}

	public RssFeedItemView(@NonNull Context context) {
		super(context);
	}

	public RssFeedItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public RssFeedItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void fillViewWithData(RssFeedItemViewAdapter rssFeedItemViewAdapter) {
		titleTextView.setText(rssFeedItemViewAdapter.title);

		if (Utils.isEmptyString(rssFeedItemViewAdapter.imageUrl)) {
			contentImageView.setVisibility(GONE);
		} else {
			contentImageView.setVisibility(VISIBLE);
			// Using the application context ties the Glide request to the application rather than
			// the activity; thumbnail(.5F) first shows a half-size version while the full image
			// loads.
			Glide.with(getContext().getApplicationContext())
					.load(rssFeedItemViewAdapter.imageUrl)
					.listener(new ImageRequestListener(getContext()))
					.thumbnail(.5F)
					.into(contentImageView);
		}

		// The visibility set here is what onMeasure and onLayout read to reserve title width and
		// place the badge.
		if (rssFeedItemViewAdapter.isLockerVisible) {
			lockerImageView.setVisibility(VISIBLE);
		} else {
			lockerImageView.setVisibility(GONE);
		}

		timeTextView.setText(rssFeedItemViewAdapter.time);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleTextView = findViewById(R.id.title_text_view);
		contentImageView = findViewById(R.id.content_image_view);
		lockerImageView =  findViewById(R.id.locker_image_view);
		timeTextView = findViewById(R.id.time_text_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int viewWidth = r - l;
		int viewHeight = b - t;

		// The image is centered horizontally and flush with the top edge.
		int contentImageViewLeft = (viewWidth - contentImageView.getMeasuredWidth()) / 2;
		int contentImageViewTop = 0;
		int contentImageViewRight = contentImageViewLeft + contentImageView.getMeasuredWidth();
		int contentImageViewBottom = contentImageViewTop + contentImageView.getMeasuredHeight();

		contentImageView.layout(contentImageViewLeft, contentImageViewTop, contentImageViewRight, contentImageViewBottom);

		if (lockerImageView.getVisibility() == View.VISIBLE) {
			// The badge shares the image's top and right edges, so it overlaps the image's corner.
			int lockerImageViewRight = contentImageView.getRight();
			int lockerImageViewLeft = lockerImageViewRight - lockerImageView.getMeasuredWidth();
			int lockerImageViewTop = contentImageView.getTop();
			int lockerImageViewBottom = lockerImageViewTop + lockerImageView.getMeasuredHeight();

			lockerImageView.layout(lockerImageViewLeft, lockerImageViewTop, lockerImageViewRight, lockerImageViewBottom);
		}

		// The title lines up with the image's left edge, 10 dp below it.
		int titleTextViewLeft = contentImageView.getLeft();
		int titleTextViewTop = contentImageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
		int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();

		titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

		if (timeTextView.getVisibility() == View.VISIBLE) {
			// The time sits 10 dp in from the right edge and flush with the bottom.
			int timeTextViewRight = viewWidth - Utils.convertDpToPx(getContext(), 10);
			int timeTextViewLeft = timeTextViewRight - timeTextView.getMeasuredWidth();
			int timeTextViewTop = viewHeight - timeTextView.getMeasuredHeight();
			int timeTextViewBottom = viewHeight;

			timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Incoming measure specs are ignored, so the minimum height alone fixes the cell size; a
		// minimum height of 0 gives a 0 by 0 cell.
		int minimumHeight = getMinimumHeight();

		// Width follows the golden ratio of the minimum height
		int maximumWidth = (int) (minimumHeight * GenericConst.GOLDEN_RATIO) * 95 / 100;

		// The badge width used here comes from the previous measure pass, because the badge itself
		// is measured further down.
		int titleMaximumWidth = maximumWidth;
		if (lockerImageView.getVisibility() == View.VISIBLE) {
			titleMaximumWidth -= lockerImageView.getMeasuredWidth();
		}

		// Title width is capped at 95% of the remaining width, and its height is left free.
		titleTextView.measure(MeasureSpec.makeMeasureSpec(titleMaximumWidth * 95 / 100, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The image gets the smaller of minimumHeight / 1.3 and what is left after the title plus
		// 20 dp, e.g. 260 px, 60 px title and 40 px spacing give min(200, 160) = 160.
		int maximumImageHeight = (int) (minimumHeight / 1.3);
		int maximumImageAcceptableHeight = minimumHeight - (titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20));

		if (maximumImageHeight > maximumImageAcceptableHeight) {
			maximumImageHeight = maximumImageAcceptableHeight;
		}

		contentImageView.measure(MeasureSpec.makeMeasureSpec(maximumWidth * 95 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(maximumImageHeight, MeasureSpec.EXACTLY));

		if (lockerImageView.getVisibility() == View.VISIBLE) {
			lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 27), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 27), MeasureSpec.EXACTLY));
		}

		if (timeTextView.getVisibility() == View.VISIBLE) {
			timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		// The final size is the width derived above and exactly the minimum height.
		setMeasuredDimension(maximumWidth,
				minimumHeight);
	}
}
