/*
 * Feeds a store list that mixes section titles, owned subscriptions and not-owned subscriptions
 * from one list. A null entry marks a section title, an entry with isOwned set marks an owned row,
 * and any other entry a not-owned row. getItemViewType applies that rule, onCreateViewHolder
 * inflates one of three layouts for it, and onBindViewHolder fills only the two subscription
 * kinds. Owned entries must be StoreSubscriptionOwnedItemViewAdapter instances, because binding
 * casts them to that type.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter;
import com.melvarex.views.subscription.StoreSubscriptionItemView.StoreSubscriptionItemViewHolder;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionItemViewHolder> {

    /**
     * Distinct ids for the three row kinds; their values only need to differ.
     */
    private static final int TYPE_OWNED = 1;
    private static final int TYPE_SECTION_HEADER = 2;
    private static final int TYPE_NOT_OWNED = 3;

    /**
     * May contain null entries, and each null becomes a section-title row.
     */
    private List<StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;

    public StoreSubscriptionRecyclerAdapter(List<StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList) {
        this.storeSubscriptionItemViewAdapterList = storeSubscriptionItemViewAdapterList;
    }

    @Override
    public int getItemCount() {
        return this.storeSubscriptionItemViewAdapterList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null is checked first because reading isOwned on a null entry would throw a
        // NullPointerException.
        if (storeSubscriptionItemViewAdapterList.get(position) == null) {
            return TYPE_SECTION_HEADER;
        }
        if (storeSubscriptionItemViewAdapterList.get(position).isOwned) {
            return TYPE_OWNED;
        }
        return TYPE_NOT_OWNED;
    }

    @Override
    public void onBindViewHolder(@NonNull StoreSubscriptionItemViewHolder holder, int position) {
        // The type is worked out again from the entry at this position; for a section title
        // neither branch runs, since the title layout takes no data.
        if (getItemViewType(position) == TYPE_OWNED) {
            StoreSubscriptionOwnedItemViewHolder storeSubscriptionOwnedItemViewHolder = (StoreSubscriptionOwnedItemViewHolder) holder;
            // This cast throws a ClassCastException if an entry has isOwned set but is not a
            // StoreSubscriptionOwnedItemViewAdapter.
            StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter = (StoreSubscriptionOwnedItemViewAdapter) storeSubscriptionItemViewAdapterList.get(position);
            storeSubscriptionOwnedItemViewHolder.getStoreSubscriptionOwnedItemView().fillViewWithData(storeSubscriptionOwnedItemViewAdapter);
        } else if (getItemViewType(position) == TYPE_NOT_OWNED) {
            holder.getStoreSubscriptionItemView().fillViewWithData(storeSubscriptionItemViewAdapterList.get(position));
        }
    }

    @NonNull
    @Override
    public StoreSubscriptionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        StoreSubscriptionItemViewHolder storeSubscriptionAdapter;
        if (viewType == TYPE_OWNED) {
            StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView = (StoreSubscriptionOwnedItemView) inflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            storeSubscriptionAdapter = new StoreSubscriptionOwnedItemViewHolder(storeSubscriptionOwnedItemView);
        }else if(viewType == TYPE_SECTION_HEADER){
            View storeSectionTitle = inflater.inflate(R.layout.store_section_title, parent, false);
            // Section titles are plain inflated views, wrapped in SectionViewHolder so they fit
            // the adapter's holder type.
            storeSubscriptionAdapter = new SectionViewHolder(storeSectionTitle);
        } else {
            StoreSubscriptionItemView storeSubscriptionItemView = (StoreSubscriptionItemView) inflater.inflate(R.layout.store_subscription_item_layout, parent, false);
            storeSubscriptionAdapter = new StoreSubscriptionItemViewHolder(storeSubscriptionItemView);
        }
        return storeSubscriptionAdapter;
    }

    /**
     * Holder with no fields of its own; it only wraps the section-title view as a
     * StoreSubscriptionItemViewHolder.
     */
    private static class SectionViewHolder extends StoreSubscriptionItemViewHolder {

        SectionViewHolder(View sectionView) {
            super(sectionView);
        }
    }
}
