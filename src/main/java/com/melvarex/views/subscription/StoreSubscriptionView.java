package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Store screen: a header (an image, or up to three covers), a back button over it, and below the
 * list of subscriptions: those offered for purchase first, then a section title and the owned ones.
 */
public class StoreSubscriptionView extends ViewGroup {

    public interface StoreSubscriptionViewCallback {
        void onBackButtonPressed();

        /**
         * @param index position of the tapped row; rows offered for purchase come first.
         */
        void onItemClickedAtIndex(int index);
    }

    private StoreSubscriptionHeaderView headerView;
    private ImageView backButton;
    private RecyclerView recyclerView;
    /**
     * Shared with the recycler adapter: refilled in place, never replaced.
     */
    private List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;
    /**
     * Held weakly: the fragment keeps the callback alive.
     */
    private WeakReference<StoreSubscriptionViewCallback> storeSubscriptionViewCallbackWeakReference = new WeakReference<>(null);

    private OnClickListener backButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (storeSubscriptionViewCallbackWeakReference.get() != null) {
                storeSubscriptionViewCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (position >= 0 && storeSubscriptionViewCallbackWeakReference.get() != null) {
                storeSubscriptionViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public StoreSubscriptionView(Context context) {
        super(context);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerView = findViewById(R.id.store_subscription_header_view);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(backButtonOnClickListener);

        storeSubscriptionItemViewAdapterList = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.setAdapter(new StoreSubscriptionRecyclerAdapter(storeSubscriptionItemViewAdapterList));
    }

    public void setStoreSubscriptionViewCallback(StoreSubscriptionViewCallback storeSubscriptionViewCallback) {
        this.storeSubscriptionViewCallbackWeakReference = new WeakReference<>(storeSubscriptionViewCallback);
    }

    /**
     * Shows the header image when there is one, else the covers that have a URL; then replaces the
     * rows (a null row is the section title before the owned subscriptions).
     */
    public void fillViewWithData(StoreSubscriptionViewAdapter storeSubscriptionViewAdapter, List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapters) {
        if (!Utils.isEmptyString(storeSubscriptionViewAdapter.headerUrl)) {
            headerView.setHeaderImageUrl(storeSubscriptionViewAdapter.headerUrl);
        } else {
            if (!Utils.isEmptyString(storeSubscriptionViewAdapter.coverUrl1)) {
                headerView.setCover1Url(storeSubscriptionViewAdapter.coverUrl1, storeSubscriptionViewAdapter.coverSpareUrl1, storeSubscriptionViewAdapter.cover1Timestamp);
            }
            if (!Utils.isEmptyString(storeSubscriptionViewAdapter.coverUrl2)) {
                headerView.setCover2Url(storeSubscriptionViewAdapter.coverUrl2, storeSubscriptionViewAdapter.coverSpareUrl2, storeSubscriptionViewAdapter.cover2Timestamp);
            }
            if (!Utils.isEmptyString(storeSubscriptionViewAdapter.coverUrl3)) {
                headerView.setCover3Url(storeSubscriptionViewAdapter.coverUrl3, storeSubscriptionViewAdapter.coverSpareUrl3, storeSubscriptionViewAdapter.cover3Timestamp);
            }
        }

        storeSubscriptionItemViewAdapterList.clear();
        storeSubscriptionItemViewAdapterList.addAll(storeSubscriptionItemViewAdapters);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The header takes its own height (its image, or its minimum height).
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        int backButtonSize = Utils.convertDpToPx(getContext(), 48);
        backButton.measure(MeasureSpec.makeMeasureSpec(backButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backButtonSize, MeasureSpec.EXACTLY));

        // The list takes what is left below the header and the covers hanging over its edge.
        int recyclerViewHeight = Math.max(0, height - getRecyclerViewTop());
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    /**
     * Below the header, past the 10% of the cover height that hangs over its bottom edge.
     */
    private int getRecyclerViewTop() {
        return headerView.getMeasuredHeight() + headerView.getMinimumHeight() * 10 / 100;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        headerView.layout(0, 0, width, headerView.getMeasuredHeight());

        int margin = Utils.convertDpToPx(getContext(), 8);
        backButton.layout(margin, margin, margin + backButton.getMeasuredWidth(), margin + backButton.getMeasuredHeight());

        int recyclerViewTop = getRecyclerViewTop();
        recyclerView.layout(0, recyclerViewTop, width, recyclerViewTop + recyclerView.getMeasuredHeight());
    }

    /**
     * Header data: an image URL, or the URLs of up to three covers (with spares and timestamps).
     */
    public static class StoreSubscriptionViewAdapter {
        public String headerUrl;
        public String coverUrl1;
        public String coverUrl2;
        public String coverUrl3;
        public String coverSpareUrl1;
        public String coverSpareUrl2;
        public String coverSpareUrl3;
        public long cover1Timestamp;
        public long cover2Timestamp;
        public long cover3Timestamp;
        public int ownedItemCount;
    }
}
