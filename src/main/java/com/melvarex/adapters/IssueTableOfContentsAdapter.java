/*
 * Supplies a RecyclerView with table-of-contents rows: each row is an inflated
 * IssueTableContentsItemView that is filled from the item data at its position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.IssueTableContentsItemView;

import java.util.List;

public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemView.IssueTableContentsItemViewHolder> {

    /**
     * Held by reference, not copied, so the caller's later edits to this list change the item
     * count and what is bound.
     */
    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableOfContentsAdapter(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    @Override
    public int getItemCount() {
        return issueTableContentsItemViewAdapterList.size();
    }

    @Override
    public void onBindViewHolder(IssueTableContentsItemView.IssueTableContentsItemViewHolder holder, int position) {
        IssueTableContentsItemView view = holder.getIssueTableContentsItemView();
        view.fillViewWithData(issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public IssueTableContentsItemView.IssueTableContentsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself; the layout's root
        // must be an IssueTableContentsItemView for the cast to succeed.
        IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_table_contents_item_layout, parent, false);
        return new IssueTableContentsItemView.IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }
}
