/*
 * Starts the download of an issue. When downloads are limited to Wi-Fi and Wi-Fi is not connected,
 * it shows a dialog instead, and that dialog's OK button opens the settings view through
 * UIActionManager.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class DownloadIssueAction {

	public static void execute(final Context context, final Issue issue) {
		// A nil issue is ignored, so neither the dialog nor a download follows.
		if (issue.isNil()) {
			return;
		}

		if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(context)) {
			// The cancel button only closes the dialog, so this branch never starts a download.
			new MaterialDialog.MaterialDialogBuilder(context)
					.withTitle(context.getString(R.string.wifi_only_popup_title))
					.withMessage(context.getString(R.string.wifi_only_popup_message))
					.setPositiveButton(R.string.ok, new Runnable() {
						public void run() {
							UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
						}
					}).setNegativeButton(R.string.cancel).build().showDialog();
		} else {
			DownloadManager.getDownloadManager().downloadIssue(issue);
		}
	}
}
