/*
 * Builds one RemoteMessage with a title and a body and an empty data map, then passes it to a
 * freshly created PushMessagingService. What was posted is read back through the shadowed
 * NotificationManager. AppParameters.PUSH_DISABLED is a static flag shared across tests in the
 * process, so each test sets it first and the @After hook puts it back to false.
 */
package com.melvarex.pourlascience;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.model.AppParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * A push message shows its notification, and none when push is off.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private final RemoteMessage remoteMessage = new RemoteMessage(new HashMap<String, String>(),
            new RemoteMessage.Notification("Nouveau numéro", "Le n°581 est paru : l'énigme des neutrinos."));

    @After
    public void enablePush() {
        // Reset after each test so a true value cannot silence notifications in later tests.
        AppParameters.PUSH_DISABLED = false;
    }

    @Test
    public void pushMessageShowsItsNotification() {
        AppParameters.PUSH_DISABLED = false;
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(remoteMessage);

        // Exactly one notification per message.
        assertEquals(1, notificationManager().getAllNotifications().size());
        Notification notification = notificationManager().getAllNotifications().get(0);
        assertEquals("Nouveau numéro", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // The body is read from the big-text extra, so the full text must be set as big-text
        // style, not only as the short content text.
        assertEquals("Le n°581 est paru : l'énigme des neutrinos.",
                notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        // The notification's tap intent targets MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenPushIsOff() {
        // The flag MainActivity and the settings set from the "activate_push" preference.
        AppParameters.PUSH_DISABLED = true;
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(remoteMessage);

        // With the flag set, the message is handled without posting anything.
        assertEquals(0, notificationManager().getAllNotifications().size());
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        // Looked up on each call, returning the shadow of the application's notification service.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
