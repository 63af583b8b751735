/*
 * Holds the sign-in view and the container of the sign-out view in one frame, and
 * showLoginInterface shows one while removing the other from layout. onFinishInflate finds both by
 * id, so the getters return null until inflation ends. onMeasure stretches the sign-out view to
 * the frame's height before the normal frame measure runs.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.pourlascience.R;

public class CorporateAccountParentLayout extends FrameLayout {

    private CorporateSignInView corporateSignInView;
    private CorporateSignOutView corporateSignOutView;
    private View logoutViewParent;

    public CorporateAccountParentLayout(Context context) {
        super(context);
    }

    public CorporateAccountParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateAccountParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CorporateSignInView getCorporateSignInView() {
        return corporateSignInView;
    }

    public CorporateSignOutView getCorporateSignOutView() {
        return corporateSignOutView;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        corporateSignInView = findViewById(R.id.login_parent_layout);
        logoutViewParent = findViewById(R.id.logout_parent_layout);
        corporateSignOutView = logoutViewParent.findViewById(R.id.logout_layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Setting the minimum height before super.onMeasure makes the sign-out view at least as
        // tall as the space this frame is given.
        corporateSignOutView.setMinimumHeight(contentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * true shows the sign-in view and sets the logout container to GONE; false does the reverse.
     */
    public void showLoginInterface(boolean arePaywallBlockCardsShown) {
        if (arePaywallBlockCardsShown) {
            corporateSignInView.setVisibility(VISIBLE);
            logoutViewParent.setVisibility(GONE);
        } else {
            corporateSignInView.setVisibility(GONE);
            logoutViewParent.setVisibility(VISIBLE);
        }
    }
}
