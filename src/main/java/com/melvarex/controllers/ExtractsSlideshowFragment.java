/*
 * Shows issue extracts as a full-screen dialog whose pages are swiped horizontally. The arguments
 * bundle must hold a serializable list under "extracts_list" and a start index under
 * "extract_position"; onCreateView reads both, attaches the pager adapter and jumps to the start
 * page without animation. The adapter inflates each page on demand and loads the extract's image
 * URL and label into it. show is overridden so the dialog can be added even after the host's state
 * has been saved.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.ExtractPageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExtractsSlideshowFragment extends DialogFragment {

    /**
     * Returns a fragment with no arguments; the caller must set them before it is shown, since
     * onCreateView reads getArguments() directly.
     */
    static ExtractsSlideshowFragment newInstance() {
        return new ExtractsSlideshowFragment();
    }

    private ExtractsViewPagerAdapter extractsViewPagerAdapter;
    private ViewPager viewPager;
    /**
     * Defaults to 0 and is overwritten from the arguments in onCreateView; Bundle.getInt also
     * gives 0 when the key is absent.
     */
    private int selectedPosition = 0;
    private List<IssueExtract> extractList;

    /**
     * Shows the page at the given position without animation.
     */
    private void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a black full-screen theme without a title bar for the dialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.extracts_fragment_layout, container, false);
        viewPager = view.findViewById(R.id.viewpager);

        // The stored value must be an ArrayList of IssueExtract, or this cast throws.
        extractList = (ArrayList<IssueExtract>) getArguments().getSerializable("extracts_list");
        selectedPosition = getArguments().getInt("extract_position");

        extractsViewPagerAdapter = new ExtractsViewPagerAdapter(extractList);
        viewPager.setAdapter(extractsViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // Called after setAdapter, because the pager can only move to a page once it has items to
        // show.
        setCurrentItem(selectedPosition);
        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added after the host has saved its state; an
        // IllegalStateException is printed instead of propagating, so the dialog simply does not
        // appear.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Serializable so that a list of extracts can travel in the fragment's arguments bundle.
     */
    public static class IssueExtract implements Serializable {
        private String extractUrl;
        private String label;

        public IssueExtract(String extractUrl, String label) {
            this.extractUrl = extractUrl;
            this.label = label;
        }

        public String getExtractUrl() {
            return extractUrl;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * An inner class so that instantiateItem can use the enclosing fragment's getContext to
     * inflate pages.
     */
    public class ExtractsViewPagerAdapter extends PagerAdapter {

        private List<IssueExtract> pageExtractList;

        public ExtractsViewPagerAdapter(List<IssueExtract> extractList) {
            this.pageExtractList = extractList;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public int getCount() {
            return pageExtractList.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
            // Removes the view added in instantiateItem when the pager drops that page.
            container.removeView((View) view);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page layout root must be an ExtractPageView, or the cast throws.
            ExtractPageView extractPage = (ExtractPageView) LayoutInflater.from(getContext()).inflate(R.layout.extracts_page, container, false);
            extractPage.loadCover(pageExtractList.get(position).getExtractUrl());
            extractPage.setExtractLabel(pageExtractList.get(position).getLabel());
            container.addView(extractPage);
            return extractPage;
        }
    }
}
