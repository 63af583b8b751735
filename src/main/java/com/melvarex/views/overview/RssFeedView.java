/*
 * A white card showing a title, an optional more button, a separator line filling the gap between
 * them, and a horizontally scrolling RecyclerView of feed items. initView inflates the children
 * and wires the list with a horizontal layout manager, an adapter over a list this view owns, an
 * item touch listener and a snap helper. setFeedItemViewAdapterList refreshes that shared list in
 * place. Item taps and the more button go to a weakly held callback. onMeasure sizes the card from
 * the parent width and device type, and onLayout positions every child by hand.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.RssFeedItemView.RssFeedItemViewAdapter;
import com.melvarex.views.widget.StartSnapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends CardView {

	private RecyclerView recyclerView;
	private RssFeedListHorizontalAdapter rssFeedListHorizontalAdapter;
	private TextView titleTextView, moreButtonView;
	private View separatorView;
	/**
	 * The same instance is given to the adapter in initView, so it must be changed in place, never
	 * reassigned, for the adapter to see updates.
	 */
	private List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList;
	private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (rssFeedViewCallbackWeakReference.get() != null) {
				// Reads the URL from this card's tag, not the button's; the owner must set the tag
				// first, since a null tag throws NullPointerException here.
				String feedUrl = getTag().toString();

				rssFeedViewCallbackWeakReference.get().onPlusButtonClicked(feedUrl);
			}
		}
	};

	private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (rssFeedViewCallbackWeakReference.get() != null) {
				rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
			}
		}

		// Long presses do nothing.
		@Override
		public void onItemLongClick(View view, int position){}
	};

	public RssFeedView(@NonNull Context context) {
		super(context);
		initView();
	}

	public RssFeedView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RssFeedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// With attachToRoot true, the inflated children become children of this card, which lets
		// the findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);

		titleTextView = findViewById(R.id.title_text_view);
		separatorView = findViewById(R.id.separator_line_view);
		moreButtonView = findViewById(R.id.more_button);
		moreButtonView.setOnClickListener(onClickListener);

		setCardBackgroundColor(Color.WHITE);

		recyclerView = findViewById(R.id.recycler_view);
		// Tells the RecyclerView that adapter changes do not alter its own size, so data updates
		// skip a full relayout of the card.
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);

		rssFeedItemViewAdapterList = new ArrayList<>();

		rssFeedListHorizontalAdapter = new RssFeedListHorizontalAdapter(rssFeedItemViewAdapterList);
		recyclerView.setAdapter(rssFeedListHorizontalAdapter);

		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);

		StartSnapHelper startSnapHelper = new StartSnapHelper();
		startSnapHelper.attachToRecyclerView(recyclerView);

		// An empty reference rather than null, so the listeners can call get() before
		// setRssFeedViewCallback is called.
		rssFeedViewCallbackWeakReference = new WeakReference<>(null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int viewWidth = r - l;

		// The more button sits 6 dp from the right edge and 10 dp from the top.
		if (moreButtonView.getVisibility() == View.VISIBLE) {
			int moreButtonViewRight = viewWidth - Utils.convertDpToPx(getContext(), 6);
			int moreButtonViewLeft = moreButtonViewRight - moreButtonView.getMeasuredWidth();
			int moreButtonViewTop = Utils.convertDpToPx(getContext(), 10);
			int moreButtonViewBottom = moreButtonViewTop + moreButtonView.getMeasuredHeight();

			moreButtonView.layout(moreButtonViewLeft, moreButtonViewTop, moreButtonViewRight, moreButtonViewBottom);
		}

		int titleTextViewLeft = Utils.convertDpToPx(getContext(), 15);
		int titleTextViewTop = Utils.convertDpToPx(getContext(), 10);

		if (moreButtonView.getVisibility() == View.VISIBLE) {
			// With the button shown, the title is vertically centered on it, e.g. button top 30
			// and height 100 with a 60 px title give 30 + 20 = 50.
			titleTextViewTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
		}

		int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
		int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();

		titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

		// The separator starts 10 dp right of the title at the title's vertical middle, so its 1
		// dp line runs level with the text.
		int separatorViewLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
		int separatorViewTop = titleTextView.getTop() + (titleTextView.getMeasuredHeight() / 2);
		int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
		int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();

		separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

		int recyclerViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);

		// The list starts at the left edge, 15 dp below the title.
		recyclerView.layout(0, recyclerViewTop, 0 + recyclerView.getMeasuredWidth(), recyclerViewTop + recyclerView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Only the size of the width spec is used and its mode is ignored; the card takes 97% of
		// it.
		int maximumWidth = parentWidth * 97 / 100;

		if (moreButtonView.getVisibility() == View.VISIBLE) {
			moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		titleTextView.measure(MeasureSpec.makeMeasureSpec(maximumWidth * 7 / 10, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The separator takes the width left after title, button and 35 dp of spacing, clamped at
		// 0, e.g. 1000 - 500 - 150 - 105 = 245 at 3 pixels per dp.
		int separatorViewWidth = Math.max(0, maximumWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35));

		separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

		// Example: width 1020 gives 600; on a tablet with 3 columns that becomes 200. The compound
		// division by the ratio stores the result truncated back into the int.
		int maximumRecyclerViewHeight = (int) (maximumWidth / 1.7);

		// Tablets share the height between columns; phones in landscape shrink it by the golden ratio
		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			maximumRecyclerViewHeight /= getResources().getInteger(R.integer.rss_number_of_columns);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maximumRecyclerViewHeight /= GenericConst.GOLDEN_RATIO;
		}

		recyclerView.measure(MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(maximumRecyclerViewHeight, MeasureSpec.EXACTLY));

		// The 40 dp covers the 10 dp top gap, the 15 dp gap under the title, and 15 dp below the
		// list.
		int totalViewHeight = maximumRecyclerViewHeight + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);

		setMeasuredDimension(maximumWidth,
				totalViewHeight);
	}

	public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList) {
		// Clearing and refilling keeps the list object the adapter holds, and notifyDataSetChanged
		// then rebinds every item.
		if (!this.rssFeedItemViewAdapterList.isEmpty()) {
			this.rssFeedItemViewAdapterList.clear();
		}

		this.rssFeedItemViewAdapterList.addAll(rssFeedItemViewAdapterList);
		rssFeedListHorizontalAdapter.notifyDataSetChanged();
	}

	public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
		this.rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
	}

	public void setTitle(String title) {
		// A title that Utils.isEmptyString treats as empty leaves the current text unchanged.
		if (!Utils.isEmptyString(title)) {
			titleTextView.setText(title);
		}
	}

	public interface RssFeedViewCallback {
		void onItemClickedAtIndex(int position);
		void onPlusButtonClicked(@NonNull String rssFeedUrl);
	}

}
