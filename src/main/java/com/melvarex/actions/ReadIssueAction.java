/*
 * Opens a stored issue in ReaderActivity, either as a full read or as a time-limited preview.
 * execute reloads the issue from local storage by content id and stops if it is not on the device;
 * ownership then sets the play mode. An owned issue drops any preview record and goes through
 * CheckContentUpdateManager, whose up-to-date callback launches the reader. A preview either shows
 * a popup first or launches straight away. The launch packs issue data into intent extras and
 * sends an analytics tag.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.ReaderActivity;

import java.util.Map;

public class ReadIssueAction extends ContextWrapper {

	public enum IssuePlayMode {
		STANDARD, 
		PREVIEW
	}

	/**
	 * A value of -1 means no start page, and startReaderForIssue only adds START_PAGE when the
	 * value is above -1. It is set by the two-argument execute and is never reset.
	 */
	private int startPage;
	private CheckContentUpdateManager issueUpdateManager;
	private SecureDataHandler secureDataHandler;
	private PreviewManager previewManager;
	private IssuePlayMode issuePlayMode;
	/**
	 * Holds the stored copy of the issue loaded in execute. The popup button and the update
	 * callback both read it later, so execute must set it before either of them fires.
	 */
	private Issue issue;

	/**
	 * Builds the duration text from the minutes and seconds pair. For example, [2, 30] joins both
	 * plural strings with a space, [2, 0] gives only the minutes string, [0, 45] only the seconds
	 * string, and [0, 0] an empty string.
	 */
	private void showPreviewIsActivatedPopup() {
		int[] previewDurationMinutesSeconds = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());
		String minutesDescriptionString = getResources().getQuantityString(R.plurals.minutes, previewDurationMinutesSeconds[0], previewDurationMinutesSeconds[0]);
		String secondsDescriptionString = getResources().getQuantityString(R.plurals.seconds, previewDurationMinutesSeconds[1], previewDurationMinutesSeconds[1]);
		
		String previewDurationString;
		if(previewDurationMinutesSeconds[0] > 0 && previewDurationMinutesSeconds[1] > 0){
			previewDurationString = String.format("%s %s", minutesDescriptionString, secondsDescriptionString);
		}else if(previewDurationMinutesSeconds[0] > 0){
			previewDurationString = minutesDescriptionString;
		}else if (previewDurationMinutesSeconds[1] > 0){
			previewDurationString = secondsDescriptionString;
		}else{
			previewDurationString = "";
		}
		
		new MaterialDialog.MaterialDialogBuilder(getBaseContext()).withTitle(getString(R.string.free_preview))
				.withMessage(getString(R.string.preview_popup_message, previewDurationString))
				.setPositiveButton(R.string.validate, new Runnable() {
					@Override
					public void run() {
						startReaderForIssue(issue);
					}
				}).build().showDialog();
	}

	/**
	 * Keys written after the reader properties (PDF_DECRYPTION_KEY, ISSUE_DIR, DOCUMENT_NAME)
	 * overwrite any reader property with the same key. Keys written before them, such as contentId
	 * or PLAY_MODE, can be overwritten by a reader property.
	 */
	private void startReaderForIssue(Issue issue) {
		Intent readerIntent = new Intent(getBaseContext(), ReaderActivity.class);

		Bundle extras = new Bundle();
		extras.putString("contentId", issue.contentId);

		// A preview passes its length in seconds and the product price. A full read passes a
		// PREVIEW_PERIOD of 0.
		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			extras.putInt("PREVIEW_PERIOD", issue.getPreviewDurationInSeconds());
			extras.putString("ISSUE_PRICE", secureDataHandler.getPriceForProductId(issue.productId));
		} else{
			extras.putInt("PREVIEW_PERIOD", 0);
		}

		if(startPage > -1){
			extras.putInt("START_PAGE", startPage);
		}

		extras.putBoolean("SEARCH_ENABLED", issue.isInReaderSearchEnabled());
		extras.putString("PLAY_MODE", issuePlayMode.toString());
		extras.putString("ID_FOR_PUBLISHER", issue.idForPublisher);
		extras.putString("CONTENT_DATE", issue.publicationDate);
		extras.putBoolean("HAS_REFLOW", issue.hasReflow);

		for(Map.Entry<String, String> entry : issue.getReaderProperties().entrySet()) {
			extras.putString(entry.getKey(), entry.getValue());
		}

		extras.putString("PDF_DECRYPTION_KEY", issue.pdfDecryptionKey);
		extras.putString("ISSUE_DIR", issue.getLocalStoragePath());
		extras.putString("DOCUMENT_NAME", issue.pdfName);

		readerIntent.putExtras(extras);
		startActivity(readerIntent);

		// The tag defaults to the full-read name and is replaced for a preview. Either way it
		// carries the issue code and the content id.
		AnalyticTag tag = AnalyticTag.newInstance("\u00e9dition_lue");
		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			tag = AnalyticTag.newInstance("preview_lue");
		}
		tag.addParameter("code", issue.idForPublisher);
		tag.addParameter("contentId", issue.contentId);

		AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
	}

	/**
	 * Called by the update manager once the stored issue needs no update. It reads the issue
	 * field, so it relies on execute having run first.
	 */
	private CheckContentUpdateManager.IssueUpdateManagerCallback issueUpdateManagerCallback = new CheckContentUpdateManager.IssueUpdateManagerCallback() {

		@Override
		public void issueIsUpToDate() {
			startReaderForIssue(issue);
		}
	};

	/**
	 * Registers the update callback, and sets startPage to -1 so that no start page is sent by
	 * default.
	 */
	public ReadIssueAction(Context base) {
		super(base);
		issueUpdateManager = new CheckContentUpdateManager(base);
		issueUpdateManager.setIssueUpdateManagerCallback(issueUpdateManagerCallback);
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		previewManager = PreviewManager.getPreviewManager();
		startPage = -1;
	}

	public void execute(Issue issue) {
		LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
		// The passed issue supplies only its content id here, and the stored copy is what gets
		// read. The ownership check below still uses the passed issue.
		this.issue = localStorageManager.getStoredIssueByContentId(issue.contentId);

		if(!localStorageManager.isIssueOnStorage(this.issue)){
			return;
		}

		if (secureDataHandler.isIssueOwned(issue)) {
			issuePlayMode = IssuePlayMode.STANDARD;
			// Unless IGNORE_REGISTERED_PURCHASES, the content id is recorded as owned on every read.
			if (!AppParameters.IGNORE_REGISTERED_PURCHASES) {
				secureDataHandler.addOwnedItemId(issue.contentId);
			}
		} else {
			issuePlayMode = IssuePlayMode.PREVIEW;
		}

		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			// The popup appears only when no preview session has started for this content id. When
			// a session is already running, the reader opens directly.
			if(previewManager.previewSessionNotStartedYetForContentId(this.issue.contentId)){
				showPreviewIsActivatedPopup();
			}else{
				this.startReaderForIssue(this.issue);
			}
		} else if (issuePlayMode == IssuePlayMode.STANDARD) {
			// An owned issue clears any preview record first. The reader then starts only when the
			// update manager calls issueIsUpToDate.
			previewManager.removePreviewForContentId(this.issue.contentId);
			issueUpdateManager.checkUpdateForOnDeviceIssue(this.issue);
		}
	}

	/**
	 * startPage stays on the instance after this call, so a later one-argument execute on the same
	 * object reuses it.
	 */
	public void execute(Issue issue, int startPage) {
		this.startPage = startPage;
		execute(issue);
	}
}
