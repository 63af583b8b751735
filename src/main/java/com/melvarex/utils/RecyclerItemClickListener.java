/*
 * Passes every touch the RecyclerView offers for interception to a GestureDetector and always
 * declines to intercept, so the RecyclerView and its items still handle each touch. The detector's
 * tap and long-press callbacks find the item under the finger in the RecyclerView saved from the
 * last intercepted event, then report it with its adapter position. Items without an adapter
 * position are ignored. A tap landing on a visible descendant that has its own click listener is
 * not reported, but a long press on it still is.
 */
package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the items of a RecyclerView. The touches are only watched,
 * never consumed, so clickable children of an item keep working; a tap on such a child (a view
 * with its own click listener) is left to it and is not reported as an item click.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnRecycledItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * May be null; both gesture callbacks check it before reporting.
     */
    private final OnRecycledItemClickListener onRecycledItemClickListener;
    private final GestureDetector gestureDetector;
    /**
     * Saved before each event reaches the detector, because the gesture callbacks receive only the
     * event.
     */
    private RecyclerView touchedRecyclerView;

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener listener) {
        this.onRecycledItemClickListener = listener;
        // onSingleTapUp reports a tap as soon as the finger lifts, without waiting to rule out a
        // double tap.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                View childView = findChildUnder(event);
                if (childView != null && onRecycledItemClickListener != null && !isOnClickableDescendant(childView, event)) {
                    onRecycledItemClickListener.onItemClick(childView, touchedRecyclerView.getChildAdapterPosition(childView));
                }
                // The result is not used, since onInterceptTouchEvent ignores what the detector
                // returns.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                View childView = findChildUnder(event);
                if (childView != null && onRecycledItemClickListener != null) {
                    onRecycledItemClickListener.onItemLongClick(childView, touchedRecyclerView.getChildAdapterPosition(childView));
                }
            }
        });
    }

    /**
     * Returns null when no touch has been seen yet, when no item lies under the point, or when the
     * item has no adapter position.
     */
    private View findChildUnder(MotionEvent event) {
        if (touchedRecyclerView == null) {
            return null;
        }
        View childView = touchedRecyclerView.findChildViewUnder(event.getX(), event.getY());
        if (childView == null || touchedRecyclerView.getChildAdapterPosition(childView) == RecyclerView.NO_POSITION) {
            return null;
        }
        return childView;
    }

    /**
     * True when the touch lands on a view inside the item that has its own click listener.
     */
    private boolean isOnClickableDescendant(View view, MotionEvent event) {
        // A leaf item has no descendants to check; a listener on the item view itself does not
        // count.
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        // Event coordinates are relative to the RecyclerView, so each child's offset from it is
        // subtracted; with the RecyclerView at screen (0, 200), a child at (40, 260) and a touch
        // at (50, 70), the child-local point is (10, 10).
        int[] recyclerViewLocation = new int[2];
        int[] childLocation = new int[2];
        touchedRecyclerView.getLocationOnScreen(recyclerViewLocation);
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            View child = viewGroup.getChildAt(index);
            // Invisible and gone children are skipped, since they cannot take the tap.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getLocationOnScreen(childLocation);
            float x = event.getX() - (childLocation[0] - recyclerViewLocation[0]);
            float y = event.getY() - (childLocation[1] - recyclerViewLocation[1]);
            boolean isUnderFinger = x >= 0 && x < child.getWidth() && y >= 0 && y < child.getHeight();
            // Only a child under the finger is searched further down; screen positions make the
            // test work at any depth.
            if (isUnderFinger && (child.hasOnClickListeners() || isOnClickableDescendant(child, event))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        touchedRecyclerView = recyclerView;
        gestureDetector.onTouchEvent(event);
        // Returning false means the RecyclerView never routes this gesture to onTouchEvent, which
        // is why that method and the disallow hook can stay empty.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
