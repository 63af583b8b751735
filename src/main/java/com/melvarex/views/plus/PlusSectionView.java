/*
 * Lays out a menu list and, when the inflated layout includes a detail pane, that pane beside it.
 * onFinishInflate looks up both children, picks a two-column grid or a vertical list for the menu
 * depending on whether the pane exists, and wires an adapter to a list that fillViewWithData later
 * refills. onMeasure and onLayout split the width between the two children, and menu taps are
 * forwarded by position to a weakly held PlusSectionViewCallback. onFinishInflate must run before
 * the other methods, since it creates every field they use.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlusSectionView extends ViewGroup {
    private FrameLayout detailsFrameLayout;
    private RecyclerView menuRecyclerView;
    /**
     * Backing list shared with plusMenuRecyclerAdapter; it is changed in place so the adapter
     * keeps reading the same object.
     */
    private List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapterList;
    private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;
    /**
     * Held weakly, so the view does not keep the callback alive; once nothing else references it,
     * taps are dropped.
     */
    private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference;

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (plusSectionViewCallbackWeakReference.get() != null) {
                plusSectionViewCallbackWeakReference.get().onMenuItemClickedAtIndex(position);
            }
        }

        public void onItemLongClick(View view, int position) {
        }
    };

    public interface PlusSectionViewCallback {
        void onMenuItemClickedAtIndex(int index);
    }

    public PlusSectionView(Context context) {
        super(context);
    }

    public PlusSectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PlusSectionView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }


    /**
     * Replaces the menu contents: the shared list is emptied and refilled rather than reassigned,
     * because the adapter holds that same list, and notifyDataSetChanged then redraws every row.
     * An empty argument leaves the menu empty.
     */
    public void fillViewWithData(List<PlusLinkView.PlusLinkViewAdapter> list) {
        if (!this.plusLinkViewAdapterList.isEmpty()) {
            this.plusLinkViewAdapterList.clear();
        }
        this.plusLinkViewAdapterList.addAll(list);
        this.plusMenuRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Reports whether the inflated layout contains the detail pane at all; it does not look at the
     * pane's visibility.
     */
    public boolean isDetailViewVisible() {
        return this.detailsFrameLayout != null;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.menuRecyclerView = (RecyclerView) findViewById(R.id.menu_list);
        this.menuRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), this.onRecycledItemClickListener));
        this.detailsFrameLayout = (FrameLayout) findViewById(R.id.menu_detail_layout);
        // Grid spacing of 10 dp is the default; the else branch swaps in 5 dp vertical spacing for
        // the single-column list.
        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID);
        // Without a detail pane the menu is shown as a two-column grid, otherwise as a single list
        if (this.detailsFrameLayout == null) {
            this.menuRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        } else {
            this.menuRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
            equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 5), EqualSpacingItemDecoration.VERTICAL);
        }
        this.menuRecyclerView.addItemDecoration(equalSpacingItemDecoration);
        this.plusLinkViewAdapterList = new ArrayList<>();
        this.plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(this.plusLinkViewAdapterList);
        this.menuRecyclerView.setAdapter(this.plusMenuRecyclerAdapter);
        // A reference to null means taps before setPlusSectionViewCallback are ignored, and the
        // click handler never has to check the reference itself for null.
        this.plusSectionViewCallbackWeakReference = new WeakReference<>(null);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Menu sits at the top-left corner with its measured size.
        this.menuRecyclerView.layout(0, 0, this.menuRecyclerView.getMeasuredWidth(), this.menuRecyclerView.getMeasuredHeight());
        if (this.detailsFrameLayout != null) {
            // Detail pane starts 5 dp right of the menu and 5 dp down; with the 10 dp that
            // onMeasure subtracts from its width and height, this leaves a 5 dp gap on the right
            // and bottom as well.
            int detailsLeft = this.menuRecyclerView.getRight() + Utils.convertDpToPx(getContext(), 5);
            int detailsTop = Utils.convertDpToPx(getContext(), 5);
            this.detailsFrameLayout.layout(detailsLeft, detailsTop, this.detailsFrameLayout.getMeasuredWidth() + detailsLeft, this.detailsFrameLayout.getMeasuredHeight() + detailsTop);
        }
    }

    /**
     * Takes the parent's sizes as given whatever their mode, then gives each child an EXACTLY
     * spec.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.detailsFrameLayout != null) {
            // Menu takes the smaller golden-ratio share of the width
            menuWidth = (int) (width * 0.381966011231047d);
        } else {
            menuWidth = width;
        }
        this.menuRecyclerView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (this.detailsFrameLayout != null) {
            this.detailsFrameLayout.measure(MeasureSpec.makeMeasureSpec((width - menuWidth) - Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Replaces any earlier callback; passing null turns off tap forwarding.
     */
    public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback) {
        this.plusSectionViewCallbackWeakReference = new WeakReference<>(plusSectionViewCallback);
    }
}
