/*
 * Shows the table of contents of one issue, whose content id is passed in the fragment arguments.
 * onCreateView inflates the list view, then onActivityCreated looks up the issue in the shared
 * data holder, shows a progress indicator and asks the table-of-contents helper to load it. When
 * the helper calls back, its theme list is flattened into header and article rows for the view. If
 * the result path is empty, an offline message appears only when the network is unreachable.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueTableContentsItemView.IssueTableContentsItemViewAdapter;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends Fragment {
	/**
	 * Argument key under which newInstance stores the issue content id and onActivityCreated reads
	 * it back.
	 */
	private static String SELECTED_ISSUE = "selectedIssue";
	private IssueTableContentsView issueTableContentsView;

	private IssueTableContentsHelper	issueTableContentsHelper;

	/**
	 * Passing the id through setArguments lets the framework restore it when it recreates the
	 * fragment.
	 */
	public static TableOfContentsFragment newInstance(String selectedIssue) {
		TableOfContentsFragment tableOfContentsFragment = new TableOfContentsFragment();
		Bundle args = new Bundle();
		args.putString(SELECTED_ISSUE, selectedIssue);
		tableOfContentsFragment.setArguments(args);

		return tableOfContentsFragment;
	}

	/**
	 * Flattens the themes into one row list. For example, a default theme with two articles
	 * followed by theme "X" with one article gives four rows: two article rows, a header row for
	 * "X", then one article row.
	 */
	private void refreshAdapters() {
        List<IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList = new ArrayList<>();

		List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = issueTableContentsHelper.getIssueTableOfContentsThemeList();

		for (IssueTableOfContentsTheme issueTableOfContentsTheme: issueTableOfContentsThemeList) {
            // The default theme gets no header row, so its articles appear without a heading.
            if (!issueTableOfContentsTheme.isDefaultTheme()) {
                // Theme header
                IssueTableContentsItemViewAdapter themeViewAdapter = new IssueTableContentsItemViewAdapter();
                themeViewAdapter.isHeader = true;
                themeViewAdapter.theme = issueTableOfContentsTheme.themeTitle;
                issueTableContentsItemViewAdapterList.add(themeViewAdapter);
            }

			for (IssueTableOfContentsTheme.ArticleEntry articleEntry: issueTableOfContentsTheme.getArticlesList()) {
                IssueTableContentsItemViewAdapter itemViewAdapter = new IssueTableContentsItemViewAdapter();
                itemViewAdapter.isHeader = false;
                itemViewAdapter.title = articleEntry.title;
                itemViewAdapter.description = articleEntry.description;
                issueTableContentsItemViewAdapterList.add(itemViewAdapter);
            }
        }

        issueTableContentsView.fillListViewWithAdapters(issueTableContentsItemViewAdapterList);
	}

	// Fragment lifecycle

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// A missing argument falls back to an empty id, which is still passed to
		// getIssueByContentId.
		String selectedIssue = args.getString(SELECTED_ISSUE, "");
		Issue selectedIssueObj = GenericMagDataHolder.getSharedInstance().getIssueByContentId(selectedIssue);

		issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();

		// Relies on onCreateView having already set issueTableContentsView, which the fragment
		// lifecycle runs before onActivityCreated.
		issueTableContentsView.setProgressVisible(true);

		issueTableContentsHelper.loadTableOfContentsForIssue(selectedIssueObj, new ReadFileCallback() {
			@Override
			public void onReturnData(String resultFilePath) {
				// The progress indicator is hidden whatever the outcome, before either branch
				// runs.
				issueTableContentsView.setProgressVisible(false);
				if (Utils.isEmptyString(resultFilePath)) {
					// getContext is checked because the callback can arrive after the fragment is
					// detached. An empty path while the network is reachable shows nothing
					// further.
					if (getContext() != null && !Utils.isNetworkReachable(getContext())) {
						issueTableContentsView.showOfflineMessage();
					}
				} else {
					refreshAdapters();
				}
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		issueTableContentsView = (IssueTableContentsView) inflater.inflate(R.layout.issue_table_contents_layout, container, false);

		return issueTableContentsView;
	}
}
