/*
 * Hosts an issue's table of contents as a vertical RecyclerView, with a progress bar and an
 * offline view layered in the same FrameLayout. onFinishInflate creates one list and hands that
 * same instance to the adapter. Later data arrives through fillListViewWithAdapters, which refills
 * that list in place and then notifies the adapter. The two visibility methods switch between
 * loading, content and offline states.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

public class IssueTableContentsView extends FrameLayout {
    private RecyclerView recyclerView;
    private OfflineView offlineView;
    private ProgressBar progressBar;
    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Copies the given entries into the list the adapter already holds instead of replacing the
     * reference, which the adapter would not see. This must run after onFinishInflate, because the
     * list and the adapter are created there.
     */
    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        if (!this.issueTableContentsItemViewAdapterList.isEmpty()) {
            this.issueTableContentsItemViewAdapterList.clear();
        }

        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        offlineView = findViewById(R.id.offline_view);
        progressBar = findViewById(R.id.progress_bar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // This list instance is shared with the adapter, so it must not be reassigned later.
        issueTableContentsItemViewAdapterList = new ArrayList<>();
        IssueTableOfContentsAdapter issueTableContentsListAdapter = new IssueTableOfContentsAdapter(issueTableContentsItemViewAdapterList);
        recyclerView.setAdapter(issueTableContentsListAdapter);
    }

    /**
     * Switches only between the progress bar and the list. The offline view keeps whatever
     * visibility it had, so it stays shown after showOfflineMessage.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the list and the progress bar so the offline view is the only visible state.
     */
    public void showOfflineMessage(){
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }
}
