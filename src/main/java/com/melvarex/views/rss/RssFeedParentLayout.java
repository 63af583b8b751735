/*
 * Top-level screen holding a toolbar, a tab strip and a RssFeedContentLayout whose ViewPager shows
 * the pages. onFinishInflate finds the toolbar, tabs and content layout, and fillViewWithData must
 * run afterwards. It fetches the pager, links it to the tabs and keeps the toolbar title in step
 * with the selected page. getViewPager returns null until fillViewWithData has run.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.pourlascience.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RssFeedParentLayout extends CoordinatorLayout {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RssFeedContentLayout rssFeedContentLayout;

    public RssFeedParentLayout(Context context) {
        super(context);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillViewWithData(final List<String> titles) {
        // On tablets, or in portrait, the toolbar's scroll flags are cleared so it no longer
        // scrolls with the content. Landscape phones keep their existing flags.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        if (!titles.isEmpty()) toolbar.setTitle(titles.get(0));
        // With one title or none the tab strip is hidden, and the toolbar keeps the first title,
        // if any.
        if (titles.size() <= 1) {
            tabLayout.setVisibility(GONE);
        }
        viewPager = (ViewPager) rssFeedContentLayout.findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        // Extending TabLayoutOnPageChangeListener and calling super keeps the tab indicator in
        // sync. The title lookup indexes by page position, so titles needs at least as many
        // entries as the pager has pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                toolbar.setTitle(titles.get(position));
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rssFeedContentLayout = (RssFeedContentLayout) findViewById(R.id.content_layout);
    }
}
