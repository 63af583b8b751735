/*
 * Feeds a vertical grid of issue covers that can end with one loading-spinner row.
 * setProgressViewShown adds that slot to getItemCount, and getItemViewType maps the position equal
 * to the list size to the loader type. onCreateViewHolder inflates either the loader layout or a
 * cover sized from the parent's width and the column count in the resources. Only cover holders
 * are bound, each with its data and a position tag.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;

import java.util.List;

public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueViewHolder> {

    /**
     * Public view-type ids; the loader id is returned only for the slot just after the last cover.
     */
    public static final int VIEW_TYPE_COVER = 0;
    public static final int VIEW_TYPE_LOADER = 1;

    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Read back through isProgressViewShown; the setter makes no notify call itself.
     */
    private boolean isProgressViewShown;

    public IssuesVerticalRecyclerAdapter(List<IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        return this.issueCoverViewAdaptersList.size() + (isProgressViewShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (position == this.issueCoverViewAdaptersList.size()) ? VIEW_TYPE_LOADER : VIEW_TYPE_COVER;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_COVER) {
            holder.getIssueCoverView().fillViewWithData(this.issueCoverViewAdaptersList.get(position));
            // The position is stored as a String tag on the cover's layer view.
            holder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_LOADER) {
            View progressView = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(progressView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) inflater.inflate(R.layout.issue_cover_layout, parent, false);
            // Integer division by the column count happens first, and then 76.4 percent of the
            // column is taken. Example: 1000 px wide with 3 columns gives 333, then 254.41,
            // truncated to 254, and the minimum height is 254 × GOLDEN_RATIO, truncated.
            int coverWidth = (int) ((parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns)) * 76.4 / 100);
            issueCoverView.setMinimumWidth(coverWidth);
            issueCoverView.setMinimumHeight((int) (coverWidth * GenericConst.GOLDEN_RATIO));
            issueCoverView.setContentCentered(true);
            return new IssueViewHolder(issueCoverView);
        }
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    /**
     * Holder for the loader row; it extends IssueViewHolder so the adapter's single holder type
     * covers both rows, and it keeps the ProgressBar looked up by id.
     */
    private static class LoadingViewHolder extends IssueViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View progressView) {
            super(progressView);
            progressBar = progressView.findViewById(R.id.progress_bar);
        }
    }
}
