/*
 * Fills a horizontal cover strip for one rubric and routes clicks and download progress to its
 * covers. configureRubricPreviewView resolves up to the rubric's display range of content ids into
 * non-nil issues in issueList and builds one cover adapter per issue. It adds a trailing shortcut
 * slot when the rubric holds more issues than that range. Cover positions, click indexes, download
 * updates and refreshCovers all index issueList in the same order. Configuration must come first,
 * because the other methods use the widget and entry it stores.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;

public class RubricPreviewModuleDelegate extends ContextWrapper {

    private HorizontalCoverListWidget horizontalCoverListWidget;
    private RubricPreviewEntry rubricPreviewEntry;
    /**
     * Issues shown in the strip, in cover order; one past the last index is the shortcut slot.
     */
    private List<Issue> issueList = new ArrayList<>();

    public RubricPreviewModuleDelegate(Context baseContext) {
        super(baseContext);
    }

    private HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback() {
        @Override
        public void onItemClickedAtIndex(String typeId, int index) {
            // the index past the last issue is the shortcut view
            if (index == issueList.size()) {
                openRubricScreen(typeId);
            } else {
                // Any other index opens that issue through a new OnIssueAction.
                Issue issue = issueList.get(index);
                OnIssueAction onIssueAction = new OnIssueAction(getBaseContext());
                onIssueAction.actionPerformedOnCover(issue);
            }
        }

        private void openRubricScreen(String rubricId) {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            uiAction.addParameter("rubricId", rubricId);
            UIActionManager.performUIAction(getBaseContext(), uiAction);
        }

        @Override
        public void onPlusButtonClicked(String previewTypeId) {
            openRubricScreen(previewTypeId);
        }
    };

    public void configureRubricPreviewView(final RubricPreviewEntry rubricPreviewEntry,
                                           HorizontalCoverListWidget horizontalCoverListWidget,
                                           boolean isFirstRubric) {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.rubricPreviewEntry = rubricPreviewEntry;
        int displayRange = genericMagDataHolder
                .getRubricById(rubricPreviewEntry.rubricId)
                .getOverviewIssueDisplayRange();
        // Only the first displayRange ids are tried, and nil issues are skipped rather than
        // replaced. For example, with 10 ids, a range of 4 and the second id nil, the strip gets 3
        // covers.
        for (int i = 0; i < rubricPreviewEntry.getDisplayedContentIds().size() && i < displayRange; i++) {
            Issue issue = genericMagDataHolder
                    .getIssueByContentId(
                            rubricPreviewEntry.getDisplayedContentIds().get(i)
                    );
            if (!issue.isNil()) {
                issueList.add(issue);
            }
        }
        this.horizontalCoverListWidget = horizontalCoverListWidget;
        if (isFirstRubric) {
            horizontalCoverListWidget.setContentDescription(getString(R.string.first_rubric_preview_view));
        }
        HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter =
                new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        // Depends on the rubric's total issueCount, not on the number of covers. For example, 12
        // issues with a range of 4 shows the shortcut, while 4 issues with a range of 4 does not.
        horizontalCoverListAdapter.isShortcutViewShown =
                rubricPreviewEntry.issueCount > displayRange;
        horizontalCoverListAdapter.title = rubricPreviewEntry.title;
        horizontalCoverListAdapter.description = rubricPreviewEntry.description;
        for (Issue issue : issueList) {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
            horizontalCoverListAdapter
                    .addCoverViewAdapter(
                            issueBinderVisitor.getFullAdapterForCoverThumb());
        }
        horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
        horizontalCoverListWidget.setTag(R.string.view_tag_key, rubricPreviewEntry.identifier);
        horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);
    }

    public void handleDownloadEvent(IssueDownloadEvent issueDownloadEvent) {
        // Any state other than RUNNING rebuilds every cover so finished, failed or removed
        // downloads show their new state.
        if (issueDownloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
            refreshCovers();
        } else {
            // Progress is applied to a single cover and only for issues of this rubric. indexOf is
            // -1 when the issue was left out as nil or out of range, and then nothing is updated.
            if (rubricPreviewEntry.getDisplayedContentIds().contains(issueDownloadEvent.getIssueContentId())
                    ) {
                int index = issueList.indexOf(GenericMagDataHolder.getSharedInstance().getIssueByContentId(issueDownloadEvent.getIssueContentId()));
                if (index < 0) return;
                IssueCoverView issueCoverView = horizontalCoverListWidget.getCoverViewAtIndex(index);
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueCoverView);
            }
        }
    }

    /**
     * Replaces each cover adapter by position from issueList and then refills the widget. This
     * relies on the adapter list having the same length and order as issueList, as
     * configureRubricPreviewView builds it.
     */
    public void refreshCovers() {
        HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = horizontalCoverListWidget.getHorizontalCoverListAdapter();
        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdapters = horizontalCoverListAdapter.getCoverViewAdaptersList();
        for (int i = 0; i < coverViewAdapters.size(); i++) {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issueList.get(i));
            horizontalCoverListAdapter.getCoverViewAdaptersList().set(i, issueBinderVisitor.getFullAdapterForCoverThumb());
        }
        horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
    }
}
