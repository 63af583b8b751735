/*
 * Shows the signed-in corporate account. A coloured header band sits at the top, with the
 * account's icon, a connected label and the name stacked above a logout button on the band's lower
 * edge. Below that comes either a loading spinner, or a description followed by one card per
 * account item. fillViewWithData rebuilds the card list, setLoaderVisible switches between spinner
 * and content, and onMeasure and onLayout place every child by hand. The logout button reports
 * through a weakly held callback and does nothing while that callback is unset.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CorporateSignOutView extends ViewGroup {

    public interface CorporateSignOutViewCallback {
        void onLogoutButtonClicked();
    }

    /**
     * Data for fillViewWithData; the list starts empty, so a caller that adds no items gets no
     * cards.
     */
    public static class CorporateSignOutViewAdapter {
        public Spannable description;
        public String accountName;
        public List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList;

        public CorporateSignOutViewAdapter() {
            corporateAccountItemViewAdapterList = new ArrayList<>();
        }
    }

    private View coloredBackgroundView, blackAlphaBackgroundView;
    private ImageView iconImageView;
    private TextView connectedTextView, accountNameTextView, descriptionTextView, logoutTextView;
    private LinearLayoutCompat cardViewsLinearLayout;
    private ProgressBar loadingSpinner;
    /**
     * Held weakly and set to an empty reference in onFinishInflate, so the callback must be set
     * after inflation and kept alive by its owner.
     */
    private WeakReference<CorporateSignOutViewCallback> corporateSignOutViewCallbackWeakReference;

    public CorporateSignOutView(Context context) {
        super(context);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears the previous cards first, so repeated calls replace the list instead of adding to it.
     * Each item becomes a row whose 55 dp minimum height is the height CorporateAccountItemView
     * measures itself to, followed by a 10 dp spacer. The spacer also follows the last card, so n
     * items add 2n children.
     */
    public void fillViewWithData(CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        accountNameTextView.setText(corporateSignOutViewAdapter.accountName);
        descriptionTextView.setText(corporateSignOutViewAdapter.description);

        cardViewsLinearLayout.removeAllViews();

        for (CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter : corporateSignOutViewAdapter.corporateAccountItemViewAdapterList) {
            CorporateAccountItemView view = new CorporateAccountItemView(getContext());
            view.fillViewWithData(corporateAccountItemViewAdapter);
            view.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(view);

            Space space = new Space(getContext());
            space.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
        iconImageView = findViewById(R.id.icon_image_view);
        connectedTextView = findViewById(R.id.connected_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        logoutTextView = findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(onClickListener);
        loadingSpinner = findViewById(R.id.content_loading_spinner);
        descriptionTextView = findViewById(R.id.description_text_view);
        cardViewsLinearLayout = findViewById(R.id.linear_layout);
        corporateSignOutViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Lays out from the header band outwards: the band and its dark overlay at the top left, then
     * the logout button, then upwards the name, the connected label and the icon with 8 dp gaps.
     * Each of these is centred horizontally by its measured width. Positions are read from getTop
     * and getBottom of children placed just before, so the order of these steps matters.
     */
    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        int viewWidth = r - l;
        coloredBackgroundView.layout(0, 0, coloredBackgroundView.getMeasuredWidth(), coloredBackgroundView.getMeasuredHeight());
        blackAlphaBackgroundView.layout(0, 0, coloredBackgroundView.getMeasuredWidth(), coloredBackgroundView.getMeasuredHeight());

        int lOffset = (viewWidth - logoutTextView.getMeasuredWidth()) / 2;
        // The button is centred on the band's bottom edge: with the band ending at 330 px and a
        // 100 px tall button, the button runs from 280 to 380.
        int tOffset = coloredBackgroundView.getBottom() - logoutTextView.getMeasuredHeight() / 2;
        int rOffset = lOffset + logoutTextView.getMeasuredWidth();
        int bOffset = tOffset + logoutTextView.getMeasuredHeight();
        logoutTextView.layout(lOffset, tOffset, rOffset, bOffset);

        lOffset = (viewWidth - accountNameTextView.getMeasuredWidth()) / 2;
        rOffset = lOffset + accountNameTextView.getMeasuredWidth();
        bOffset = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        tOffset = bOffset - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(lOffset, tOffset, rOffset, bOffset);

        lOffset = (viewWidth - connectedTextView.getMeasuredWidth()) / 2;
        rOffset = lOffset + connectedTextView.getMeasuredWidth();
        bOffset = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        tOffset = bOffset - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(lOffset, tOffset, rOffset, bOffset);

        lOffset = (viewWidth - iconImageView.getMeasuredWidth()) / 2;
        rOffset = lOffset + iconImageView.getMeasuredWidth();
        bOffset = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        tOffset = bOffset - iconImageView.getMeasuredHeight();
        iconImageView.layout(lOffset, tOffset, rOffset, bOffset);

        // Below the button the view shows either the spinner or the description and cards,
        // matching what setLoaderVisible made visible. Both start one button height under the
        // button, which is 480 px in the example above.
        if (loadingSpinner.getVisibility() == VISIBLE) {
            lOffset = (viewWidth - loadingSpinner.getMeasuredWidth()) / 2;
            tOffset = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            rOffset = lOffset + loadingSpinner.getMeasuredWidth();
            bOffset = tOffset + loadingSpinner.getMeasuredHeight();
            loadingSpinner.layout(lOffset, tOffset, rOffset, bOffset);
        } else {
            lOffset = Utils.convertDpToPx(getContext(), 10);
            tOffset = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            rOffset = lOffset + descriptionTextView.getMeasuredWidth();
            bOffset = tOffset + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(lOffset, tOffset, rOffset, bOffset);

            // The cards sit 10 dp under the description; the list was measured to the full width,
            // so the centring offset works out to zero.
            lOffset = (viewWidth - cardViewsLinearLayout.getMeasuredWidth()) / 2;
            tOffset = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            rOffset = lOffset + cardViewsLinearLayout.getMeasuredWidth();
            bOffset = tOffset + cardViewsLinearLayout.getMeasuredHeight();
            cardViewsLinearLayout.layout(lOffset, tOffset, rOffset, bOffset);
        }
    }

    /**
     * Only the width comes from the parent spec; the height starts at the minimum height, which
     * CorporateAccountParentLayout sets to its own height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewTotalHeight = getMinimumHeight();

        coloredBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(viewTotalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 110), MeasureSpec.EXACTLY)
        );

        // onLayout places the overlay with the band's measured size, not its own.
        blackAlphaBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(viewTotalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        iconImageView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        connectedTextView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        accountNameTextView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        logoutTextView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        // The spinner is always 40 dp square.
        loadingSpinner.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY)
        );

        // The description may use the full width less two 10 dp margins, and onLayout places it 10
        // dp from the left.
        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(viewTotalWidth - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        cardViewsLinearLayout.measure(
                MeasureSpec.makeMeasureSpec(viewTotalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        );

        // Adds the band, the connected label, the description, the cards and 50 dp of slack, and
        // uses the sum only when it exceeds the minimum height. For example, a 330 px band, 45 px
        // label, 200 px description, 600 px of cards and 50 dp at 150 px need 1325 px, so an 1800
        // px minimum wins and the view stays 1800 px tall.
        int contentHeight = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (contentHeight > viewTotalHeight)
            viewTotalHeight = contentHeight;

        setMeasuredDimension(
                viewTotalWidth,
                viewTotalHeight
        );
    }

    public void setEditorSubscriptionLogoutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        this.corporateSignOutViewCallbackWeakReference = new WeakReference<>(corporateSignOutViewCallback);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (corporateSignOutViewCallbackWeakReference.get() == null)
                return;

            corporateSignOutViewCallbackWeakReference.get().onLogoutButtonClicked();
        }
    };

    /**
     * The visibility set here decides which branch onLayout takes, while onMeasure still measures
     * the hidden children.
     */
    public void setLoaderVisible(boolean isLoaderVisible) {
        if (isLoaderVisible) {
            loadingSpinner.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(GONE);
            cardViewsLinearLayout.setVisibility(GONE);
        } else {
            loadingSpinner.setVisibility(GONE);
            descriptionTextView.setVisibility(VISIBLE);
            cardViewsLinearLayout.setVisibility(VISIBLE);
        }
    }

}
