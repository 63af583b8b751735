/*
 * Shared helper that downloads PLS-578 through the UI. It taps the issue's cover on the home tab,
 * builds the details activity from the started intent, and taps its download button. It then waits
 * either for the finished download or only for the download to be running. The details activity is
 * torn down before returning, leaving the caller's MainActivity as it was.
 */
package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The download the library, bookmark and notification tests start from. */
final class FreeIssueDownload {

    /** Downloads the free PLS-578 as a user does: its cover on the home tab, then "Télécharger". */
    static Issue download(MainActivity main, boolean waitForTheEnd) throws Exception {
        ScreenTaps.tapItemShowing(main.findViewById(R.id.main_fragment_container), "Pour la Science n°578 (gratuit)");
        Intent detailsIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<IssueDetailsActivity> details = Robolectric.buildActivity(IssueDetailsActivity.class, detailsIntent).setup();
        // The button is found by the app's download string, read from the same resources the page
        // uses.
        ScreenTaps.tapText(details.get().getWindow().getDecorView(), main.getString(R.string.download));
        final Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-578");
        final DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // true waits for an empty downloads list and the issue on storage; false returns once the
        // download is running, so a caller can still pause or cancel it.
        if (waitForTheEnd) {
            KioskTestSupport.waitUntil("the downloaded issue", () -> downloadManager.getDownloadsList().isEmpty()
                    && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        } else {
            KioskTestSupport.waitUntil("the running download", downloadManager::isDownloadRunning);
        }
        // pause, stop, then destroy walk the details activity back down its lifecycle in order.
        details.pause().stop().destroy();
        return issue;
    }
}
