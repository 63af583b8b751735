/*
 * Builds and updates one download status notification for the app. It reuses a single
 * NotificationCompat.Builder and a notification id that is stored in the app's private
 * SharedPreferences. The constructor sets the shared parts once: channel, color, large icon and a
 * tap intent that reopens MainActivity. getNotification gives the caller an indeterminate
 * "downloading" notification to post itself. The show methods rewrite the same builder for the
 * progress, pending and complete states and post it under the same id, so each state replaces the
 * previous one. Because the builder is shared, any field a show method does not set keeps the
 * value from the previous call.
 */
package com.melvarex.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.util.Locale;

/**
 * This class manages the download notification.
 *
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class DownloadNotificationManager extends ContextWrapper {

    /**
     * Preference key for the generated notification id, so later instances reuse the same id and
     * update or cancel the same notification.
     */
    private static final String NOTIFICATION_ID_PREF_NAME = "notificationId_pref";

    private NotificationManagerCompat notificationManager;
    /**
     * Single builder that every show method changes; addAction appends, which is why each state
     * clears mActions before adding its buttons.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used for notify, for cancel and as the PendingIntent request code; set by
     * generateNotificationId before the builder is created.
     */
    private int notificationId;
    private SharedPreferences appPrefs;

    public DownloadNotificationManager(Context context) {
        super(context);
        appPrefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        setUpNotificationBuilder();
    }

    /**
     * Reads the stored id and treats 99 as "not yet generated", in which case it derives a new id
     * and persists it. Example: elapsedRealtime 123456 ms gives 123456 % 1000 = 456, plus 26 =
     * 482, so generated ids fall in 26..1025.
     */
    private void generateNotificationId() {
        notificationId = appPrefs.getInt(NOTIFICATION_ID_PREF_NAME, 99);
        if (notificationId == 99) {
            notificationId = ((int) (SystemClock.elapsedRealtime() % 1000)) + 26;
            appPrefs.edit().putInt(NOTIFICATION_ID_PREF_NAME, notificationId).apply();
        }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and finishes the
     * activities above it, instead of stacking a new one. Each call returns a fresh Intent, so
     * extras and actions added by one caller do not reach another PendingIntent.
     */
    private Intent getNotificationIntent() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Sets up the initial Notification Builder creation and sets up the initial parameters
     * of the notification in the constructor.
     */
    private void setUpNotificationBuilder() {
        notificationManager = NotificationManagerCompat.from(getBaseContext());
        // Must run before the PendingIntent below, which uses notificationId as its request code.
        generateNotificationId();
        // On Android 8.0 and later, a notification posted to a channel id that does not exist is
        // not shown.
        notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.download_notification_channel_id));

        notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        // The color tints the icon and app name as an accent rather than filling the notification
        // background.
        notificationBuilder.setColorized(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher));
        // Default tap action; FLAG_ONE_SHOT lets it be sent only once. The show methods add
        // buttons but keep this content intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId,
                getNotificationIntent(), PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
    }

    /**
     * Removes whatever is posted under the persisted id, whichever state it is in.
     */
    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }

    /**
     * Sets the indeterminate downloading state and returns the built Notification without posting
     * it. Posting it under getNotificationId lets later show calls replace it.
     */
    public Notification getNotification() {
        String downloadingText = getString(R.string.downloading);
        notificationBuilder.setContentTitle(downloadingText);
        notificationBuilder.setTicker(downloadingText);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // An ongoing notification cannot be swiped away by the user.
        notificationBuilder.setOngoing(true);
        // Indeterminate bar: while the third argument is true, the max of 100 and progress of 0
        // are ignored.
        notificationBuilder.setProgress(100, 0, true);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        return notificationBuilder.build();
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Switches to the finished state: no progress bar, a check icon, the app name as title, the
     * issue name as text, and a Read button whose intent carries issueId under "contentId".
     */
    public void showDownloadCompleteNotification(String issueId, String issueName) {
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setSmallIcon(R.drawable.ic_check_notification);

        notificationBuilder.setContentTitle(getResources().getString(com.melvarex.fcad.R.string.app_name));
        notificationBuilder.setTicker(getResources().getString(com.melvarex.fcad.R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());

        notificationBuilder.setContentText(issueName);
        // Ongoing is cleared so the user can dismiss the finished notification, unlike the
        // downloading states.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);

        // Removes the previous state's buttons, which would otherwise remain because addAction
        // appends.
        notificationBuilder.mActions.clear();
        Intent intent = getNotificationIntent();
        intent.putExtra("contentId", issueId);
        intent.setAction("com.melvarex.pourlascience.action.READ");
        // Shares its request code with the other PendingIntents; the distinct action keeps it
        // separate, and FLAG_UPDATE_CURRENT replaces an existing match's extras with this issueId.
        PendingIntent resumePendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_play_notification, getString(R.string.read), resumePendingIntent));

        // LED on for 500 ms and off for 2000 ms, in the color Utils.darkenColor returns for the
        // primary color.
        notificationBuilder.setLights(Utils.darkenColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary)), 500, 2000);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Pending state with a Download button whose intent carries the RESUME_DOWNLOAD action and no
     * contentId.
     */
    public void showDownloadPendingNotification(int currentNbPendingDownloads) {

        notificationBuilder.setContentTitle(getResources().getString(com.melvarex.fcad.R.string.app_name));
        notificationBuilder.setTicker(getResources().getString(com.melvarex.fcad.R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());

        // 0, 0, false removes the progress bar.
        notificationBuilder.setProgress(0, 0, false);

        notificationBuilder.setSmallIcon(R.drawable.ic_stop_notification);

        notificationBuilder.mActions.clear();
        Intent intent = getNotificationIntent();
        intent.setAction("com.melvarex.pourlascience.action.RESUME_DOWNLOAD");
        PendingIntent resumePendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_download_notification, getString(R.string.download), resumePendingIntent));

        // The count only picks the plural form; unlike the progress title, it is not passed as a
        // format argument.
        notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, currentNbPendingDownloads));

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Displays and updates the notification showing the download progress of the issue.
     */
    public void showDownloadProgressNotification(String issueId, String issueName, int downloadProgress, int remainingDownloadsCount) {
        // remainingDownloadsCount both picks the plural form and fills its format argument.
        String contentTitle = getResources().getQuantityString(R.plurals.download_active, remainingDownloadsCount, remainingDownloadsCount);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setTicker(contentTitle);
        // Example: name "Issue 12" and progress 45 give "Issue 12 : 45%"; %% produces the literal
        // percent sign.
        String contentText = String.format(Locale.getDefault(), "%s : %d%%", issueName, downloadProgress);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Determinate bar that expects downloadProgress in 0..100.
        notificationBuilder.setProgress(100, downloadProgress, false);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

        Intent intent = getNotificationIntent();
        intent.putExtra("contentId", issueId);
        intent.setAction("com.melvarex.pourlascience.action.STOP_DOWNLOAD");
        // The STOP and CANCEL intents differ only in action, which is enough to give two separate
        // PendingIntents under the same request code.
        PendingIntent pendingStopIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent = getNotificationIntent();
        intent.putExtra("contentId", issueId);
        intent.setAction("com.melvarex.pourlascience.action.CANCEL_DOWNLOAD");
        PendingIntent pendingCancelIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cleared right before adding Cancel and then Pause, so repeated progress updates do not
        // pile up buttons.
        notificationBuilder.mActions.clear();
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_cancel_notification, getString(R.string.cancel), pendingCancelIntent))
                .addAction(new NotificationCompat.Action(R.drawable.ic_stop_notification, getString(R.string.pause), pendingStopIntent));

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
