/*
 * Lays out one thumbnail cell of the page strip: a thin selection bar, the page image below it
 * with a loading spinner centred on it, and the page number underneath. onMeasure takes every size
 * from the minimum height set by RailwayAdapter and ignores the incoming specs. onFinishInflate
 * resolves the child views by id, so they must exist before binding or measuring. fillViewWithData
 * starts an asynchronous Glide load and stores the alignment. onLayout then uses that alignment to
 * push the column left, right or to the centre of the cell.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class RailwayItemView extends ViewGroup
{
	/**
	 * Height-to-width ratio of the cell; the minimum height divided by this gives the cell's base
	 * width.
	 */
	private static final float VIEW_RATIO = 1.75f;
	private ImageView imageView;
	private TextView pageNumber;
	private ProgressBar thumbLoader;
	private View selectionIndicatorView;
	private ThumbnailAlignment thumbnailAlignment;

	public RailwayItemView(Context context)
	{
		super(context);
	}

	public RailwayItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RailwayItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void fillViewWithData(RailwayItemViewAdapter railwayItemViewAdapter)
	{
		selectionIndicatorView.setVisibility(railwayItemViewAdapter.isSelected ? VISIBLE : GONE);

		// The spinner is shown again on every bind because a recycled view may have hidden it for
		// an earlier page. The request listener hides it when the image is ready.
		thumbLoader.setVisibility(VISIBLE);

		// Loads from bytes read by GenericFileUtils with no disk cache but with memory caching,
		// and shows the placeholder until the image arrives. into(imageView) replaces any earlier
		// request on the same ImageView.
		Glide.with(getContext().getApplicationContext()).load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayItemViewAdapter.thumbFilePath))).listener(new RequestListener<Drawable>()
		{
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
			{
				// Returning false from both callbacks leaves Glide's normal handling in place, so
				// it still sets the result or failure drawable on the ImageView.
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
			{
				if (thumbLoader.getVisibility() == VISIBLE)
					thumbLoader.setVisibility(GONE);

				return false;
			}
		}).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)).into(imageView);

		pageNumber.setText(getContext().getString(R.string.page_number, railwayItemViewAdapter.pageNumber));

		// The alignment only takes effect on the next layout pass.
		thumbnailAlignment = railwayItemViewAdapter.thumbnailAlignment;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		selectionIndicatorView = findViewById(R.id.selection_indicator_view);
		imageView = findViewById(R.id.page_image_view);
		pageNumber = findViewById(R.id.page_number_text_view);
		thumbLoader = findViewById(R.id.thumbLoader);
		// Cells are centred until the first bind supplies an alignment.
		thumbnailAlignment = ThumbnailAlignment.CENTER;
	}

	@Override
	protected void onLayout(boolean changedSize, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;

		// Centred by default; for example, width 120 and image width 95 give left = 25 / 2 = 12
		// with integer division.
		int left = (width - imageView.getMeasuredWidth()) / 2;

		switch (thumbnailAlignment)
		{
			case CENTER:
				break;
			case TO_LEFT:
				left = 0;
				break;
			case TO_RIGHT:
				left = width - imageView.getMeasuredWidth();
				break;
		}

		int right = left + imageView.getMeasuredWidth();

		// One twentieth of the height serves as both the bar's top margin and the gap between bar
		// and image; a height of 700 gives 35.
		int top = height * 1 / 20;

		int bottom = top + selectionIndicatorView.getMeasuredHeight();

		selectionIndicatorView.layout(left, top, right, bottom);

		// Reads getBottom, so it must come after selectionIndicatorView.layout.
		top = selectionIndicatorView.getBottom() + top;


		bottom = top + imageView.getMeasuredHeight();

		imageView.layout(left, top, right, bottom);

		// Centres the spinner on the image rectangle, not on the whole cell.
		int x = left + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
		int y = top + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;

		thumbLoader.layout(x, y, x + thumbLoader.getMeasuredWidth(), y + thumbLoader.getMeasuredHeight());

		// The page number is centred under the image with a 10 dp gap.
		left = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
		top = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		right = left + pageNumber.getMeasuredWidth();
		bottom = top + pageNumber.getMeasuredHeight();

		pageNumber.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: a minimum height of 700 gives a view width of 400, an image width of 380 and an
		// image height of (int)(380 * 1.3556701) = 515. The margin is 400 / 15 = 26 in portrait,
		// for a measured width of 406, or 400 / 8 = 50 in landscape, for 430. A minimum height of
		// 0 gives a zero-width cell.
		int viewWidth = (int) (getMinimumHeight() / VIEW_RATIO);
		int measuredHeight = getMinimumHeight();

		int imageWidth = (int) (viewWidth * 0.95);

		selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY));

		imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (imageWidth * 1.3556701), MeasureSpec.EXACTLY));

		// UNSPECIFIED lets the page number take its natural text size.
		pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		thumbLoader.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY));

		int selectorMargin = viewWidth / 15;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			selectorMargin = viewWidth / 8;

		int measuredWidth = imageView.getMeasuredWidth() + selectorMargin;

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public static class RailwayItemViewHolder extends RecyclerView.ViewHolder
	{
		private RailwayItemView railwayItemView;

		/**
		 * The item view must be a RailwayItemView, as RailwayAdapter.onCreateViewHolder inflates.
		 */
		public RailwayItemViewHolder(@NonNull View itemView)
		{
			super(itemView);

			railwayItemView = (RailwayItemView) itemView;
		}

		public RailwayItemView getRailwayItemView()
		{
			return railwayItemView;
		}
	}

	/**
	 * Plain data carrier that RailwayFragment fills for each page and fillViewWithData reads.
	 */
	public static class RailwayItemViewAdapter
	{
		public String thumbFilePath;
		public int pageNumber;
		public boolean isSelected;
		public ThumbnailAlignment thumbnailAlignment;
	}

	public enum ThumbnailAlignment
	{
		TO_LEFT,
		TO_RIGHT,
		CENTER
	}
}
