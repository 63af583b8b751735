/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification part and a non-empty
 * title becomes a local notification that opens MainActivity, unless AppParameters.PUSH_DISABLED,
 * which MainActivity sets from the activate_push preference, is true. A refreshed registration
 * token is posted on the default EventBus as a PushTokenRefreshedEvent.
 */
package com.melvarex.pourlascience;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class PushMessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String message) {

        // Gives an id in 1..1000 taken from uptime, e.g. 123456 ms gives 456 + 1 = 457. It serves
        // as both notification id and PendingIntent request code, so two messages whose uptimes
        // share a remainder replace one another.
        int notificationId = (int) (SystemClock.elapsedRealtime() % 1000) + 1;
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Same channel id that MainActivity registers on API 26 and later.
        String channelId = getString(R.string.firebase_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext().getApplicationContext());
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (AppParameters.PUSH_DISABLED) {
            return;
        }

        // Messages without a notification part stop here, so data-only payloads are neither shown
        // nor logged.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        String contentTitle = remoteMessage.getNotification().getTitle();

        if (!Utils.isEmptyString(contentTitle)) {
            showNotification(contentTitle, remoteMessage.getNotification().getBody());
        }

        // Logged even when an empty title meant no notification was shown.
        Log.e("notification", remoteMessage.getNotification().getBody());
        Log.e("data", remoteMessage.getData().toString());
    }

    @Override
    public void onNewToken(String s) {

        EventBus.getDefault().post(new PushTokenRefreshedEvent(s));
    }
}
