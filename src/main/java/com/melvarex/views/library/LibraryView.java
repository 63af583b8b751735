/*
 * Lays out the library screen: a full-size grid of issue covers, an empty-state view centred in
 * the space above an action-bar-height offset, and a disk-usage bar pinned to the bottom with
 * total-space and free-space labels on it. fillContentsGridViewWithData switches between the grid
 * and the empty state depending on whether the list is empty. It picks either the EmptyLibraryView
 * card or a plain text view, based on the flag set by showDefaultEmptyView, so that flag must be
 * set before data is filled. Most other public methods forward to the grid or the card.
 * setDiskSpaceInformation shows or hides the bar and both labels together, and onMeasure and
 * onLayout skip hidden parts.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.ToolbarWidget;

import java.util.List;

public class LibraryView extends ViewGroup {
    private TextView freeSpaceTextView;
    /**
     * Defaults to false, so the plain text view serves as the empty state unless
     * showDefaultEmptyView(true) is called.
     */
    private boolean isDefaultEmptyLibraryViewVisible;
    private EmptyLibraryView emptyLibraryView;
    private TextView emptyLibraryTextViewAlternative;
    private DeletionGridView deletionGridView;
    private ProgressBar spaceViewProgressBar;
    private TextView totalSpaceTextView;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the view selected by the flag is changed; the other keeps whatever visibility it
     * already had.
     */
    private void setEmptyViewVisibility(int visible) {
        if (isDefaultEmptyLibraryViewVisible) {
            emptyLibraryView.setVisibility(visible);
        } else {
            emptyLibraryTextViewAlternative.setVisibility(visible);
        }
    }

    public void fillContentsGridViewWithData(List<IssueCoverView.IssueCoverViewAdapter> list) {
        // An empty list hides the grid and shows the chosen empty view; a non-empty list does the
        // reverse.
        if (list.isEmpty()) {
            deletionGridView.setVisibility(View.GONE);
            setEmptyViewVisibility(View.VISIBLE);
        } else {
            deletionGridView.setVisibility(View.VISIBLE);
            setEmptyViewVisibility(View.GONE);
        }

        // The grid is filled in both cases, so an empty list also clears its previous contents.
        deletionGridView.fillViewWithData(list);
    }

    public IssueCoverView getCoverViewAtIndex(int index) {
        return deletionGridView.getCoverViewAtIndex(index);
    }

    public int[] getSelectedIndexArray() {
        return deletionGridView.getSelectedIndexArray();
    }

    public boolean isDeletionModeActivated() {
        return deletionGridView.isDeletionModeActivated();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        emptyLibraryView = findViewById(R.id.empty_library_view);
        emptyLibraryTextViewAlternative = findViewById(R.id.empty_library_message_alternative);
        deletionGridView = findViewById(R.id.deletion_grid_view);
        spaceViewProgressBar = findViewById(R.id.space_view_progress_bar);
        // Gives the bar's background a darkened shade of the primary color.
        spaceViewProgressBar.setBackgroundColor(Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        totalSpaceTextView = findViewById(R.id.used_space_text_view);
        freeSpaceTextView = findViewById(R.id.free_space_text_view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width=right-left;
        int height=bottom-top;

        // Layout emptyLibraryView
        if (emptyLibraryView.getVisibility() == VISIBLE) {
            int left1 = (width - emptyLibraryView.getMeasuredWidth()) / 2;
            int top1 = (height - Utils.getActionBarHeight(getContext()) - emptyLibraryView.getMeasuredHeight()) / 2;
            int right1 = left1 + emptyLibraryView.getMeasuredWidth();
            int bottom1 = top1 + emptyLibraryView.getMeasuredHeight();
            emptyLibraryView.layout(left1, top1, right1, bottom1);
        }

        // Layout emptyLibraryTextViewAlternative
        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            int left1 = (width - emptyLibraryTextViewAlternative.getMeasuredWidth()) / 2;
            int top1 = (height - Utils.getActionBarHeight(getContext()) - emptyLibraryTextViewAlternative.getMeasuredHeight()) / 2;
            int right1 = left1 + emptyLibraryTextViewAlternative.getMeasuredWidth();
            int bottom1 = top1 + emptyLibraryTextViewAlternative.getMeasuredHeight();
            emptyLibraryTextViewAlternative.layout(left1, top1, right1, bottom1);
        }

        // Layout deletionGridView
        if (deletionGridView.getVisibility() == VISIBLE) {
            // The grid fills the view from the origin and is not shortened by the disk-usage bar.
            deletionGridView.layout(0, 0, deletionGridView.getMeasuredWidth(), deletionGridView.getMeasuredHeight());
        }

        // Layout spaceViewProgressBar
        if (spaceViewProgressBar.getVisibility() == View.GONE) {
            return;
        }
        {
            int left1 = 0;
            // The bar runs along the bottom edge at its full measured width.
            int top1 = height - spaceViewProgressBar.getMeasuredHeight();
            int right1 = spaceViewProgressBar.getMeasuredWidth();
            int bottom1 = height;
            spaceViewProgressBar.layout(left1, top1, right1, bottom1);

            int margin = Utils.convertDpToPx(getContext(), 10);
            int left2 = margin;
            // The total label sits 10dp from the left and the free label 10dp from the right, both
            // centred vertically on the bar.
            int top2 = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - totalSpaceTextView.getMeasuredHeight()) / 2;
            int right2 = left2 + totalSpaceTextView.getMeasuredWidth();
            int bottom2 = top2 + totalSpaceTextView.getMeasuredHeight();
            totalSpaceTextView.layout(left2, top2, right2, bottom2);

            int right3 = width - Utils.convertDpToPx(getContext(), 10);
            int left3 = right3 - freeSpaceTextView.getMeasuredWidth();
            int top3 = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - freeSpaceTextView.getMeasuredHeight()) / 2;
            int bottom3 = top3 + freeSpaceTextView.getMeasuredHeight();
            freeSpaceTextView.layout(left3, top3, right3, bottom3);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measure children
        {
            // The total label is measured first because the bar's height is 1.5 times the label's
            // height; for example, a 40px label gives a 60px bar.
            if (totalSpaceTextView.getVisibility() == View.VISIBLE) {
                totalSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            if (spaceViewProgressBar.getVisibility() == View.VISIBLE) {
                spaceViewProgressBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalSpaceTextView.getMeasuredHeight()*3/2, MeasureSpec.EXACTLY));
            }
            if (freeSpaceTextView.getVisibility() == View.VISIBLE) {
                freeSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // Measured even when hidden. Its height is capped at the full height minus the bar's
            // last measured height.
            emptyLibraryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height-spaceViewProgressBar.getMeasuredHeight(), MeasureSpec.AT_MOST));
            if (emptyLibraryTextViewAlternative.getVisibility() == View.VISIBLE) {
                // Capped at the full width so the message wraps.
                emptyLibraryTextViewAlternative.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The grid is always measured exactly at the full size of this view.
            deletionGridView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // Takes both spec sizes as they are, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    public void resetView() {
        deletionGridView.resetView();
    }

    public void seDeletionGridViewCallback(DeletionGridView.DeletionGridViewCallback deletionGridViewCallback) {
        deletionGridView.seDeletionGridViewCallback(deletionGridViewCallback);
    }

    public void setDiskSpaceInformation(long myTotalSpace, long myFreeSpace) {
        // A zero total or a zero free space hides the bar and both labels. The zero-total check
        // also keeps the percentage below from dividing by zero.
        if (myTotalSpace == 0 || myFreeSpace == 0) {
            totalSpaceTextView.setVisibility(View.GONE);
            freeSpaceTextView.setVisibility(View.GONE);
            spaceViewProgressBar.setVisibility(View.GONE);
            return;
        }

        totalSpaceTextView.setVisibility(View.VISIBLE);
        freeSpaceTextView.setVisibility(View.VISIBLE);
        spaceViewProgressBar.setVisibility(View.VISIBLE);
        totalSpaceTextView.setText(getContext().getString(R.string.total_space, Utils.bytesToHuman(myTotalSpace)));
        freeSpaceTextView.setText(getContext().getString(R.string.free_space, Utils.bytesToHuman(myFreeSpace)));
        // Percent of space used, computed in long before the int cast and truncated. For a total
        // of 64 GB and 16 GB free, that is 100 * 48 / 64 = 75.
        int progressValue = (int) (100 * (myTotalSpace - myFreeSpace) / myTotalSpace);
        spaceViewProgressBar.setProgress(progressValue);
    }

    public void setEmptyLibraryCoverUrl(String coverUrl, String imageSpareUrl, final long imageModifiedDate) {
        emptyLibraryView.setCoverUrl(coverUrl, imageSpareUrl, imageModifiedDate);
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback) {
        emptyLibraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);
    }

    public void setSelectedIndexList(int[] selectedIndexList) {
        deletionGridView.setSelectedIndexList(selectedIndexList);
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        deletionGridView.setToolbarWidget(toolbarWidget);
    }

    /**
     * Only stores the flag. It takes effect the next time fillContentsGridViewWithData sets
     * visibility.
     */
    public void showDefaultEmptyView(boolean newValue) {
        isDefaultEmptyLibraryViewVisible=newValue;
    }
}
