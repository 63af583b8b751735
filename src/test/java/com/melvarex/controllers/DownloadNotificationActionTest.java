/*
 * Tests the action buttons of the download notification without a notification shade.
 * tapNotificationButton polls the shadow NotificationManager for an action with the wanted title.
 * It takes the intent saved in that action's PendingIntent and hands it to the running
 * MainActivity through ActivityController.newIntent. The DownloadManager singleton is then watched
 * for the effect. A system property throttles the stub server so that a download stays in progress
 * long enough to pause, resume and cancel.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.ReaderActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The buttons of the download notification, delivered to the running MainActivity as Android does
 * (onNewIntent): pause, resume and cancel the download, and read the downloaded issue.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationActionTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @After
    public void unthrottleServer() {
        // JUnit runs this even when a test fails, so the throttle never carries over into later
        // tests.
        System.clearProperty("kiosk.server.bytesPerSecond");
    }

    @Test
    public void pauseResumeAndCancelButtonsActOnTheDownload() throws Exception {
        ActivityController<MainActivity> main = ScreenTaps.startMainActivity();
        // PLS-578's file (about 1.9 kB) takes half a minute at this rate, so the download is still
        // running at each step however loaded the machine is.
        System.setProperty("kiosk.server.bytesPerSecond", "64");
        // Passing false returns as soon as the download runs, leaving it in progress for the
        // buttons.
        final Issue issue = FreeIssueDownload.download(main.get(), false);
        final DownloadManager downloadManager = DownloadManager.getDownloadManager();

        tapNotificationButton(main, R.string.pause);
        // Paused means the download is not running while PLS-578 is still its current issue.
        KioskTestSupport.waitUntil("the paused download", () -> !downloadManager.isDownloadRunning());
        assertEquals("PLS-578", downloadManager.getCurrentlyDownloadingIssue().contentId);

        // The resume button carries the download string as its title.
        tapNotificationButton(main, R.string.download);
        KioskTestSupport.waitUntil("the resumed download", downloadManager::isDownloadRunning);
        // The progress, and with it the buttons, shows at most every 400 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Cancelling must empty the downloads list and leave no issue on storage.
        tapNotificationButton(main, R.string.cancel);
        KioskTestSupport.waitUntil("the cancelled download", () -> downloadManager.getDownloadsList().isEmpty());
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }

    @Test
    public void readButtonOpensTheDownloadedIssue() throws Exception {
        final ActivityController<MainActivity> main = ScreenTaps.startMainActivity();
        FreeIssueDownload.download(main.get(), true);

        tapNotificationButton(main, R.string.read);

        KioskTestSupport.waitUntil("the reader", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent readerIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertEquals("PLS-578", readerIntent.getStringExtra("contentId"));
        // After the read action, no notification may remain.
        assertTrue(notificationManager().getAllNotifications().isEmpty());
    }

    /** Waits for the notification button with this title, and delivers its intent to MainActivity. */
    private static void tapNotificationButton(ActivityController<MainActivity> main, int titleId) throws Exception {
        final String title = main.get().getString(titleId);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the found action out.
        final Notification.Action[] button = new Notification.Action[1];
        KioskTestSupport.waitUntil("the notification button " + title, () -> {
            for (Notification notification : notificationManager().getAllNotifications()) {
                // actions is null on a notification without buttons, so that check is part of the
                // loop condition.
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                    // contentEquals is used because an action's title is a CharSequence, not
                    // necessarily a String.
                    if (title.contentEquals(notification.actions[i].title)) {
                        button[0] = notification.actions[i];
                        return true;
                    }
                }
            }
            return false;
        });
        // The PendingIntent is never fired; its saved Intent is read from the shadow and must
        // target MainActivity.
        Intent intent = shadowOf(button[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Delivered through onNewIntent to this same activity instance rather than starting a new
        // one.
        main.newIntent(intent);
    }

    /**
     * Written fully qualified, with no import; the shadow lists every notification the app has
     * posted.
     */
    private static org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
