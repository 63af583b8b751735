/*
 * A retained fragment that fronts a bound podcast player service. onCreate binds to the service
 * and registers for its local status broadcasts; the public play, pause, seek and speed methods
 * pack commands into bundles for that service. Status broadcasts update the stored duration and
 * position and are re-posted on the EventBus as PodcastEvents, so the UI follows playback through
 * those events and the getters. Commands given before the service connects are dropped. A static
 * field holds the last registered or created instance, and a bare instance from getPodcastManager
 * binds nothing until its onCreate runs.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.PodcastEvent;
import com.melvarex.model.PodcastParams;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.PodcastPlayerService;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class PodcastManager extends Fragment {

	private static PodcastManager podcastManager;
	private GenericMagDataHolder genericMagDataHolder;

	private PodcastParams podcastParams;

	private boolean serviceBound;
	/**
	 * True once bindService has accepted the request. onDestroy unbinds based on this flag, while
	 * serviceBound tracks the live connection.
	 */
	private boolean bindRequested;
	private PodcastPlayerService playerService;

	private boolean isLoading;

	private int positionInAudio;
	private int audioDuration;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PodcastPlayerService.LocalBinder localBinder = (PodcastPlayerService.LocalBinder) service;
			// playerService stays set after a disconnect; only serviceBound is cleared there.
			playerService = localBinder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;

		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// Makes this fragment the shared instance that getPodcastManager returns.
		podcastManager = this;
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		// The shared data holder is the context for both the receiver and the binding, so
		// onDestroy must unregister and unbind through the same object.
		LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(mediaEventReceiver, new IntentFilter("podcast_service_event"));

		Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
		bindRequested = genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Default params until playAudio(PodcastParams) supplies real ones; getAudioId and
		// getAudioSpeed read from them.
		podcastParams = PodcastParams.newBuilder().build();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);
		// Unbinds whenever the bind was accepted, connected or not.
		if (bindRequested) {
			genericMagDataHolder.unbindService(serviceConnection);
			bindRequested = false;
			serviceBound = false;
		}
		super.onDestroy();
	}

	private void executePlayerCommand(String action) {
		Bundle bundle = new Bundle();
		// Every command reaches the service as a bundle whose podcast_action string names the
		// command.
		bundle.putString("podcast_action", action);
		if (playerService == null) {
			return;
		}
		playerService.executeCommand(bundle);

	}

	private void sendPlayerStatusNotification(PodcastEvent.PodcastState podcastState, boolean isLoading) {
		// The loading flag is stored before the event is posted, so subscribers that read
		// isAudioLoading during delivery see the new value.
		this.isLoading = isLoading;
		EventBus.getDefault().post(new PodcastEvent(podcastState));
	}

	public void forward() {
		if (isAudioPlaying()) {
			executePlayerCommand("com.melvarex.pourlascience.audioplayer.ACTION_FORWARD");
		}
	}

	public long getAudioDuration() {
		return audioDuration;
	}

	public String getAudioId() {
		return podcastParams.getId();
	}

	public int getAudioProgress() {
		// Duration comes from status-1 broadcasts and position from status-2 broadcasts; both stay
		// at their last received values between broadcasts.
		return Utils.getProgressFromDuration(positionInAudio, audioDuration);
	}

	public PodcastParams.AudioSpeed getAudioSpeed() {
		return podcastParams.getAudioSpeed();
	}

	public int getPositionInAudio() {
		return positionInAudio;
	}

	public void handlePodcastIntent(@NonNull Intent intent) {
		executePlayerCommand(intent.getAction());
	}

	public boolean isAudioLoading() {
		return isLoading;
	}

	public boolean isAudioPlaying() {
		// serviceBound is checked first, so playerService is consulted only while connected.
		return serviceBound && playerService.isMediaPlayerPlaying();
	}

	public void pauseAudio() {
		executePlayerCommand("com.melvarex.pourlascience.audioplayer.ACTION_PAUSE");
	}

	public void playAudio() {
		executePlayerCommand("com.melvarex.pourlascience.audioplayer.ACTION_PLAY");
		// Resuming posts LOADING with the loading flag false, whereas new audio sets it true.
		sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
	}

	public void playAudio(PodcastParams podcastParams) {
		this.podcastParams = podcastParams;
		if (playerService == null) {
			return;
		}

		//Update audio params
		Bundle bundle = new Bundle();
		bundle.putString("podcast_action", "com.melvarex.pourlascience.audioplayer.PLAY_NEW_AUDIO");
		// An empty title falls back to the app name; the subtitle, audio URL and image URL are
		// passed as given.
		bundle.putString("title", Utils.isEmptyString(podcastParams.getTitle()) ?
				getString(R.string.app_name) : podcastParams.getTitle());
		bundle.putString("sub_title", podcastParams.getSubtitle());
		bundle.putString("audio_url", podcastParams.getAudioURL());
		bundle.putString("image_url", podcastParams.getImageUrl());

		playerService.executeCommand(bundle);

		sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
	}

	public static PodcastManager getPodcastManager() {
		if (podcastManager == null) {
			podcastManager = new PodcastManager();
		}

		return podcastManager;
	}

	public void rewind() {
		if (isAudioPlaying()) {
			executePlayerCommand("com.melvarex.pourlascience.audioplayer.ACTION_REWIND");
		}
	}

	public void setAudioSpeed(PodcastParams.AudioSpeed audioSpeed) {
		podcastParams.setAudioSpeed(audioSpeed);

		Bundle bundle = new Bundle();
		float speed;
		// FAST maps to 1.5, MEDIUM to 1.25, and anything else, including null, to 1.0. The speed
		// is stored in the params even with no service connected, so getAudioSpeed reports it even
		// though the player never received it.
		if (audioSpeed == PodcastParams.AudioSpeed.FAST) {
			speed = 1.5f;
		} else if (audioSpeed == PodcastParams.AudioSpeed.MEDIUM) {
			speed = 1.25f;
		} else {
			speed = 1.0f;
		}

		bundle.putFloat("audio_speed", speed);
		bundle.putString("podcast_action", "com.melvarex.pourlascience.audioplayer.ACTION_SET_SPEED");
		if (playerService != null) {
			playerService.executeCommand(bundle);
		}
	}

	public void setFetchedProgress(int progress) {
		Bundle bundle = new Bundle();
		bundle.putInt("media_progress", progress);
		bundle.putString("podcast_action", "com.melvarex.pourlascience.audioplayer.ACTION_SET_PROGRESS");
		if (playerService != null) {
			playerService.executeCommand(bundle);
		}
	}

	public void stopAudio() {
		// Position resets immediately rather than waiting for the service's stopped broadcast.
		positionInAudio = 0;
		executePlayerCommand("com.melvarex.pourlascience.audioplayer.ACTION_STOP");
	}

	private BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status reads as 0, which matches no case and is ignored.
			int status = intent.getIntExtra("status", 0);
			// Status codes sent by the player service: 1 started, 2 running, 3 paused, 4 resumed, 5 stopped
			switch (status) {
				case 1:
					// getExtras cannot be null here, because the status extra was present.
					audioDuration = intent.getExtras().getInt("media_length", 0);
					sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
					break;
				case 2:
					positionInAudio = intent.getExtras().getInt("media_position", 0);
					sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
					break;
				case 3:
					sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
					break;
				case 4:
					sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
					break;
				case 5:
					positionInAudio = 0;
					sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
					break;
			}
		}
	};
}
