/*
 * Lays out a fixed-size shortcut tile made of four children found after inflation: a coloured
 * panel, a "see more" label with an icon below it, and a bottom caption. Sizes come from the
 * view's minimum width and height, not from the parent's measure specs. onMeasure sizes the
 * children from those minimums, and onLayout then places them from the bottom up, so that each
 * position depends on the child placed before it. The nested view holder adds nothing to the issue
 * cover view holder it extends.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class ShortcutCoverView extends ViewGroup {

	private View coloredView;
	private TextView seeMoreTextView;
	private ImageView iconImageView;
	private TextView emptyTextView;

	public ShortcutCoverView(Context context) {
		super(context);
	}

	public ShortcutCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShortcutCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.coloredView = this.findViewById(R.id.colored_view);
		this.seeMoreTextView = (TextView) this.findViewById(R.id.see_more_text_view);
		this.iconImageView = (ImageView) this.findViewById(R.id.icon_view);
		this.emptyTextView = (TextView) this.findViewById(R.id.empty_text_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int coloredViewHSpace = 0;
		int coloredViewVSpace = 0;

		int iconImageViewHSpace = 0;
		int iconImageViewVSpace = 0;

		int seeMoreTextViewHSpace = 0;
		int seeMoreTextViewVSpace = 0;

		// All child coordinates are relative to this view, so its own height is the bottom edge.
		int itemHeight = b - t;

		// Centres the caption horizontally. A 200 px wide view with a 100 px caption puts it from
		// 50 to 150, touching the bottom edge.
		int emptyTextViewHSpace = (r - l - this.emptyTextView.getMeasuredWidth()) / 2;

		int emptyTextViewRight = emptyTextViewHSpace + this.emptyTextView.getMeasuredWidth();
		int emptyTextViewBottom = itemHeight - emptyTextView.getMeasuredHeight();

		this.emptyTextView.layout(emptyTextViewHSpace, emptyTextViewBottom, emptyTextViewRight, itemHeight);

		coloredViewHSpace = 0;
		// The coloured panel is left-aligned and ends 9 dp above the caption's top, so its top is
		// that point minus its own height.
		coloredViewVSpace = this.emptyTextView.getTop()  - Utils.convertDpToPx(this.getContext(), 9);
		coloredViewVSpace = coloredViewVSpace - this.coloredView.getMeasuredHeight();

		int coloredViewRight = coloredViewHSpace + coloredView.getMeasuredWidth();
		int coloredViewBottom = coloredViewVSpace + coloredView.getMeasuredHeight();

		this.coloredView.layout(coloredViewHSpace, coloredViewVSpace, coloredViewRight, coloredViewBottom);

		// Combined height of see more text and icon, centered in the colored view
		int seeMoreTextViewHeight = this.seeMoreTextView.getMeasuredHeight() + this.iconImageView.getMeasuredHeight() + Utils.convertDpToPx(this.getContext(), 8);

		// Centres the label horizontally inside the coloured panel.
		seeMoreTextViewHSpace = this.coloredView.getLeft() + ((this.coloredView.getMeasuredWidth() - this.seeMoreTextView.getMeasuredWidth()) / 2);
		// Centres the label-plus-icon stack vertically in the panel, counting 8 dp of spacing,
		// although the icon below is placed 5 dp under the label.
		seeMoreTextViewVSpace = this.coloredView.getTop() + ((this.coloredView.getMeasuredHeight() - seeMoreTextViewHeight) / 2);

		int seeMoreTextViewRight = seeMoreTextViewHSpace + this.seeMoreTextView.getMeasuredWidth();
		int seeMoreTextViewBottom = seeMoreTextViewVSpace + this.seeMoreTextView.getMeasuredHeight();

		this.seeMoreTextView.layout(seeMoreTextViewHSpace, seeMoreTextViewVSpace, seeMoreTextViewRight, seeMoreTextViewBottom);

		iconImageViewHSpace = this.coloredView.getLeft() + ((this.coloredView.getMeasuredWidth() - this.iconImageView.getMeasuredWidth()) / 2);
		// The icon hangs from the label's bottom edge, so the label must be laid out first.
		iconImageViewVSpace = this.seeMoreTextView.getBottom() + Utils.convertDpToPx(this.getContext(), 5);

		int iconViewRight = iconImageViewHSpace + this.iconImageView.getMeasuredWidth();
		int iconViewBottom = iconImageViewVSpace + this.iconImageView.getMeasuredHeight();

		this.iconImageView.layout(iconImageViewHSpace, iconImageViewVSpace, iconViewRight, iconViewBottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored; a minimum width and height must be set, or every
		// child measures to zero.
		int measuredWidth = this.getMinimumWidth();
		int measuredHeight = this.getMinimumHeight();

		// A 200 px minimum width gives a 184 px panel width.
		int targetWidth = measuredWidth * 92 / 100;

		// The panel height is a fixed multiple of its width: a 184 px width gives (int) 249.44 =
		// 249 px.
		this.coloredView.measure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (targetWidth * 1.3556701), MeasureSpec.EXACTLY));
		// The label may wrap within 95% of the panel width (174 px for a 184 px panel), and its
		// height is unbounded.
		this.seeMoreTextView.measure(MeasureSpec.makeMeasureSpec(targetWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Icon width is the colored view width divided by the golden ratio
		this.iconImageView.measure(MeasureSpec.makeMeasureSpec((int) (this.coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (this.coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
		// The caption takes its natural size; onLayout centres it even if it is wider than this
		// view.
		this.emptyTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The tile reports exactly its minimum size.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/*
	** ViewHolder
	 */
	public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {
		/**
		 * Adds no members; the constructor only passes the item view to its superclass.
		 */
		public ShortcutCoverViewHolder(View itemView) {
			super(itemView);

		}
	}
}
