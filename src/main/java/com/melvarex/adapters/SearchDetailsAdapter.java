/*
 * Supplies a RecyclerView with search result cells: each cell is an inflated SearchDetailsItemView
 * sized from the parent's height and filled from the item data at its position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.views.search.SearchDetailsItemView;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {

    private List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;

    public SearchDetailsAdapter(List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList) {
        this.searchDetailsItemViewAdapterList = searchDetailsItemViewAdapterList;
    }

    @Override
    public int getItemCount() {
        return searchDetailsItemViewAdapterList.size();
    }

    @Override
    public void onBindViewHolder(SearchDetailsItemView.SearchDetailItemViewHolder holder, int position) {
        // The holder's itemView is the SearchDetailsItemView created in onCreateViewHolder, so the
        // cast matches it.
        SearchDetailsItemView view = (SearchDetailsItemView) holder.itemView;
        view.fillViewWithData(searchDetailsItemViewAdapterList.get(position));
    }

    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_details_item_layout, parent, false);
        // The cell is at least as tall as the parent and as wide as that height divided by
        // GenericConst.GOLDEN_RATIO, truncated to int. If the parent has not been measured yet,
        // its measured height is 0 and both minimums are 0.
        searchDetailsItemView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
        searchDetailsItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new SearchDetailsItemView.SearchDetailItemViewHolder(searchDetailsItemView);
    }
}
