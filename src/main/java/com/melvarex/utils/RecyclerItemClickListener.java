package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the items of a RecyclerView. The touches are only watched,
 * never consumed, so clickable children of an item keep working.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnRecycledItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnRecycledItemClickListener onRecycledItemClickListener;
    private final GestureDetector gestureDetector;
    private RecyclerView touchedRecyclerView;

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener listener) {
        this.onRecycledItemClickListener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                View childView = findChildUnder(event);
                if (childView != null && onRecycledItemClickListener != null) {
                    onRecycledItemClickListener.onItemClick(childView, touchedRecyclerView.getChildAdapterPosition(childView));
                }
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

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        touchedRecyclerView = recyclerView;
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
