/*
 * A white card with a header (title, optional description, separator line, "more" button) above a
 * horizontally scrolling list of issue covers. onMeasure and onLayout size and place those
 * children in code. Each constructor runs initView, then reads XML attributes when it has them,
 * then adds the cover spacing, so the spacing sees any cover size read from attributes. Callers
 * push content through fillViewWithData, which copies the entries of a HorizontalCoverListAdapter
 * into the list the recycler adapter was built on. Clicks on the more button and on covers are
 * forwarded with the widget's tag to a callback held only through a weak reference.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.cover.IssueCoverView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HorizontalCoverListWidget extends CardView {

    /****************************************************************
     *                                     MEMBER VARIABLES
     ****************************************************************/
    private TextView                                             descriptionTextView;
    /**
     * Last object passed to fillViewWithData; null until the first call, and returned as is by the
     * getter.
     */
    private HorizontalCoverListAdapter                           horizontalCoverListAdapter;
    /**
     * initView sets this to an empty reference, so the click listeners can call get() without a
     * null check on the field. A callback that nothing else holds can be collected, and clicks
     * then do nothing.
     */
    private WeakReference<HorizontalCoverListCallback>           horizontalCoverListCallbackWeakReference;
    /**
     * Same list instance that initView hands to IssuesHorizontalRecyclerAdapter. fillViewWithData
     * edits it in place, so reassigning this field would leave the recycler showing the old list.
     */
    private List<IssueCoverView.IssueCoverViewAdapter>           issueCoverViewAdaptersList;
    private IssuesHorizontalRecyclerAdapter                      issuesHorizontalRecyclerAdapter;
    private OnClickListener                                      onClickListener;
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener;
    private RecyclerView                                         recyclerView;
    /**
     * NORMAL unless the coverSize attribute picks another constant; SMALL shortens the list height
     * in onMeasure and narrows the spacing between covers.
     */
    private CoverSize                                            coverSize;
    private View                                                 separatorView;
    private TextView                                             moreButtonView;
    private TextView                                             titleTextView;

    // Listeners are created before any constructor runs initView()
    {
        // The owner must set a tag under R.string.view_tag_key before clicks arrive, because its
        // toString() is taken whenever a callback is present.
        onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (horizontalCoverListCallbackWeakReference.get() != null) {
                    String widgetTag = getTag(R.string.view_tag_key).toString();
                    horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked(widgetTag);
                }
            }
        };

        // The index comes from RecyclerItemClickListener and is passed on unchanged with the
        // widget tag; long clicks below are ignored.
        onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                if (horizontalCoverListCallbackWeakReference.get() != null) {
                    String widgetTag = getTag(R.string.view_tag_key).toString();
                    horizontalCoverListCallbackWeakReference.get().
                        onItemClickedAtIndex(widgetTag, index);
                }
            }

            @Override
            public void onItemLongClick(View view, int index) {

            }
        };
    }

    /****************************************************************
     *                                     CONSTRUCTOR(S)
     ****************************************************************/
    public HorizontalCoverListWidget(Context context) {
        super(context);

        // Without attributes coverSize stays NORMAL, so the spacing is the phone or tablet value.
        initView();
        addHorizontalSpacingBetweenCovers();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        // Must follow initView, since it writes into the text views and button that initView looks
        // up.
        readAttributes(context, attrs, 0);

        // Runs after readAttributes because the spacing depends on coverSize.
        addHorizontalSpacingBetweenCovers();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        readAttributes(context, attrs, defStyleAttr);
        addHorizontalSpacingBetweenCovers();
    }

    /**
     * Reads the title, description, more button and cover size attributes; runs after initView.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The TypedArray is recycled in the finally block even if reading an attribute throws.
        TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.HorizontalCoverListWidget, defStyleAttr, 0
        );
        try {
            // Set unconditionally, so a missing title attribute leaves the title empty.
            titleTextView.setText(a.getString(R.styleable.HorizontalCoverListWidget_title));
            // An empty or missing description leaves the description view as inflated.
            setDescriptionText(a.getString(R.styleable.HorizontalCoverListWidget_description));

            // The more button defaults to visible when the attribute is absent.
            boolean moreButtonVisible = a.getBoolean(R.styleable
                .HorizontalCoverListWidget_moreButton, true);
            moreButtonView.setVisibility(moreButtonVisible ? VISIBLE : GONE);
            // The integer is used as an index into CoverSize.values(). A value outside that range
            // is ignored and the NORMAL set by initView stays.
            int coverSizeIntValue = a.getInt(R.styleable.HorizontalCoverListWidget_coverSize, 1);
            if (coverSizeIntValue >= 0 && coverSizeIntValue < CoverSize.values().length) {
                coverSize = CoverSize.values()[coverSizeIntValue];
            }
        }
        finally {
            a.recycle();
        }
    }

    /*************************************************************************************
     *                                     PUBLIC METHODS
     *************************************************************************************/
    public IssueCoverView getCoverViewAtIndex(int index) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, for
        // example a cover scrolled off screen. The cast assumes the recycler adapter creates
        // IssueViewHolder instances.
        IssueCoverView.IssueViewHolder viewHolder =
            (IssueCoverView.IssueViewHolder) recyclerView
                .findViewHolderForAdapterPosition(index);

        if (viewHolder == null) return null;

        return viewHolder.getIssueCoverView();
    }

    public HorizontalCoverListAdapter getHorizontalCoverListAdapter() {
        return horizontalCoverListAdapter;
    }

    public void fillViewWithData(HorizontalCoverListAdapter horizontalCoverListAdapter) {
        this.horizontalCoverListAdapter = horizontalCoverListAdapter;

        // An empty title keeps whatever is shown, such as the XML title.
        if (!Utils.isEmptyString(horizontalCoverListAdapter.title)) {
            titleTextView.setText(horizontalCoverListAdapter.title);
        }

        // Like the title, the description is only ever replaced or shown, never cleared or hidden
        // by later data.
        setDescriptionText(horizontalCoverListAdapter.description);
        issuesHorizontalRecyclerAdapter.setShortcutViewShown(horizontalCoverListAdapter
            .isShortcutViewShown);

        // The list references the recycler adapter holds are refilled in place. Entries added to
        // the source adapter afterwards appear only after another call.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        issueCoverViewAdaptersList.addAll(horizontalCoverListAdapter.getCoverViewAdaptersList());
        // A full refresh, since the whole content may have changed.
        issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    public void setHorizontalCoverListCallback(HorizontalCoverListCallback
                                                   horizontalCoverListCallback) {
        horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /*************************************************************************************
     *                                     PROTECTED METHODS
     *************************************************************************************/
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed relative to this view, so only the width of the bounds matters.
        int elementWidth = right - left;

        // The more button sits 6dp in from the right edge and 10dp down, at its measured size.
        if (moreButtonView.getVisibility() == VISIBLE) {
            int newRight = elementWidth - Utils.convertDpToPx(getContext(), 6);
            int newLeft = newRight - moreButtonView.getMeasuredWidth();
            int newTop = Utils.convertDpToPx(getContext(), 10);
            int newBottom = newTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(newLeft, newTop, newRight, newBottom);
        }

        int left2 = Utils.convertDpToPx(getContext(), 15);
        // With the button visible, the title is centred on it vertically. For a 48px button and a
        // 30px title, the title top is the button top plus 9.
        int newTop = Utils.convertDpToPx(getContext(), 10);
        if (moreButtonView.getVisibility() == VISIBLE) {
            newTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() -
                titleTextView.getMeasuredHeight()) / 2;
        }
        int right2 = left2 + titleTextView.getMeasuredWidth();
        int bottom2 = newTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(left2, newTop, right2, bottom2);

        // The separator starts 10dp right of the title. Its top is at the title's vertical middle,
        // so the 1dp line runs level with the text.
        int left3 = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int top3 = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int right3 = left3 + separatorView.getMeasuredWidth();
        int bottom3 = top3 + separatorView.getMeasuredHeight();
        separatorView.layout(left3, top3, right3, bottom3);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            int left4 = Utils.convertDpToPx(getContext(), 15);
            int top4 = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
            int right4 = left4 + descriptionTextView.getMeasuredWidth();
            int bottom4 = top4 + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(left4, top4, right4, bottom4);
        }

        // The cover list goes 15dp below the description, or below the title when the description
        // is not visible. It starts at x 0 and spans its measured width.
        int top5 = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        if (descriptionTextView.getVisibility() != VISIBLE) {
            top5 = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        }
        int left5 = 0;
        int right5 = left5 + recyclerView.getMeasuredWidth();
        int bottom5 = top5 + recyclerView.getMeasuredHeight();
        recyclerView.layout(left5, top5, right5, bottom5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card takes 97% of the offered size whatever the spec mode; 1000px gives 970.
        int elementWidth = (MeasureSpec.getSize(widthMeasureSpec) * 97) / 100;

        if (moreButtonView.getVisibility() == VISIBLE) {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The title may use at most 70% of that width, 679px for 970.
        int maximumTextWidth = (7 * elementWidth) / 10;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(maximumTextWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator fills the rest of the row minus 35dp, clamped at 0. At 2x density, with
        // 970 width, a 300px title and a 100px button: 970-300-100-70 = 500.
        int separatorViewWidth = Math.max(0, elementWidth -
            titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils
            .convertDpToPx(getContext(), 35));

        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Phones in portrait get width/1.8, 538 for 970. Tablets and landscape use integer width
        // per column times about 1.236; with 4 columns, 970/4 = 242 and then 299.
        int innerRecyclerViewHeight = (int) (elementWidth / 1.8);
        if (getResources().getBoolean(
            R.bool.deviceIsATablet) || getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE) {
            innerRecyclerViewHeight = (int) ((elementWidth / getResources()
                .getInteger(R.integer.number_of_columns)) * 1.236067977537906);
        }
        // SMALL covers divide the height again by GenericConst.GOLDEN_RATIO.
        if (coverSize == CoverSize.SMALL) {
            innerRecyclerViewHeight = (int) (innerRecyclerViewHeight / GenericConst.GOLDEN_RATIO);
        }
        recyclerView.measure(MeasureSpec.makeMeasureSpec(elementWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(innerRecyclerViewHeight, MeasureSpec.EXACTLY));

        // Total height is list plus title plus 40dp of fixed gaps, plus the description and its
        // 8dp gap when shown.
        int elementHeight = innerRecyclerViewHeight + titleTextView.getMeasuredHeight() +
            Utils.convertDpToPx(getContext(), 40);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            elementHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx
                    (getContext(), 8);
        }

        // Children are measured only here; the measured size must be set because the parent
        // measure is not called.
        setMeasuredDimension(elementWidth, elementHeight);
    }

    /*************************************************************************************
     *                                     PRIVATE METHODS
     *************************************************************************************/
    private void addHorizontalSpacingBetweenCovers() {
        // Cover spacing is 20dp on phones and 35dp on tablets, and SMALL covers override both with
        // 5dp.
        final int constantDimensionTablet = 35;
        final int constantDimensionNormal = 20;
        final int constantDimensionSmall = 5;
        boolean deviceIsATablet = getResources().getBoolean(R.bool.deviceIsATablet);

        int horizontalSpacing = Utils.convertDpToPx(getContext(), constantDimensionNormal);
        if (deviceIsATablet) {
            horizontalSpacing = Utils.convertDpToPx(getContext(), constantDimensionTablet);
        }
        if (coverSize == CoverSize.SMALL) {
            horizontalSpacing = Utils.convertDpToPx(getContext(), constantDimensionSmall);
        }

        // Each call adds another decoration, so this runs once per constructor.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(horizontalSpacing, EqualSpacingItemDecoration.HORIZONTAL));

    }

    private void initView() {
        // With attachToRoot true, the layout's views become children of this card, which onMeasure
        // and onLayout then handle.
        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this,
            true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);

        moreButtonView.getTag();

        // The listener already exists because the instance initializer runs before the constructor
        // body.
        moreButtonView.setOnClickListener(onClickListener);
        descriptionTextView = findViewById(R.id.description_text_view);

        setCardBackgroundColor(Color.WHITE);
        recyclerView = findViewById(R.id.recycler_view);
        // Improves performance (optimization)
        recyclerView.setHasFixedSize(true);

        // Horizontal and not reversed, so the first item sits at the left.
        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(
            getContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        );
        recyclerView.setLayoutManager(linearlayoutManager);

        issueCoverViewAdaptersList = new ArrayList<>();
        // The recycler adapter keeps this list; fillViewWithData must only change its contents.
        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);

        RecyclerItemClickListener recyclerItemClickListener =
            new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // Flings come to rest with a cover aligned to the list's leading edge.
        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);


        coverSize = CoverSize.NORMAL;

        // An empty reference rather than null, so listener checks are safe before a callback is
        // set.
        horizontalCoverListCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Only shows and fills the description; empty text never hides a description that is already
     * visible.
     */
    private void setDescriptionText(String text) {
        if (!Utils.isEmptyString(text)) {
            descriptionTextView.setText(text);
            descriptionTextView.setVisibility(VISIBLE);
        }
    }

    /*************************************************************************************
     *                                     INTERNAL METHODS
     *************************************************************************************/
    public interface HorizontalCoverListCallback {
        /**
         * Both callbacks receive the widget's tag, so one callback can serve several widgets.
         */
        void onItemClickedAtIndex(String widgetTag, int index);
        void onPlusButtonClicked(String widgetTag);
    }

    /*************************************************************************************
     *                                     INNER CLASS(S)
     *************************************************************************************/
    public static class HorizontalCoverListAdapter {
        /*************************************************************************************
         *                                     MEMBER VARIABLES
         *************************************************************************************/
        public String                                      description;
        /**
         * Passed to the recycler adapter on each fillViewWithData call.
         */
        public boolean                                     isShortcutViewShown;
        public String                                      title;
        /**
         * The getter returns this live list, not a copy; the widget copies its entries when
         * filled.
         */
        private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
        /*************************************************************************************
         *                                     CONSTRUCTOR(S)
         *************************************************************************************/
        public HorizontalCoverListAdapter() {
            issueCoverViewAdaptersList = new ArrayList<>();
        }

        /*************************************************************************************
         *                                     PUBLIC METHODS
         *************************************************************************************/
        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter
                                            issueCoverViewAdapter) {
            // Appended in call order, which is the order the covers are displayed.
            issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }

        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            return issueCoverViewAdaptersList;
        }
    }
}
