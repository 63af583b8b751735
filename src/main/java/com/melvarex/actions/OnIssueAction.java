package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

/**
 * Runs the action of a tap on an issue cover: an owned issue already on storage opens in the
 * reader, any other issue opens its details page.
 */
public class OnIssueAction extends ContextWrapper {

	public OnIssueAction(Context base) {
		super(base);
	}

	public void actionPerformedOnCover(Issue issue) {
		LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

		if (SecureDataHandler.getSecureDataHandler().isIssueOwned(issue) && localStorageManager.isIssueOnStorage(issue)) {
			new ReadIssueAction(getBaseContext()).execute(issue);
		} else {
			UIAction openIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
			openIssueViewAction.addParameter("contentId", issue.contentId);
			UIActionManager.performUIAction(getBaseContext(), openIssueViewAction);
		}
	}
}
