/*
 * Feeds a RecyclerView with one link view for each entry of the list given at construction. Each
 * holder is inflated from one layout and sized by device type, then filled on bind from the entry
 * at its position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.plus.PlusLinkView;
import com.melvarex.views.plus.PlusLinkView.PlusLinkViewAdapter;
import com.melvarex.views.plus.PlusLinkView.PlusLinkViewHolder;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusLinkViewHolder> {

    private List<PlusLinkViewAdapter> plusLinkViewAdaptersList;

    public PlusMenuRecyclerAdapter(List<PlusLinkViewAdapter> plusLinkViewAdaptersList) {
        this.plusLinkViewAdaptersList = plusLinkViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        return plusLinkViewAdaptersList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PlusLinkViewHolder holder, int position) {
        // Only data is set on bind; no listener or tag is attached here.
        PlusLinkView plusLinkView = holder.getPlusLinkView();
        plusLinkView.fillViewWithData(this.plusLinkViewAdaptersList.get(position));
    }

    @NonNull
    @Override
    public PlusLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        PlusLinkView plusLinkView = (PlusLinkView) inflater.inflate(R.layout.plus_link_layout, parent, false);
        // On tablets each link's minimum width is the parent's full measured width; on phones it
        // is half, so 1080 px gives 540 through integer division.
        boolean deviceIsATablet = parent.getContext().getResources().getBoolean(R.bool.deviceIsATablet);
        int viewWidth = parent.getMeasuredWidth();
        plusLinkView.setMinimumWidth(deviceIsATablet ? viewWidth : viewWidth / 2);
        return new PlusLinkViewHolder(plusLinkView);
    }
}
