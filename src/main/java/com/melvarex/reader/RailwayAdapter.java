/*
 * Binds each RailwayItemViewAdapter in a fixed list to a RailwayItemView inflated from the railway
 * item layout. Every created item takes the parent's measured height as its minimum height.
 * RailwayItemView derives its whole size from that height.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemView.RailwayItemViewHolder>
{
	private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

	public RailwayAdapter(List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList)
	{
		// Stores the caller's list reference, so the item count and bound data follow that list.
		this.railwayItemViewAdapterList = railwayItemViewAdapterList;
	}

	@Override
	public int getItemCount()
	{
		return railwayItemViewAdapterList.size();
	}

	@Override
	public void onBindViewHolder(@NonNull RailwayItemView.RailwayItemViewHolder holder, int position)
	{
		RailwayItemView railwayItemView = holder.getRailwayItemView();
		railwayItemView.fillViewWithData(railwayItemViewAdapterList.get(position));
	}

	@NonNull
	@Override
	public RailwayItemView.RailwayItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

		RailwayItemView itemView = (RailwayItemView) layoutInflater.inflate(R.layout.reader_railway_item_layout, parent, false);

		// RailwayItemView.onMeasure ignores its measure specs and sizes itself from this minimum
		// height, so each item fills the strip's height.
		itemView.setMinimumHeight(parent.getMeasuredHeight());

		return new RailwayItemView.RailwayItemViewHolder(itemView);
	}
}
