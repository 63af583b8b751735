/*
 * Lays out an issue's details page as one vertical stack: a centred title and date, then up to two
 * icon-and-label pairs sharing one row, then three horizontal cover lists. The child views are
 * looked up by id in onFinishInflate, so every other method relies on inflation having finished.
 * Callers reveal the lists with the show methods and then pass an IssueDetailsViewAdapter to
 * fillViewWithData, which fills only the parts that are visible. onMeasure sizes the children and
 * adds up a total height from the same dp gaps that onLayout then uses to place each child from
 * the top down.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;

public class IssueDetailsContentView extends ViewGroup {

	/**
	 * Each child field is null until onFinishInflate binds it from the inflated layout.
	 */
	private TextView issueTitleTextView;
	private TextView issueDateTextView;

	private ImageView enrichmentIconImageView;
	private TextView enrichedTextView;

	private ImageView reflowIconImageView;
	private TextView reflowTextView;

	private HorizontalCoverListWidget extractsHorizontalListView;
	private HorizontalCoverListWidget supplementsHorizontalListView;
	private HorizontalCoverListWidget suggestionsHorizontalListView;

	public IssueDetailsContentView(Context context) {
		super(context);
	}

	public IssueDetailsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueDetailsContentView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Copies the adapter's text straight into the title and date views and uses its flags and list
	 * adapters to decide what else appears.
	 */
	protected void fillViewWithData(IssueDetailsViewAdapter viewAdapter) {
		issueTitleTextView.setText(viewAdapter.title);
		issueDateTextView.setText(viewAdapter.date);

		// A true flag only makes the pair visible; a false flag leaves the pair with whatever
		// visibility it already had, so this call never hides a pair.
		if (viewAdapter.enrichmentAvailable) {
			enrichmentIconImageView.setVisibility(View.VISIBLE);
			enrichedTextView.setVisibility(View.VISIBLE);
		}

		if (viewAdapter.reflowAvailable) {
			reflowIconImageView.setVisibility(View.VISIBLE);
			reflowTextView.setVisibility(View.VISIBLE);
		}

		// A list gets its data only if it is already visible, so the matching show method has to
		// be called before this method, or that list stays empty.
		if (extractsHorizontalListView.getVisibility() == View.VISIBLE) {
			extractsHorizontalListView
					.fillViewWithData(viewAdapter.extractsHorizontalCoverListAdapter);
		}

		if (supplementsHorizontalListView.getVisibility() == View.VISIBLE) {
			supplementsHorizontalListView
					.fillViewWithData(viewAdapter.supplementsHorizontalCoverListAdapter);
		}

		if (suggestionsHorizontalListView.getVisibility() == View.VISIBLE) {
			suggestionsHorizontalListView
					.fillViewWithData(viewAdapter.suggestionsHorizontalCoverListAdapter);
		}
	}

	/**
	 * The list getters let the package and subclasses reach the list widgets directly, for example
	 * to set them up beyond what fillViewWithData does.
	 */
	protected HorizontalCoverListWidget getExtractsHorizontalListView() {
		return extractsHorizontalListView;
	}

	protected HorizontalCoverListWidget getSuggestionsHorizontalListView() {
		return suggestionsHorizontalListView;
	}

	protected HorizontalCoverListWidget getSupplementsHorizontalListView() {
		return supplementsHorizontalListView;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		issueTitleTextView = (TextView) findViewById(R.id.issue_title_text_view);
		issueDateTextView = (TextView) findViewById(R.id.issue_date_text_view);

		enrichmentIconImageView = (ImageView) findViewById(R.id.enrichment_icon_image_view);
		enrichedTextView = (TextView) findViewById(R.id.enriched_text_view);

		reflowIconImageView = (ImageView) findViewById(R.id.reflow_icon_image_view);
		reflowTextView = (TextView) findViewById(R.id.reflow_text_view);

		extractsHorizontalListView = (HorizontalCoverListWidget) findViewById(R.id.extracts_view);
		supplementsHorizontalListView = (HorizontalCoverListWidget) findViewById(R.id.supplements_view);
		suggestionsHorizontalListView = (HorizontalCoverListWidget) findViewById(R.id.suggestions_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are relative to this view, and each child is placed with the size onMeasure
		// gave it.
		int width = r - l;

		int currentTop = 0;
		int currentLeft = 0;

		currentLeft = (width - issueTitleTextView.getMeasuredWidth()) / 2;
		// The 20dp top margin matches the starting value of totalHeight in onMeasure.
		currentTop += Utils.convertDpToPx(getContext(), 20);
		issueTitleTextView.layout(currentLeft, currentTop, currentLeft
				+ issueTitleTextView.getMeasuredWidth(), currentTop
				+ issueTitleTextView.getMeasuredHeight());

		currentLeft = (width - issueDateTextView.getMeasuredWidth()) / 2;
		currentTop = issueTitleTextView.getBottom()
				+ Utils.convertDpToPx(getContext(), 5);
		issueDateTextView.layout(currentLeft, currentTop, currentLeft
				+ issueDateTextView.getMeasuredWidth(), currentTop
				+ issueDateTextView.getMeasuredHeight());

		// An icon plus a gap of a quarter of its width plus the label: a 60px icon and a 100px
		// label give 60 * 125 / 100 + 100 = 175.
		int iconTextWidth = (enrichmentIconImageView.getMeasuredWidth() * 125)
				/ 100 + enrichedTextView.getMeasuredWidth();
		// By default the enrichment pair is centred in the left half: at width 720 the left edge
		// is (360 - 175) / 2 = 92.
		currentLeft = (width / 2 - iconTextWidth) / 2;
		
		// With no reflow pair beside it, the enrichment pair is centred on the full width instead,
		// at (720 - 175) / 2 = 272.
		if (reflowIconImageView.getVisibility() != View.VISIBLE) {
			currentLeft = (width - iconTextWidth) / 2;
		}
		
		currentTop = issueDateTextView.getBottom();

		if (enrichmentIconImageView.getVisibility() == View.VISIBLE) {
			currentTop = currentTop
					+ Utils.convertDpToPx(getContext(), 10);
		}
		
		enrichmentIconImageView.layout(currentLeft, currentTop, currentLeft
				+ enrichmentIconImageView.getMeasuredWidth(), currentTop
				+ enrichmentIconImageView.getMeasuredHeight());

		currentLeft = enrichmentIconImageView.getRight()
				+ ((enrichmentIconImageView.getMeasuredWidth() * 25) / 100);
		// The label is centred vertically on the icon: a 60px icon with a 40px label puts the
		// label 10px below the icon's top.
		currentTop = enrichmentIconImageView.getTop()
				+ (enrichmentIconImageView.getMeasuredHeight() - enrichedTextView
						.getMeasuredHeight()) / 2;
		enrichedTextView.layout(currentLeft, currentTop, currentLeft
				+ enrichedTextView.getMeasuredWidth(), currentTop
				+ enrichedTextView.getMeasuredHeight());

		iconTextWidth = (reflowIconImageView.getMeasuredWidth() * 125) / 100
				+ reflowTextView.getMeasuredWidth();
		// The reflow pair is centred in the right half: with the same sizes at width 720 its left
		// edge is 360 + 92 = 452.
		currentLeft = (width / 2)
				+ ((width / 2 - iconTextWidth) / 2);
				
		// With no enrichment pair, the reflow pair is centred on the full width instead.
		if (enrichmentIconImageView.getVisibility() != View.VISIBLE) {
			currentLeft = (width - iconTextWidth) / 2;
		}
		
		currentTop = issueDateTextView.getBottom();
		
		if (reflowIconImageView.getVisibility() == View.VISIBLE) {
			currentTop = currentTop
					+ Utils.convertDpToPx(getContext(), 10);
		}
		
		reflowIconImageView.layout(currentLeft, currentTop, currentLeft
				+ reflowIconImageView.getMeasuredWidth(), currentTop
				+ reflowIconImageView.getMeasuredHeight());

		currentLeft = reflowIconImageView.getRight()
				+ ((reflowIconImageView.getMeasuredWidth() * 25) / 100);

		currentTop = reflowIconImageView.getTop()
				+ (reflowIconImageView.getMeasuredHeight() - reflowTextView
						.getMeasuredHeight()) / 2;
		reflowTextView.layout(currentLeft, currentTop, currentLeft
				+ reflowTextView.getMeasuredWidth(), currentTop
				+ reflowTextView.getMeasuredHeight());

		currentLeft = (width - extractsHorizontalListView.getMeasuredWidth()) / 2;
		
		// The lists start below the icon row if either icon is showing, and otherwise directly
		// below the date.
		if (enrichmentIconImageView.getVisibility() == View.VISIBLE) {
			currentTop = enrichmentIconImageView.getBottom();
		} else if (reflowIconImageView.getVisibility() == View.VISIBLE) {
			currentTop = reflowIconImageView.getBottom();
		} else {
			currentTop = issueDateTextView.getBottom();
		}
		
		// The 20dp gap before the extracts list, and the 10dp gap before the supplements list, are
		// added only when that list is visible, which matches onMeasure.
		if (extractsHorizontalListView.getVisibility() == View.VISIBLE) {
			currentTop = currentTop
					+ Utils.convertDpToPx(getContext(), 20);
		}
		
		extractsHorizontalListView.layout(currentLeft, currentTop, currentLeft
				+ extractsHorizontalListView.getMeasuredWidth(), currentTop
				+ extractsHorizontalListView.getMeasuredHeight());

		currentLeft = (width - supplementsHorizontalListView.getMeasuredWidth()) / 2;
		currentTop = extractsHorizontalListView.getBottom();
		
		if (supplementsHorizontalListView.getVisibility() == View.VISIBLE) {
			currentTop = currentTop
					+ Utils.convertDpToPx(getContext(), 10);
		}
		
		supplementsHorizontalListView.layout(currentLeft, currentTop,
				currentLeft + supplementsHorizontalListView.getMeasuredWidth(),
				currentTop
						+ supplementsHorizontalListView.getMeasuredHeight());

		// The suggestions list is always placed 10dp below the bottom of the supplements list,
		// whether or not either list is visible.
		currentLeft = (width - suggestionsHorizontalListView.getMeasuredWidth()) / 2;
		currentTop = supplementsHorizontalListView.getBottom()
				+ Utils.convertDpToPx(getContext(), 10);
		suggestionsHorizontalListView.layout(currentLeft, currentTop,
				currentLeft + suggestionsHorizontalListView.getMeasuredWidth(),
				currentTop + suggestionsHorizontalListView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the width is taken from the parent; the height this view reports is built up from
		// its children.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// totalHeight collects the fixed dp gaps first; the children's measured heights are added
		// at the end.
		int totalHeight = Utils.convertDpToPx(getContext(), 20);

		// The title may wrap within the width, while the date and
		// the icon labels take their natural size.
		issueTitleTextView.measure(MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		totalHeight += Utils.convertDpToPx(getContext(), 5);

		issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Each visible icon is forced to a 30dp square, and its label takes its natural size.
		if (enrichmentIconImageView.getVisibility() == View.VISIBLE) {
			enrichmentIconImageView.measure(
					MeasureSpec.makeMeasureSpec(
							Utils.convertDpToPx(getContext(), 30),
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							Utils.convertDpToPx(getContext(), 30),
							MeasureSpec.EXACTLY));

			enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		if (reflowIconImageView.getVisibility() == View.VISIBLE) {
			reflowIconImageView.measure(
					MeasureSpec.makeMeasureSpec(
							Utils.convertDpToPx(getContext(), 30),
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							Utils.convertDpToPx(getContext(), 30),
							MeasureSpec.EXACTLY));

			reflowTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		// Each visible list fills the full width and picks its own height; each one also adds its
		// gap above it.
		if (extractsHorizontalListView.getVisibility() == View.VISIBLE) {
			extractsHorizontalListView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += Utils.convertDpToPx(getContext(), 20);
		}

		if (supplementsHorizontalListView.getVisibility() == View.VISIBLE) {
			supplementsHorizontalListView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += Utils.convertDpToPx(getContext(), 10);

		}

		if (suggestionsHorizontalListView.getVisibility() == View.VISIBLE) {
			suggestionsHorizontalListView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += Utils.convertDpToPx(getContext(), 10);
		}

		// Both pairs share one row, so only one icon height is counted: the enrichment icon's if
		// it is visible, otherwise the reflow icon's.
		int iconsHeight = 0;
		
		if(enrichmentIconImageView.getVisibility() == View.VISIBLE){
			iconsHeight = enrichmentIconImageView.getMeasuredHeight();
		}
		
		if(iconsHeight == 0){
			if(reflowIconImageView.getVisibility() == View.VISIBLE){
				iconsHeight = reflowIconImageView.getMeasuredHeight();
			}
		}
		
		if(iconsHeight > 0){
			totalHeight += Utils.convertDpToPx(getContext(), 10);
		}
		
		// With 2px per dp, a title of 80, a date of 40, a 60px icon row and a visible 200px
		// extracts list, the total is 40 + 10 + 40 + 20 + 80 + 40 + 60 + 200 = 490.
		totalHeight += issueTitleTextView.getMeasuredHeight()
				+ issueDateTextView.getMeasuredHeight() + iconsHeight
				+ extractsHorizontalListView.getMeasuredHeight()
				+ supplementsHorizontalListView.getMeasuredHeight()
				+ suggestionsHorizontalListView.getMeasuredHeight();

		setMeasuredDimension(width, totalHeight);
	}

	/**
	 * The show methods only change visibility; a list shown this way takes space at the next
	 * measure and gets data at the next fillViewWithData.
	 */
	protected void showExtractsList() {
		extractsHorizontalListView.setVisibility(View.VISIBLE);
	}

	protected void showSuggestionList() {
		suggestionsHorizontalListView.setVisibility(View.VISIBLE);
	}

	protected void showSupplementList() {
		supplementsHorizontalListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Plain data holder read by fillViewWithData; each list adapter is used only if its list is
	 * visible.
	 */
	public static class IssueDetailsViewAdapter {

		public String title;
		public String date;

		public boolean enrichmentAvailable;
		public boolean reflowAvailable;

		public HorizontalCoverListWidget.HorizontalCoverListAdapter extractsHorizontalCoverListAdapter;
		public HorizontalCoverListWidget.HorizontalCoverListAdapter supplementsHorizontalCoverListAdapter;
		public HorizontalCoverListWidget.HorizontalCoverListAdapter suggestionsHorizontalCoverListAdapter;
	}
}
