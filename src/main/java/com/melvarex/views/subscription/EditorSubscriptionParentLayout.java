/*
 * Hosts a login view and a logout view, each inside its own parent container, and switches between
 * them. onFinishInflate finds both containers and their views by id. onMeasure pushes its own
 * height spec size down as each view's minimum height before the normal frame measurement.
 * showLoginInterface makes one container visible and sets the other to gone.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.pourlascience.R;

public class EditorSubscriptionParentLayout extends FrameLayout
{
    public EditorSubscriptionParentLayout(@NonNull Context context)
    {
        super(context);
    }

    public EditorSubscriptionParentLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditorSubscriptionParentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private View loginViewParent;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private View logoutViewParent;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
        return editorSubscriptionLoginView;
    }

    public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
        return editorSubscriptionLogoutView;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        loginViewParent = findViewById(R.id.login_parent_layout);
        // Each view is searched inside its own container, so its id only has to be found within
        // that subtree.
        editorSubscriptionLoginView = loginViewParent.findViewById(R.id.login_layout);
        logoutViewParent = findViewById(R.id.logout_parent_layout);
        editorSubscriptionLogoutView = logoutViewParent.findViewById(R.id.logout_layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int heightsize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Set before super.onMeasure so the children see the new minimum in this same pass; with
        // an UNSPECIFIED spec the size may be 0, which leaves no minimum.
        editorSubscriptionLoginView.setMinimumHeight(heightsize);
        editorSubscriptionLogoutView.setMinimumHeight(heightsize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void showLoginInterface(boolean isLoginInterface)
    {
        if (isLoginInterface)
        {
            loginViewParent.setVisibility(VISIBLE);
            // GONE rather than INVISIBLE, so FrameLayout skips the hidden container when measuring
            // and it takes no space.
            logoutViewParent.setVisibility(GONE);
        }
        else
        {
            loginViewParent.setVisibility(GONE);
            logoutViewParent.setVisibility(VISIBLE);
        }
    }
}
