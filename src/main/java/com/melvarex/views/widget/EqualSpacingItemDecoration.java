/*
 * Adds offsets around RecyclerView items so the gaps between and around them come out equal, with
 * separate rules for horizontal lists, vertical lists and grids. The mode is either passed in or
 * worked out from the layout manager on the first offset query, then kept. A flag shortens the
 * vertical gaps in grid mode.
 */
package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;
        public static final int GRID = 2;

        private int spacing;
        private int displayMode;

        private boolean verticalSpaceShrunk = false;

        /**
         * A mode of -1 means the mode is resolved later from the layout manager.
         */
        public EqualSpacingItemDecoration(int spacing) {
                this(spacing, -1);
        }

        public EqualSpacingItemDecoration(int spacing, int displayMode) {
                this.spacing = spacing;
                this.displayMode = displayMode;
        }

        private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager) {

                // The grid check comes first because GridLayoutManager can also report that it
                // scrolls vertically.
                if (layoutManager instanceof GridLayoutManager) return GRID;
                return layoutManager.canScrollHorizontally() ? HORIZONTAL : VERTICAL;
        }

        private void setSpacingForDirection(Rect outRect, RecyclerView.LayoutManager layoutManager, int position, int itemCount) {

                // Resolve display layout only when -1 is passed as parameter
                if (displayMode == -1) displayMode = resolveDisplayMode(layoutManager);

                switch (displayMode) {

                        case HORIZONTAL: {
                                outRect.left = spacing;
                                // Each item gets spacing on its left, and only the last item also
                                // gets it on the right, so neighbours are exactly one spacing
                                // apart.
                                outRect.right = position == itemCount - 1 ? spacing : 0;
                                outRect.top = 0;
                                outRect.bottom = 0;
                                break;
                        }

                        case VERTICAL: {
                                outRect.left = spacing;
                                outRect.right = spacing;
                                outRect.top = spacing;
                                // Only the last item gets bottom spacing, so every row gap is
                                // exactly one spacing.
                                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                                break;
                        }

                        case GRID: {
                                // If GRID is given with a non-grid manager, no offsets are set.
                                if (!(layoutManager instanceof GridLayoutManager)) break;

                                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                                int columnIndex = position % spanCount;
                                // The column index assumes each item fills one span. For example,
                                // spacing 30 and 3 spans give left/right values of 30/10, 20/20
                                // and 10/30, so each inner gap is 10 + 20 = 30.
                                outRect.left = spacing - columnIndex * spacing / spanCount;
                                outRect.right = (columnIndex + 1) * spacing / spanCount;

                                // Only the first row gets top spacing, and other rows keep the
                                // zero that RecyclerView sets before the call. When shrunk with
                                // spacing 30, the top is 20 and the bottom is 10, so row gaps drop
                                // from 30 to 10.
                                if (position < spanCount)
                                                outRect.top = verticalSpaceShrunk ? 2 * spacing / 3 : spacing;

                                outRect.bottom = verticalSpaceShrunk ? spacing / 3 :  spacing;
                                break;
                        }

                        default:
                }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                        @NonNull RecyclerView.State state) {

                final int position = parent.getChildViewHolder(view).getAdapterPosition();
                final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                final int intemCount = state.getItemCount();

                setSpacingForDirection(outRect, layoutManager, position, intemCount);
        }

        /**
         * The new value affects only offsets computed on later layout passes.
         */
        public void setVerticalSpaceShrunk(boolean shrunk) {
                verticalSpaceShrunk =  shrunk;
        }
}
