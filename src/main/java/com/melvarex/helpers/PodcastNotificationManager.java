/*
 * Builds and posts the single media-style playback notification for the podcast player, reusing
 * one builder under a fixed id. A caller sets the media session and an optional description
 * through the chained setters. It then calls showPauseNotification, which is ongoing and offers
 * pause, or showPlayNotification, which can be dismissed and offers play. Each call refreshes
 * title, text, icon and style from the session's current metadata, replaces the actions with that
 * toggle plus a close action, and reposts. The action intents open MainActivity with a podcast
 * category extra and the chosen action.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class PodcastNotificationManager extends ContextWrapper {

	private static final int NOTIFICATION_ID = 810;

	private String description;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManagerCompat notificationManager;

	private MediaSessionCompat mediaSession;

	public PodcastNotificationManager(Context base) {
		super(base);
		notificationManager = NotificationManagerCompat.from(getBaseContext());
		// The channel id comes from a string resource; on Android 8.0 and later the channel must
		// already exist for the notification to appear.
		notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.audio_notification_channel_id));
	}

	private void addClosePlayerAction() {
		Intent mainIntent = getNotificationIntent();
		mainIntent.setAction("com.melvarex.pourlascience.audioplayer.ACTION_STOP");

		// The stop, pause and play intents share NOTIFICATION_ID as request code but differ by
		// action, so each gets its own PendingIntent. FLAG_ONE_SHOT lets each be sent only once.
		PendingIntent pendingStopIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Action stopAction = new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), pendingStopIntent);
		notificationBuilder.addAction(stopAction);
	}

	private Intent getNotificationIntent() {
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
		notificationIntent.putExtra("intent_category", "com.melvarex.pourlascience.category.PODCAST");
		// CLEAR_TOP with SINGLE_TOP delivers a tap to an existing MainActivity through onNewIntent
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return notificationIntent;
	}

	private void setUpNotificationBuilder() {
		notificationBuilder.setSmallIcon(R.drawable.ic_podcast);

		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// Without a session only the icon, time and visibility are refreshed; the style, text and
		// large icon from earlier calls stay on the builder.
		if (mediaSession == null) {
			return;
		}

		MediaControllerCompat controller = mediaSession.getController();
		// Metadata is read on every refresh, so the notification follows the session's current
		// item.
		MediaMetadataCompat mediaMetadata = controller.getMetadata();
		MediaDescriptionCompat description = mediaMetadata.getDescription();

		androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession(mediaSession.getSessionToken())
				.setShowActionsInCompactView(0, 1);
		notificationBuilder.setStyle(mediaStyle);

		notificationBuilder.setContentTitle(description.getTitle());
		notificationBuilder.setContentText(description.getSubtitle());

		// Set the intent that will fire when the user taps the notification
		notificationBuilder.setContentIntent(controller.getSessionActivity());

		if (description.getIconBitmap() == null) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		} else {
			notificationBuilder.setLargeIcon(description.getIconBitmap());
		}

		// Sub text is shown only for a non-empty description.
		if (!Utils.isEmptyString(this.description)) {
			notificationBuilder.setSubText(this.description);
		} else {
			// Cleared explicitly because the builder is reused and would otherwise keep an earlier
			// sub text.
			notificationBuilder.setSubText(null);
		}
	}

	public void cancelNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public PodcastNotificationManager setDescription(String description) {
		this.description = description;
		return this;
	}

	public PodcastNotificationManager setSession(MediaSessionCompat mediaSession) {
		this.mediaSession = mediaSession;
		return this;
	}

	public void showPauseNotification() {
		setUpNotificationBuilder();

		notificationBuilder.setOngoing(true);
		// Cleared because addAction appends to the reused builder; without this, actions would
		// pile up on every call.
		notificationBuilder.mActions.clear();

		Intent mainIntent = getNotificationIntent();
		mainIntent.setAction("com.melvarex.pourlascience.audioplayer.ACTION_PAUSE");

		PendingIntent pendingPauseIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Action pauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), pendingPauseIntent);
		notificationBuilder.addAction(pauseAction);

		addClosePlayerAction();

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	public void showPlayNotification() {
		setUpNotificationBuilder();

		// Not ongoing, so a paused notification can be swiped away.
		notificationBuilder.setOngoing(false);
		notificationBuilder.mActions.clear();

		Intent mainIntent = getNotificationIntent();
		mainIntent.setAction("com.melvarex.pourlascience.audioplayer.ACTION_PLAY");

		PendingIntent pendingPlayIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Action playAction = new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), pendingPlayIntent);
		notificationBuilder.addAction(playAction);

		addClosePlayerAction();

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}
}
