/*
 * Shows one ContentsListFragment page per issue rubric in a ViewPager, with tabs and a toolbar
 * whose title follows the selected page. onCreate reads the rubric id to open: from the launching
 * intent on first creation, or from saved state after recreation. It then builds the pages from
 * GenericMagDataHolder's rubric list and opens the page whose id matches. That id is written back
 * in onSaveInstanceState under the same key as the intent extra.
 */
package com.melvarex.controllers;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.FragmentPagerAdapter;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class ContentsListActivity extends AppCompatActivity {

    // UI components
    private TabLayout tabLayout;
    private Toolbar toolbar;

    // Retained data
    private String selectedRubricId;
    private List<IssueRubric> issueRubricList;

    // Callbacks
    private TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Positions match issueRubricList indexes because onCreate adds the pages in list
            // order.
            toolbar.setTitle(issueRubricList.get(position).getRubricName());
        }
    };

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar's navigation button closes this screen.
            finish();
        }
    };

    // Helper methods
    @NonNull
    private ViewPager configureHeaderUIComponents() {

        // Fetch header components
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Setup toolbar button
        toolbar.setNavigationOnClickListener(onBackButtonClickListener);
        // This sets the title before any page change; with no rubrics the toolbar keeps its
        // default title.
        if (!issueRubricList.isEmpty()) {
            toolbar.setTitle(issueRubricList.get(0).getRubricName());
        }

        // Setup viewPager stylization
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);

        return viewPager;
    }

    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_list_activity);

        // Fills the status bar with a darker color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Utils.darkenColor(ContextCompat.getColor(this, R.color.colorPrimaryDark)));
        }

        // Fetch rubric id
        if (savedInstanceState == null) {
            selectedRubricId = getIntent().getStringExtra("rubricId");
        } else {
            selectedRubricId = savedInstanceState.getString("rubricId");
        }

        issueRubricList = GenericMagDataHolder.getSharedInstance().getIssueRubrics();

        // Configure UI components
        ViewPager viewPager = configureHeaderUIComponents();

        // Configure ViewPager with issueRubricList content
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager());

        // Tabs are hidden when there are zero or one rubrics, since a single page needs no tab
        // strip.
        if (issueRubricList.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }

        // Add one page per rubric and find the page of the selected rubric
        int selectedPage = 0;
        for (int i = 0; i < this.issueRubricList.size(); i++) {
            IssueRubric rubric = issueRubricList.get(i);

            adapter.addFragment(ContentsListFragment.newInstance(rubric.getRubricId()), rubric.getRubricName());

            // If no rubric id matches, selectedPage stays 0 and the first page opens; if several
            // match, the last one wins.
            if (TextUtils.equals(rubric.getRubricId(), selectedRubricId)) {
                selectedPage = i;
            }
        }

        viewPager.setAdapter(adapter);
        // The current item is set only after the adapter is attached, so the pages exist.
        viewPager.setCurrentItem(selectedPage);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("rubricId", selectedRubricId);

        super.onSaveInstanceState(outState);
    }
}
