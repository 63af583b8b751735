/*
 * Builds a logged-in account panel by hand. onFinishInflate finds the inflated children and
 * attaches a click listener to the logout text. fillViewWithData copies an adapter's strings into
 * the text views and rebuilds one item view per entry. onMeasure sizes every child against the
 * available width, and onLayout positions them from those sizes, so measuring must come before
 * layout. onFinishInflate must run before any other method, because every child field starts null.
 * The logout callback is held only through a weak reference, so clicks stop reaching a listener
 * once nothing else holds it strongly.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditorSubscriptionLogoutView extends ViewGroup {

    /**
     * Implemented by the owner to react to taps on the logout text; the shared click listener
     * invokes it only while the weakly held reference still returns an object.
     */
    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }

    public EditorSubscriptionLogoutView(Context context) {
        super(context);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Plain data holder passed to fillViewWithData; its fields are read during that call and the
     * view keeps no reference to the adapter itself.
     */
    public static class EditorSubscriptionLogoutViewAdapter
    {
        public String accountName;

        public String title;
        public Spannable description;

        public List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList;

        public EditorSubscriptionLogoutViewAdapter()
        {
            // Starting from an empty list means an adapter with no items gives an empty card area
            // instead of failing on a null list during iteration.
            this.editorSubscriptionItemViewAdapterList = new ArrayList<>();
        }
    }

    /**
     * Set to an empty reference in onFinishInflate and replaced by
     * setEditorSubscriptionLogoutViewCallback; being weak, it does not keep the owner alive.
     */
    private WeakReference<EditorSubscriptionLogoutViewCallback> editorSubscriptionLogoutViewCallbackWeakReference;
    
    private View coloredBackgroundView;
    private View blackAlphaBackgroundView;
    private ImageView iconImageView;
    private TextView connectedTextView;
    private TextView accountNameTextView;
    private TextView logoutTextView;
    private TextView titleTextView;
    private View separatorView;
    private TextView descriptionTextView;
    private LinearLayoutCompat cardViewsLinearLayout;

    /**
     * Attached only to the logout text; an empty or cleared reference turns the tap into a no-op.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (editorSubscriptionLogoutViewCallbackWeakReference.get() != null)
            {
                editorSubscriptionLogoutViewCallbackWeakReference.get().onLogoutButtonClicked();
            }
        }
    };

    /**
     * Old children of the card area are removed first, so a repeated call replaces the items
     * instead of appending to them. Each adapter entry adds an item view with a 55dp minimum
     * height followed by a 10dp Space, so n entries give 2n children and the last item is also
     * followed by a spacer. Must be called after inflation, since it writes to views found in
     * onFinishInflate.
     */
    public void fillViewWithData(EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter)
    {
        accountNameTextView.setText(editorSubscriptionLogoutViewAdapter.accountName);

        titleTextView.setText(editorSubscriptionLogoutViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLogoutViewAdapter.description);

        cardViewsLinearLayout.removeAllViews();

        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter : editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList)
        {
            EditorSubscriptionItemView editorSubscriptionItemView = new EditorSubscriptionItemView(getContext());
            editorSubscriptionItemView.fillViewWithData(editorSubscriptionItemViewAdapter);
            editorSubscriptionItemView.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(editorSubscriptionItemView);

            Space space = new Space(getContext());
            space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Each lookup relies on the inflated layout containing that id; if one is missing the
        // field stays null and later measure or layout calls on it throw.
        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        connectedTextView = (TextView) findViewById(R.id.connected_text_view);
        accountNameTextView = (TextView) findViewById(R.id.account_name_text_view);
        logoutTextView = (TextView) findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(onClickListener);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        cardViewsLinearLayout = (LinearLayoutCompat) findViewById(R.id.linear_layout);

        // An empty reference instead of a null field lets onClick call get() before any callback
        // has been set.
        editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Children are arranged around the bottom edge of the colored band. The logout text straddles
     * that edge. The account name, connected label and icon are stacked upward from it, each 8dp
     * above the previous one. Title, separator, description and cards flow downward. Each step
     * reads getTop, getBottom or getRight of a child laid out earlier, so the order of these
     * layout calls must be kept.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int _width  = r - l;

        int childLeft;
        int childTop;
        int childRight;
        int childBottom;

        childLeft = 0;
        childTop = 0;
        childRight = childLeft + coloredBackgroundView.getMeasuredWidth();
        childBottom = childTop + coloredBackgroundView.getMeasuredHeight();

        coloredBackgroundView.layout(childLeft, childTop, childRight, childBottom);

        // The dark overlay reuses the colored band's measured size, so it covers exactly the same
        // rectangle.
        childLeft = 0;
        childTop = 0;
        childRight = childLeft + coloredBackgroundView.getMeasuredWidth();
        childBottom = childTop + coloredBackgroundView.getMeasuredHeight();

        blackAlphaBackgroundView.layout(childLeft, childTop, childRight, childBottom);

        // The logout text is centred horizontally and vertically centred on the band's bottom
        // edge. With a 110dp band and 40dp-high text, it spans 90dp to 130dp.
        childLeft = (_width - logoutTextView.getMeasuredWidth()) / 2;
        childTop = coloredBackgroundView.getBottom() - (logoutTextView.getMeasuredHeight() / 2);
        childRight = childLeft + logoutTextView.getMeasuredWidth();
        childBottom = childTop + logoutTextView.getMeasuredHeight();

        logoutTextView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = (_width - accountNameTextView.getMeasuredWidth()) / 2;
        childRight = childLeft + accountNameTextView.getMeasuredWidth();
        // Placed bottom-up: the bottom is fixed 8dp above the logout text, and the top is derived
        // from the measured height.
        childBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        childTop = childBottom - accountNameTextView.getMeasuredHeight();

        accountNameTextView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = (_width - connectedTextView.getMeasuredWidth()) / 2;
        childRight = childLeft + connectedTextView.getMeasuredWidth();
        childBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        childTop = childBottom - connectedTextView.getMeasuredHeight();

        connectedTextView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = (_width - iconImageView.getMeasuredWidth()) / 2;
        childRight = childLeft + iconImageView.getMeasuredWidth();
        childBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        childTop = childBottom - iconImageView.getMeasuredHeight();

        iconImageView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = Utils.convertDpToPx(getContext(), 10);
        // The gap below the logout text equals the text's own height. With 40dp-high text ending
        // at 130dp, the title starts at 170dp.
        childTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
        childRight = childLeft + titleTextView.getMeasuredWidth();
        childBottom = childTop + titleTextView.getMeasuredHeight();

        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The 1dp line starts at the title's vertical midpoint, 10dp to the right of the title.
        childTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        childRight = childLeft + separatorView.getMeasuredWidth();
        childBottom = childTop + separatorView.getMeasuredHeight();

        separatorView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = titleTextView.getLeft();
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        childRight = childLeft + descriptionTextView.getMeasuredWidth();
        childBottom = childTop + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(childLeft, childTop, childRight, childBottom);

        // The card list is measured at the full width, so this centring works out to a left edge
        // of 0.
        childLeft = (_width - cardViewsLinearLayout.getMeasuredWidth()) / 2;
        childTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        childRight = childLeft + cardViewsLinearLayout.getMeasuredWidth();
        childBottom = childTop + cardViewsLinearLayout.getMeasuredHeight();

        cardViewsLinearLayout.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Available width and the minimum height of this view
        int widthsize = MeasureSpec.getSize(widthMeasureSpec);
        int minimumheight = getMinimumHeight();

        // Compute the height
        int width;
        int height;

        // Measure the children
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 110), MeasureSpec.EXACTLY));
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator fills the row left after the title and 30dp of margins: 10dp before the
        // title, a 10dp gap and 10dp at the right. At 1dp = 1px, a 360px width and a 100px title
        // give 230px. The result is clamped to 0 when the title is too wide.
        int separatorViewWidth = Math.max(0, widthsize - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30));
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        // The description may be narrower than the width minus 20dp of side margins but never
        // wider, and its height grows with the wrapped text.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(widthsize - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(widthsize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        width = widthsize;
        // Width is always the spec size, whatever its mode. Height sums the band, connected label,
        // title, description and cards, plus 50dp. At 1dp = 1px, that is 110 + 20 + 24 + 60 + 130
        // + 50 = 394px.
        height = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);

        // Never smaller than the minimum height
        if (height <= minimumheight) {
            // EditorSubscriptionParentLayout sets this minimum to its own height spec size before
            // measuring, so short content is stretched to the height the parent receives.
            height = minimumheight;
        }

        // Finally, store the width and height computed for this custom layout.
        setMeasuredDimension(width, height);
    }

    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback)
    {
        // Replaces any earlier callback; passing null leaves an empty reference, so logout taps
        // then do nothing.
        this.editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLogoutViewCallback);
    }
}
