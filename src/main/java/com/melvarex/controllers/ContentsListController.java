/*
 * Drives a ContentsGridView of issue covers for an ordered list of content ids and loads issue
 * data page by page. fillCoverAdaptersWithData rebuilds issueList from the leading ids whose
 * issues GenericMagDataHolder already holds, stopping at the first one not loaded, and turns each
 * issue into a cover adapter. When the grid scrolls to the bottom, loadMoreContentIfAvailable asks
 * WorkerFragment to fetch the next batch of ids and shows progress. Download events either rebuild
 * every cover or update one cover's progress. Clicks go first to an optional, weakly held delegate
 * and fall back to OnIssueAction.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class ContentsListController {
    // Contents list callbacks
    private ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            if (contentsListControllerDelegateWeakReference.get() != null) {

                // A true return means the delegate handled the click, so the default action is
                // skipped; a false return or a cleared reference falls through to OnIssueAction.
                boolean needsToHandleIssueMyself = contentsListControllerDelegateWeakReference.get().handleIssueClickedAtIndex(index);

                if (needsToHandleIssueMyself) {
                    return;
                }
            }

            // The index is a position in issueList, which matches grid order because the cover
            // adapters are built from issueList in the same order.
            Issue matchingIssue = issueList.get(index);
            new OnIssueAction(contentsGridView.getContext()).actionPerformedOnCover(matchingIssue);
        }

        @Override
        public void onScrollBottomReached() {
            loadMoreContentIfAvailable();
        }
    };
    // UI components
    private ContentsGridView contentsGridView;

    // Data structures
    private List<String> contentIdsList;
    private GenericMagDataHolder genericMagDataHolder;
    private List<Issue> issueList;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    // Delegate
    private WeakReference<ContentsListControllerDelegate> contentsListControllerDelegateWeakReference;

    // Constructor
    ContentsListController(ContentsGridView uiContainer) {

        this.contentsGridView = uiContainer;
        this.contentsGridView.setContentsListViewCallback(contentsListViewCallback);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        issueCoverViewAdaptersList = new ArrayList<>();
        issueList = new ArrayList<>();
        // Empty until a list is set, so data and download events that come first find no issue.
        contentIdsList = new ArrayList<>();

        // Starts as an empty reference rather than null, so get() can be called before any
        // delegate is set.
        contentsListControllerDelegateWeakReference = new WeakReference<>(null);

    }

    @NonNull
    private List<String> getContentIdsForFetchRequest() {

        int currentIndex = 0;

        // Find the first content id whose Issue is not loaded yet
        for (int lookUpIndex = 0; lookUpIndex < contentIdsList.size(); lookUpIndex++) {

            String contentId = contentIdsList.get(lookUpIndex);
            Issue matchingIssue = genericMagDataHolder.getIssueByContentId(contentId);

            if (matchingIssue.isNil()) {
                currentIndex = lookUpIndex;
                break;
            }
        }

        // Now, we need to look for the number potential Issues that would be displayed in the grid
        int numberOfIssuesPerPage = 6 * contentsGridView.getResources().getInteger(R.integer.number_of_columns);

        if (contentsGridView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfIssuesPerPage = 4 * contentsGridView.getResources().getInteger(R.integer.number_of_columns);
        }

        // The batch ends at the next multiple of the page size, so fetches line up with page
        // boundaries. With a page of 18 and the first unloaded id at 20, remainingItems is 2 and
        // endIndex is 36; starting at 18, remainingItems is 0 and endIndex is also 36.
        int remainingItems = currentIndex % numberOfIssuesPerPage;
        int endIndex = currentIndex;

        if (remainingItems > 0) {
            endIndex += numberOfIssuesPerPage - remainingItems;
        } else {
            endIndex += numberOfIssuesPerPage;
        }

        endIndex = Math.min(endIndex, contentIdsList.size());

        // endIndex is clamped to the list size above; the returned subList is a view backed by
        // contentIdsList.
        return contentIdsList.subList(currentIndex, endIndex);
    }

    private int getIssueIndexByContentId(String contentId) {
        // Only covers loaded so far are searched; -1 means the issue is not among them.
        for (int i = 0; i < contentIdsList.size() && i < issueList.size(); i++) {
            Issue issue = issueList.get(i);
            if (TextUtils.equals(issue.contentId, contentId)) {
                return i;
            }
        }

        return -1;
    }

    private void refreshCovers() {
        // Each cover adapter is rebuilt in place from the issue at the same index, which relies on
        // the grid's adapter list and issueList having the same order and length.
        for(int i = 0; i < contentsGridView.getIssueCoverViewAdaptersList().size(); i++) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(i));
            contentsGridView.getIssueCoverViewAdaptersList().set(i, binderVisitor.getFullAdapterForCoverThumb());
        }
        contentsGridView.notifyAdapterDataSetChanged();
    }

    // Public methods
    void fillCoverAdaptersWithData() {

        contentsGridView.setProgressShown(false);

        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        // Fetch data from the GenericMagDataHolder
        for (String contentId : contentIdsList) {
            Issue currentIssue = genericMagDataHolder.getIssueByContentId(contentId);

            // Filling stops at the first issue that is not loaded, so issueList is always a prefix
            // of contentIdsList; later ids wait for loadMoreContentIfAvailable.
            if (currentIssue.isNil()) {
                break;
            }

            issueList.add(currentIssue);
        }

        // Create adapters with new data
        for (Issue issue : issueList) {
            IssueBinderVisitor issueVisitor = new IssueBinderVisitor(issue);
            IssueCoverView.IssueCoverViewAdapter adapter = issueVisitor.getFullAdapterForCoverThumb();
            issueCoverViewAdaptersList.add(adapter);
        }

        // Set data into the adapter
        contentsGridView.updateAdaptersWithData(issueCoverViewAdaptersList);

    }

    List<Issue> getIssueList() {
        return issueList;
    }

    void loadMoreContentIfAvailable() {

        // A shorter issueList means some ids are still unloaded; once all are shown, nothing is
        // requested.
        if (issueList.size() < contentIdsList.size()) {
            List<String> contentIdsForFetch = getContentIdsForFetchRequest();
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(contentIdsForFetch);
            contentsGridView.setProgressShown(true);
        }

    }

    void refreshCoversListWithEvent(IssueDownloadEvent event) {

        DownloadEventVisitor downloadEventVisitor;

        // Any state other than RUNNING rebuilds all covers from the current issue data. Only
        // RUNNING updates are applied to a single cover, through DownloadEventVisitor.
        if (event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
            refreshCovers();
            return;
        }

        int matchingIndex = getIssueIndexByContentId(event.getIssueContentId());

        if (matchingIndex < 0) {
            return;
        }

        IssueCoverView coverView = contentsGridView.getCoverViewAtIndex(matchingIndex);
        downloadEventVisitor = new DownloadEventVisitor(event);
        downloadEventVisitor.visit(coverView);
    }

    void resetContentGrid() {
        contentsGridView.resetView();
    }

    void setContentIdsList(List<String> contentIdsList) {
        // The list is kept by reference, so the sublists handed out by
        // getContentIdsForFetchRequest are views of it.
        this.contentIdsList = contentIdsList;
    }

    // Specific delegate architecture
    void setContentsListControllerDelegate(ContentsListControllerDelegate contentsListControllerDelegate) {
        this.contentsListControllerDelegateWeakReference = new WeakReference<>(contentsListControllerDelegate);
    }

    /**
     * handleIssueClickedAtIndex returns true when it has handled the click itself.
     */
    public interface ContentsListControllerDelegate {
        boolean handleIssueClickedAtIndex(int index);
    }

}
