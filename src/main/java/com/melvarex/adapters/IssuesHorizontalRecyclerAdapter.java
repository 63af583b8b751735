/*
 * Feeds a horizontal RecyclerView of issue covers, optionally followed by one trailing shortcut
 * tile. setShortcutViewShown adds that extra slot to getItemCount, getItemViewType maps the
 * position equal to the list size to the shortcut type, and onCreateViewHolder inflates the
 * shortcut layout only while the flag is set. Every tile takes the parent's measured height and a
 * width of that height divided by GenericConst.GOLDEN_RATIO. Only cover rows are bound, because
 * the shortcut needs no data.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;
import com.melvarex.views.cover.ShortcutCoverView;
import com.melvarex.views.cover.ShortcutCoverView.ShortcutCoverViewHolder;

import java.util.List;

public class IssuesHorizontalRecyclerAdapter extends RecyclerView.Adapter<IssueViewHolder> {

    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;

    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Defaults to false; the setter makes no notify call, so changing it does not by itself
     * refresh a list that is already shown.
     */
    private boolean isShortcutViewShown;

    public IssuesHorizontalRecyclerAdapter(List<IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        // Example: 5 covers with the shortcut shown gives 6 items, with positions 0 to 4 as covers
        // and 5 as the shortcut.
        return this.issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The index just after the last cover is the shortcut slot, so covers always come first.
        return (position == this.issueCoverViewAdaptersList.size()) ? TYPE_SHORTCUT : TYPE_COVER;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        // Shortcut holders are skipped, so the position never indexes past the end of the cover
        // list.
        if (holder.getItemViewType() == TYPE_COVER) {
            holder.getIssueCoverView().fillViewWithData(this.issueCoverViewAdaptersList.get(position));
            holder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The flag is checked as well as the type; with the flag off, a cover view is inflated
        // instead.
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) inflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // Example: a parent measured 400 px tall gives a minimum height of 400 and a minimum
            // width of 400 / GOLDEN_RATIO, truncated to an int.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());
            return new ShortcutCoverViewHolder(shortcutCoverView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) inflater.inflate(R.layout.issue_cover_layout, parent, false);
            issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            issueCoverView.setMinimumHeight(parent.getMeasuredHeight());
            return new IssueViewHolder(issueCoverView);
        }
    }

    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }
}
