/*
 * Keeps an IssueDetailsButtonsView centred on the top edge of the NestedScrollView it depends on,
 * repositioning it each time that view moves.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

public class DetailsViewButtonsBehaviour extends CoordinatorLayout.Behavior<IssueDetailsButtonsView> {
    public DetailsViewButtonsBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull IssueDetailsButtonsView child, @NonNull View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull IssueDetailsButtonsView child, @NonNull View dependency) {
        // Integer halving: a dependency at y 600 and a child 80 tall puts the child at y 560, half
        // above the edge. Returning false reports no change to the child's size or position to the
        // coordinator.
        child.setY(dependency.getY() - child.getMeasuredHeight() / 2);
        return false;
    }
}
