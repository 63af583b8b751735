/*
 * Extends LinearSnapHelper to pick a target with findSnapView. calculateDistanceToFinalSnap then
 * returns how far to scroll so that target's decorated start meets the start padding of the list.
 * An OrientationHelper is created lazily for each axis on first use and reused afterwards.
 */
package com.melvarex.views.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps items to the start of the RecyclerView instead of its center.
 * The first visible item is snapped when at least half of it is visible,
 * otherwise the next item is snapped. Nothing is snapped once the last item
 * is completely visible.
 */
public class StartSnapHelper extends LinearSnapHelper {

    private OrientationHelper mHorizontalHelper;
    private OrientationHelper mVerticalHelper;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws
        IllegalStateException {
        // Only delegates to the parent, which wires the fling and scroll listeners.
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(
        @NonNull RecyclerView.LayoutManager layoutManager,
        @NonNull View targetView
    ) {
        // out[0] is the x distance and out[1] the y distance; an axis the manager cannot scroll
        // stays 0.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other layout managers fall back to the parent's centre snapping.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager, getHorizontalHelper(layoutManager));
            }
            else {
                // A linear manager that does not scroll horizontally is treated as vertical.
                return getStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        }

        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        // With a decorated start of 130 and start padding of 20 the scroll is 110; the result is
        // negative when the item sticks out past the start.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        return mHorizontalHelper;
    }

    @Nullable
    private View getStartView(
        RecyclerView.LayoutManager layoutManager,
        OrientationHelper helper
    ) {
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) layoutManager);
            // A partly visible first item still counts, so its visible share is judged below.
            int firstChild = linearLayoutManager.findFirstVisibleItemPosition();

            // On an empty list both positions are -1, so this is also true and nothing snaps.
            boolean isLastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition() ==
                layoutManager.getItemCount() - 1;
            if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
                return null;
            }
            View child = layoutManager.findViewByPosition(firstChild);
            // For a 200px item, an end at 120 passes because 120 is at least 100, so the item
            // itself is snapped. An end at 80 moves on to the next item.
            boolean isBiggerThanHalf =
                helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2;
            boolean isEndAfterPadding =
                helper.getDecoratedEnd(child) > 0;
            if (isBiggerThanHalf && isEndAfterPadding) {
                // The child is more than 50% visible;
                return child;
            }
            else if (
                ((LinearLayoutManager) layoutManager)
                    .findLastCompletelyVisibleItemPosition()
                    == layoutManager
                    .getItemCount() - 1
                ) {
                // This is the last item;
                return null;
            }
            else {
                // May be null if the next item is not laid out, in which case nothing snaps.
                return layoutManager.findViewByPosition(firstChild + 1);
            }
        }

        return super.findSnapView(layoutManager);
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }

        return mVerticalHelper;
    }
}
