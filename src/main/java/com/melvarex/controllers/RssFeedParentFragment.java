/*
 * Shows every RSS feed group as a ViewPager page with tabs, each page being an RssFeedListFragment
 * for one group title. onActivityCreated loads the group list and sets up the header through
 * configureHeaderUIComponents. It then fills the pager and selects the page whose title was saved.
 * The page listener keeps the toolbar title and selectedRssFeedTitle in step with the current
 * page. onSaveInstanceState stores that title so that recreation returns to the same tab.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.FragmentPagerAdapter;
import com.melvarex.model.RssFeed;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class RssFeedParentFragment extends Fragment {

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private List<RssFeed> rssFeedList;
    private String selectedRssFeedTitle;

    /**
     * Uses getView, so it must run after onCreateView has returned the layout.
     */
    @NonNull
    private ViewPager configureHeaderUIComponents() {
        View rootView = getView();
        tabLayout = rootView.findViewById(R.id.tab_layout);
        toolbar = rootView.findViewById(R.id.toolbar);

        // On tablets, or in portrait, the toolbar's scroll flags are cleared so it stays fixed.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        // The toolbar starts with the first group's title; the page listener updates it on later
        // page changes.
        if (!rssFeedList.isEmpty()) {
            toolbar.setTitle(rssFeedList.get(0).getTitle());
        }

        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
        return viewPager;
    }

    /**
     * On every page change, the toolbar title and the saved selection follow the feed group at the
     * new position.
     */
    private TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            toolbar.setTitle(rssFeedList.get(position).getTitle());
            selectedRssFeedTitle = rssFeedList.get(position).getTitle();
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rssFeedList = GenericMagDataHolder.getSharedInstance().getRssFeedList();

        if (savedInstanceState != null) {
            selectedRssFeedTitle = savedInstanceState.getString("title");
        }

        ViewPager viewPager = configureHeaderUIComponents();

        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager());

        // With one group or none, the tab strip is hidden because there is nothing to switch
        // between.
        if (rssFeedList.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }

        // Defaults to page 0 when no title was saved or the saved title matches no group; if
        // titles repeat, the last match wins.
        int selectedRssFeedIndex = 0;

        for (int i = 0; i < rssFeedList.size(); i++) {
            RssFeed rssFeed = rssFeedList.get(i);
            Fragment rssFeedViewFragment = RssFeedListFragment.newInstance(rssFeed.getTitle());
            fragmentPagerAdapter.addFragment(rssFeedViewFragment, rssFeed.getTitle());

            if (TextUtils.equals(rssFeed.getTitle(), selectedRssFeedTitle)) selectedRssFeedIndex = i;
        }

        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.setCurrentItem(selectedRssFeedIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty and is replaced with the shared holder's list in onActivityCreated.
        rssFeedList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rss_feed_parent_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under "title", which onActivityCreated reads back to reselect the page.
        outState.putString("title", selectedRssFeedTitle);
        super.onSaveInstanceState(outState);
    }
}
