/*
 * Shows one rubric as a horizontal strip of issue covers and keeps those covers current while
 * issues download. configureRubricPreviewView must run first: it picks the issues, fills the
 * widget and sets the fields the other methods read. The click callback maps a cover position back
 * into issueList, and index issueList.size() stands for the tile after the last cover.
 * handleDownloadEvent updates a single cover while a download runs and calls refreshCovers for any
 * other state, rebuilding each cover adapter from issueList by position.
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

public class RubricPreviewDelegate extends ContextWrapper
{

	/**
	 * Set by configureRubricPreviewView; handleDownloadEvent reads its displayed content ids, so
	 * events arriving before configuration would dereference null.
	 */
	private RubricPreviewEntry rubricPreviewEntry;

	private HorizontalCoverListWidget horizontalCoverListWidget;

	private HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback()
	{
		@Override
		public void onItemClickedAtIndex(String rubricId,
		                                 int index)
		{
			// Covers occupy positions 0 to issueList.size() - 1, so a click one past the last
			// cover is the trailing tile and opens the whole rubric instead of an issue.
			if (index == issueList.size())
			{
				openRubricScreen(rubricId);
			}
			else
			{
				Issue issue = issueList.get(index);
				OnIssueAction onIssueAction = new OnIssueAction(getBaseContext());
				onIssueAction.actionPerformedOnCover(issue);
			}
		}

		@Override
		public void onPlusButtonClicked(String rubricId)
		{
			openRubricScreen(rubricId);
		}

		private void openRubricScreen(String rubricId)
		{
			UIAction new_activity = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
			new_activity.addParameter("rubricId", rubricId);
			UIActionManager.performUIAction(getBaseContext(), new_activity);
		}
	};

	/**
	 * Holds only the non-nil issues in display order; cover positions in the widget follow this
	 * list, which is why clicks and refreshes index into it directly.
	 */
	private List<Issue> issueList;

	public RubricPreviewDelegate(Context context)
	{
		super(context);
		this.issueList = new ArrayList<>();
	}

	public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry,
	                                       HorizontalCoverListWidget horizontalCoverListWidget,
	                                       boolean isFirstRubric)
	{
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter;
		IssueBinderVisitor issueBinderVisitor;

		this.rubricPreviewEntry = rubricPreviewEntry;
		int maxNumberDisplayed = genericMagDataHolder.getRubricById(rubricPreviewEntry.rubricId).getOverviewIssueDisplayRange();
		// Stops at whichever is smaller, the id count or the display range: with 10 ids and a
		// range of 4, only the first 4 ids are looked up.
		for (int i = 0; i < rubricPreviewEntry.getDisplayedContentIds().size() && i < maxNumberDisplayed; i++)
		{
			Issue issue = genericMagDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(i));
			// Nil issues are skipped, so a position in issueList can differ from the same id's
			// position in the displayed ids; the code therefore never indexes covers by the id
			// list.
			if (!issue.isNil())
			{
				issueList.add(issue);
			}
		}

		this.horizontalCoverListWidget = horizontalCoverListWidget;
		if (isFirstRubric)
		{
			horizontalCoverListWidget.setContentDescription(getString(R.string.first_rubric_preview_view));
		}
		horizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
		// The shortcut appears only when the rubric holds more issues than the strip may show,
		// e.g. issueCount 10 against a range of 4.
		horizontalCoverListAdapter.isShortcutViewShown = rubricPreviewEntry.issueCount > maxNumberDisplayed;
		horizontalCoverListAdapter.title = rubricPreviewEntry.title;
		horizontalCoverListAdapter.description = rubricPreviewEntry.description;
		for (Issue issue : issueList)
		{
			issueBinderVisitor = new IssueBinderVisitor(issue);
			horizontalCoverListAdapter.addCoverViewAdapter(issueBinderVisitor.getFullAdapterForCoverThumb());
		}
		horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
		// Tags the widget with its rubric id: the list callbacks receive the tag as the rubric to open.
		horizontalCoverListWidget.setTag(R.string.view_tag_key, rubricPreviewEntry.rubricId);
		horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);
	}

	public void handleDownloadEvent(IssueDownloadEvent event)
	{
		// Any state other than RUNNING rebinds every cover from current issue data rather than
		// applying the event to one cover.
		if (event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING)
		{
			refreshCovers();
			return;
		}
		if (rubricPreviewEntry.getDisplayedContentIds().contains(event.getIssueContentId()))
		{
			// The position in issueList, which the covers follow, is used as the cover index.
			int iconIndex = issueList.indexOf(GenericMagDataHolder.getSharedInstance().getIssueByContentId(event.getIssueContentId()));
			// indexOf returns -1 when the issue was skipped as nil or cut by the display range,
			// and then no cover is touched.
			if (iconIndex > -1)
			{
				IssueCoverView issueCoverView = horizontalCoverListWidget.getCoverViewAtIndex(iconIndex);
				DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
				downloadEventVisitor.visit(issueCoverView);
			}
		}
	}

	public void refreshCovers()
	{
		// Reuses the adapter built in configureRubricPreviewView; its cover list has one entry per
		// element of issueList, in the same order, which keeps issueList.get(i) in range.
		HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = horizontalCoverListWidget.getHorizontalCoverListAdapter();
		IssueBinderVisitor issueBinderVisitor;
		List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = horizontalCoverListAdapter.getCoverViewAdaptersList();
		for (int i = 0; i < coverViewAdaptersList.size(); i++)
		{
			issueBinderVisitor = new IssueBinderVisitor(issueList.get(i));
			horizontalCoverListAdapter.getCoverViewAdaptersList().set(i, issueBinderVisitor.getFullAdapterForCoverThumb());
		}
		horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
	}
}
