/*
 * Serves a view pager from two parallel lists, one of fragments and one of tab titles. addFragment
 * appends to both, so one position gives the same page in each. getItem and getPageTitle read by
 * position, and getCount is the fragment count.
 */
package com.melvarex.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments added one by one with their tab titles.
 */
public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Kept in step with fragmentTitleList, since index i in both lists describes page i. Only
     * addFragment writes to the two lists.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }
}
