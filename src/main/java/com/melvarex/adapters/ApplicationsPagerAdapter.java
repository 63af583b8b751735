/*
 * Supplies ViewPager pages, one for each associated-application entry in the list given at
 * construction. instantiateItem inflates an AssociatedApplicationsItemView and sizes it from the
 * pager's measured size. It then tags the view with its position, attaches the shared click
 * listener, fills it with data and adds it to the container. destroyItem removes that same view,
 * and isViewFromObject can compare by identity because the page object returned is the view
 * itself.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.melvarex.pourlascience.R;
import com.melvarex.views.overview.AssociatedApplicationsItemView;
import com.melvarex.views.overview.AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter;

import java.util.List;

public class ApplicationsPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, not copied; getCount and instantiateItem read it directly each time they
     * run.
     */
    private List<AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList;
    private View.OnClickListener onPagerItemClickListener;

    public ApplicationsPagerAdapter(List<AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList, View.OnClickListener onPagerItemClickListener) {
        this.associatedApplicationsItemViewAdaptersList = associatedApplicationsItemViewAdaptersList;
        this.onPagerItemClickListener = onPagerItemClickListener;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object passed here is the view that instantiateItem returned, so the cast to View
        // holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return associatedApplicationsItemViewAdaptersList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        AssociatedApplicationsItemView pagerItem = (AssociatedApplicationsItemView) inflater.inflate(R.layout.overview_associated_applications_item, container,false);
        // Measured sizes are read when the page is created, so a container that has not been
        // measured yet gives 0 and the page gets no minimum width or height.
        int pagerItemWidth = container.getMeasuredWidth();
        // On tablets the minimum width is half the pager's measured width; on phones it is the full
        // width.
        pagerItem.setMinimumWidth(container.getContext().getResources().getBoolean(R.bool.deviceIsATablet) ? pagerItemWidth / 2 : pagerItemWidth);
        pagerItem.setMinimumHeight(container.getMeasuredHeight());
        // The position tag lets the one listener shared by all pages tell which page was clicked.
        pagerItem.setTag(position);
        pagerItem.setOnClickListener(onPagerItemClickListener);
        pagerItem.fillViewWithData(associatedApplicationsItemViewAdaptersList.get(position));

        container.addView(pagerItem);

        return pagerItem;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
