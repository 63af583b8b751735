/*
 * Shows issue covers in a grid and lets the user pick some of them for deletion. The list of
 * IssueCoverViewAdapter items is shared with IssuesVerticalRecyclerAdapter, and selection lives in
 * each item's coverLayerViewAdapter (checkVisible, isChecked), so counts and index arrays are read
 * from that list rather than from the views. A long click, setSelectedIndexList or the toolbar
 * turns deletion mode on; clicks then toggle checks instead of being reported to the
 * DeletionGridViewCallback, which is held weakly. setToolbarWidget must be called before
 * fillViewWithData or any selection, since those use the toolbar without a null check.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.cover.IssueCoverView.IssueViewHolder;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.ToolbarWidget;
import com.melvarex.views.widget.ToolbarWidget.ToolbarWidgetDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeletionGridView extends FrameLayout {

    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    private GridLayoutManager mLayoutManager;
    private RecyclerView recyclerView;

    private RecyclerItemClickListener recyclerItemClickListener;
    private ToolbarWidget toolbarWidget;
    private boolean deletionModeActivated;

    private WeakReference<DeletionGridViewCallback> deletionGridViewCallbackWeakReference;

    public DeletionGridView(Context context) {
        super(context);

        initView();
    }

    public DeletionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public DeletionGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Picks the display side that matches the reported orientation, then divides 23.6% of it among
     * the gaps. For example, 1080x1920 metrics reported as landscape give screenWidth 1920, so
     * spacing is 1920 * 23.6 / 100 = 453; with number_of_columns at 3 that becomes 453 / 4 = 113
     * pixels.
     */
    private int computeSpacingForRecyclerView() {
        int currentWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int currentHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int screenWidth;
        // the reported orientation may not match the display metrics, so consider width and height
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (currentWidth < currentHeight)) {
            screenWidth = currentHeight;
        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (currentWidth > currentHeight)) {
            screenWidth = currentHeight;
        } else {
            // screen configuration matches real dimensions
            screenWidth = currentWidth;
        }

        int columnsCount = getResources().getInteger(R.integer.number_of_columns);

        int spacing = (int) ((screenWidth * 23.6) / 100); // 23.6%
        spacing /= (columnsCount + 1);

        return spacing;
    }

    /**
     * Wires the inflated RecyclerView to the grid manager, spacing decoration, touch listener and
     * an adapter over the shared list. The callback starts as a weak reference to null, so later
     * get() calls return null instead of the field itself being null.
     */
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.contents_list_layout, this, true);
        recyclerView = (RecyclerView) view.findViewById(R.id.issues_recycler_view);

        mLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.number_of_columns));

        int spacing = computeSpacingForRecyclerView();
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID);
        itemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        issueCoverViewAdaptersList = new ArrayList<>();
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        deletionGridViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Toggles the cover at index through its on-screen view; if no view holder is bound at that
     * position, nothing changes and the toolbar is left alone. Toggling means that the same index
     * passed twice ends up unchecked.
     */
    private void setCoverCheckedAtIndex(final int index) {
        IssueCoverView issueCoverView = getCoverViewAtIndex(index);

        if (issueCoverView == null) {
            return;
        }

        CoverLayerView coverLayerView = issueCoverView.getCoverLayerView();
        coverLayerView.setChecked(!coverLayerView.isChecked());

        // The toolbar title gets the number of checked items across the whole list, not only the
        // covers on screen.
        int deleteMenuTitle = 0;
        for (IssueCoverViewAdapter coverViewAdapter : issueCoverViewAdaptersList) {
            if (coverViewAdapter.coverLayerViewAdapter.isChecked) {
                deleteMenuTitle += 1;
            }
        }
        toolbarWidget.setDeleteMenuTitle(deleteMenuTitle);
    }

    /**
     * Turning the mode on shows check marks on every item; turning it off hides them and clears
     * every check, so leaving deletion mode drops the selection. The full refresh rebinds the
     * covers so they show the new flags.
     */
    private void setDeletionModeActivated(boolean deletionModeActivated) {
        this.deletionModeActivated = deletionModeActivated;

        for (IssueCoverViewAdapter coverViewAdapter : issueCoverViewAdaptersList) {
            if (deletionModeActivated) {
                coverViewAdapter.coverLayerViewAdapter.checkVisible = true;
            } else {
                coverViewAdapter.coverLayerViewAdapter.checkVisible = false;
                coverViewAdapter.coverLayerViewAdapter.isChecked = false;
            }
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces the list contents without touching deletion mode or the items' own check flags. The
     * delete button is visible only when the new list is non-empty.
     */
    public void fillViewWithData(List<IssueCoverViewAdapter> icvflist) {
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        issueCoverViewAdaptersList.addAll(icvflist);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();

        toolbarWidget.setDeleteButtonVisible(!icvflist.isEmpty());
        toolbarWidget.showDeletionMenuButton();
    }

    /**
     * Returns null when the position has no bound view holder, for example when it is scrolled off
     * screen or not yet laid out.
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        IssueViewHolder issueViewHolder = (IssueViewHolder) (DeletionGridView.this.recyclerView.findViewHolderForAdapterPosition(index));

        if (issueViewHolder == null) {
            return null;
        }

        return issueViewHolder.getIssueCoverView();
    }

    /**
     * Collects the positions of checked items in ascending order, or an empty array when none is
     * checked; for example, checks at 1 and 4 give [1, 4].
     */
    public int[] getSelectedIndexArray() {
        List<Integer> indexList = new ArrayList<>();

        for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
            IssueCoverViewAdapter coverViewAdapter = issueCoverViewAdaptersList.get(i);

            if (coverViewAdapter.coverLayerViewAdapter.isChecked) {
                indexList.add(i);
            }
        }

        int[] indexArray = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            indexArray[i] = indexList.get(i);
        }

        return indexArray;
    }

    public boolean isDeletionModeActivated() {
        return deletionModeActivated;
    }

    /**
     * Leaves deletion mode (clearing all checks), hides the deletion menu and shows the menu
     * button again only when there are items.
     */
    public void resetView() {
        setDeletionModeActivated(false);

        if (toolbarWidget != null) {
            toolbarWidget.hideDeletionMenu();

            if (!issueCoverViewAdaptersList.isEmpty()) {
                toolbarWidget.showDeletionMenuButton();
            }
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback elsewhere or events stop
     * without notice.
     */
    public void seDeletionGridViewCallback(DeletionGridViewCallback deletionGridViewCallback) {
        this.deletionGridViewCallbackWeakReference = new WeakReference<>(deletionGridViewCallback);
    }

    /**
     * Deletion mode is switched on first so the refresh rebinds covers with check marks. The
     * delayed run then toggles each index below the list size; because setCoverCheckedAtIndex
     * skips positions with no bound holder, indexes that are off screen at that moment stay
     * unchecked.
     */
    public void setSelectedIndexList(final int[] indexArray) {
        setDeletionModeActivated(true);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int paramSelectedIndex : indexArray) {
                    if (paramSelectedIndex < issueCoverViewAdaptersList.size()) {
                        setCoverCheckedAtIndex(paramSelectedIndex);
                    }
                }

                // The menu count comes from the list flags, so it counts only the covers that were
                // actually toggled.
                toolbarWidget.showDeletionMenu(getSelectedIndexArray().length);
            }
        }, 50);
    }

    /**
     * A null toolbar is ignored and the previous one, if any, is kept.
     */
    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        if (toolbarWidget != null) {
            this.toolbarWidget = toolbarWidget;
            this.toolbarWidget.setToolbarWidgetDelegate(toolbarWidgetDelegate);
        }
    }

    // region ToolbarWidgetDelegate
    private ToolbarWidgetDelegate toolbarWidgetDelegate = new ToolbarWidgetDelegate() {
        // Gathers the checked indexes and sorts them in descending order, so the callback can
        // remove items one at a time without shifting the ones still to remove. For example,
        // checks at 1, 4 and 7 are sent as [7, 4, 1].
        @Override
        public void onDeleteAllButtonClicked() {
            List<Integer> selectedIndexList = new ArrayList<>();

            for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
                IssueCoverViewAdapter coverViewAdapter = issueCoverViewAdaptersList.get(i);

                if (coverViewAdapter.coverLayerViewAdapter.isChecked) {
                    selectedIndexList.add(i);
                }
            }

            Collections.sort(selectedIndexList, Collections.<Integer>reverseOrder());

            if (deletionGridViewCallbackWeakReference.get() != null) {
                deletionGridViewCallbackWeakReference.get().onDeleteButtonClicked(selectedIndexList);
            }
        }

        // Toolbar menu visibility drives the mode, so hiding the menu also clears every selection.
        @Override
        public void onDeleteMenuVisible(boolean visible) {
            setDeletionModeActivated(visible);
        }

        @Override
        public void onDeselectAllButtonClicked() {
            setAllViewsChecked(false);
            toolbarWidget.setDeleteMenuTitle(0);
        }

        // The title is set to the list size because setAllViewsChecked has just checked every
        // item.
        @Override
        public void onSelectAllButtonClicked() {
            setAllViewsChecked(true);
            toolbarWidget.setDeleteMenuTitle(issueCoverViewAdaptersList.size());
        }

        // checkVisible is set to true even when deselecting, so the check marks stay shown while
        // deletion mode lasts.
        private void setAllViewsChecked(boolean checked) {
            for (IssueCoverViewAdapter coverViewAdapter : issueCoverViewAdaptersList) {
                coverViewAdapter.coverLayerViewAdapter.checkVisible = true;
                coverViewAdapter.coverLayerViewAdapter.isChecked = checked;
            }

            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };
    // endregion

    // region RecyclerItemClickListener.OnRecycledItemClickListener
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        // In deletion mode a tap toggles the cover; otherwise the position is forwarded to the
        // callback if it is still reachable.
        @Override
        public void onItemClick(View view, final int position) {
            if (deletionModeActivated) {
                setCoverCheckedAtIndex(position);
            } else {
                if (deletionGridViewCallbackWeakReference.get() != null) {
                    deletionGridViewCallbackWeakReference.get().onCoverClickedAtIndex(position);
                }
            }
        }

        // Acts only when deletion mode is off: it enables the mode, then after 50 ms toggles the
        // pressed cover and opens the deletion menu with a count of one.
        @Override
        public void onItemLongClick(View view, final int position) {
            if (!deletionModeActivated) {
                setDeletionModeActivated(true);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCoverCheckedAtIndex(position);

                        toolbarWidget.showDeletionMenu(1);
                    }
                }, 50);
            }
        }

    };
    // endregion

    // region DeletionGridViewCallback
    public interface DeletionGridViewCallback {

        /**
         * Used to send the click event to a class which is capable of handling it.
         *
         * @param itemIndex position where item has been clicked
         */
        void onCoverClickedAtIndex(Integer itemIndex);

        /**
         * The delete menu button has been clicked, so we let the starting
         * class handle all the deletion related tasks.
         *
         * @param itemIndexToRemoveList List of all the indexes for which items will be removed
         */
        void onDeleteButtonClicked(List<Integer> itemIndexToRemoveList);

    }
    // endregion

}
