/*
 * Plays podcasts in a bound Android service built around one MediaPlayer and one
 * MediaSessionCompat. Commands arrive as Bundles through executeCommand. The first call creates
 * the session and player, and each call then dispatches on the PODCAST_ACTION string in
 * handleIncomingCommand. Play and pause, and stop while playing, go through the session's
 * transport controls, so they run in the session callback. State changes go out as local
 * broadcasts on PODCAST_SERVICE_EVENT with an integer "status", and while audio plays a
 * main-looper handler reports the position about once a second. Audio focus, call state and
 * headphone-noisy events pause or stop playback, and a notification manager mirrors the state.
 */
package com.melvarex.pourlascience;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaSessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.IOException;

public class PodcastPlayerService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Step sizes in milliseconds: forward jumps 30 s, rewind 10 s, and ONE_MINUTE turns positions
     * into whole minutes for the notification.
     */
    public static final int TEN_SECONDS = 10000;
    public static final int THIRTY_SECONDS = 30000;
    public static final int ONE_MINUTE = 60000;
    public static final String PODCAST_ACTION = "podcast_action";
    public static final String PODCAST_SERVICE_EVENT = "podcast_service_event";

    /**
     * Values sent in the "status" extra of every PODCAST_SERVICE_EVENT broadcast.
     */
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_RESUMED = 4;
    public static final int STATUS_STOPPED = 5;
    /**
     * These fields are overwritten from every command bundle by extractAudioDataFromBundle, so a
     * key missing from a bundle sets its field to null.
     */
    private String mediaURL, imageURL, mediaTitle, mediaSubTitle;
    private PodcastNotificationManager podcastNotificationManager;
    private Handler handler;
    private TelephonyManager telephonyManager;
    private IBinder binder;

    //MediaSession
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;

    private PhoneStateListener phoneStateListener;

    private MediaPlayer mediaPlayer;
    /**
     * Position saved when playback is paused by the user or by a transient focus loss, and sought
     * to when playback resumes.
     */
    private int resumePosition;

    private AudioManager audioManager;
    /**
     * True only while playback is paused by a transient focus loss, so regaining focus resumes
     * those pauses and leaves pauses made by the user alone.
     */
    private boolean audioPauseTransient;

    /**
     * Creates a new player for mediaURL on each call. prepareAsync returns at once, and playback
     * begins in onPrepared. The previous player (also the one the first command's setup made) is
     * released, so it neither reports a second start nor stays allocated.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(mediaURL);
        } catch (IOException e) {
            // When the source cannot be set, stop is reported and preparation never starts, so
            // onPrepared will not run for this player.
            Log.d("MediaPlayer Error", "SET DATA SOURCE FAILED " + e);
            performWhenAudioStopped();
            return;
        }

        mediaPlayer.prepareAsync();
        podcastNotificationManager.setSession(mediaSession);
    }

    private void forward() {
        if (mediaPlayer == null) {
            return;
        }
        // getDuration returns -1 when no duration is known, and forward then does nothing.
        // Example: at 50,000 of 70,000 ms, min(80,000, 70,000) seeks to the end at 70,000.
        if (mediaPlayer.getDuration() > -1) {
            int bigStep = Math.min(mediaPlayer.getCurrentPosition() + THIRTY_SECONDS, mediaPlayer.getDuration());
            mediaPlayer.seekTo(bigStep);
        }
    }

    private void rewind() {
        if (mediaPlayer == null) {
            return;
        }
        // The step is clamped at the start: at 4,000 ms, max(-6,000, 0) seeks to 0.
        int littleStep = Math.max(mediaPlayer.getCurrentPosition() - TEN_SECONDS, 0);
        mediaPlayer.seekTo(littleStep);
    }

    private void initMediaSession() {
        // The non-null session manager works as a created-once flag, so the session and its
        // callback exist at most once per service instance.
        if (mediaSessionManager != null) {
            return;
        }
        mediaSessionManager = MediaSessionManager.getSessionManager(this);
        mediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.audio_player_name));
        mediaSession.setActive(true);
        // Transport-control calls from handleIncomingCommand and from other media-session clients
        // land in this callback. Stop both halts the player and reports STATUS_STOPPED.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                pausePlayer();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                resumePlayer();
            }

            @Override
            public void onStop() {
                super.onStop();
                stopMedia();
                performWhenAudioStopped();
            }
        });
    }

    private void stopMedia() {
        if (mediaPlayer == null) {
            return;
        }
        // Only a playing player is stopped and reset. A paused or still-preparing player is left
        // as it is.
        if (isMediaPlayerPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private void pauseMedia() {
        if (mediaPlayer == null) {
            return;
        }
        // The resume position is saved only when a pause actually happened here.
        if (isMediaPlayerPlaying()) {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
        }
    }

    private void resumeMedia() {
        if (mediaPlayer == null) {
            return;
        }
        if (!isMediaPlayerPlaying()) {
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }
    }

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    private void loadPodcastImage() {
        // The artwork is requested as a 150 dp square and loaded asynchronously. On success the
        // metadata is rebuilt with the bitmap. On failure the listener returns false, so Glide's
        // default handling runs and the metadata keeps no art.
        int metadataImageSize = Utils.convertDpToPx(this, 150);
        RequestListener<Bitmap> imageListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                updateMetaData(resource);
                return false;
            }
        };
        Glide.with(getApplicationContext()).asBitmap().load(imageURL).listener(imageListener).apply(new RequestOptions().override(metadataImageSize, metadataImageSize)).submit();
    }

    private void updateMetaData(Bitmap albumArt) {
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        // A null bitmap, as passed before the artwork arrives, builds metadata with only the title
        // and album strings.
        if (albumArt != null) {
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        }
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSubTitle);
        mediaSession.setMetadata(metaBuilder.build());
    }

    private void changeAudioSpeed(Bundle extras, MediaControllerCompat.TransportControls transportControls) {
        if (mediaPlayer == null) {
            return;
        }
        float newSpeed = extras.getFloat("audio_speed");
        // On API 23 and above the speed is set directly on the player. Setting a non-zero speed on
        // a paused MediaPlayer starts it, so the player is paused again if it was not playing
        // before. Older versions hand the speed to the session's transport controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            params.setSpeed(newSpeed);
            boolean audioPaused = !isMediaPlayerPlaying();
            mediaPlayer.setPlaybackParams(params);
            if (audioPaused) {
                mediaPlayer.pause();
            }
        } else {
            transportControls.setPlaybackSpeed(newSpeed);
        }
    }

    private void extractAudioDataFromBundle(Bundle extras) {
        mediaTitle = extras.getString("title");
        mediaSubTitle = extras.getString("sub_title");
        mediaURL = extras.getString("audio_url");
        imageURL = extras.getString("image_url");
    }

    private void handleIncomingCommand(Bundle extras) {
        String action = extras.getString(PODCAST_ACTION);
        // Before executeCommand has created a session, only the stop action is honored, and every
        // other action is dropped.
        if (mediaSession == null) {
            if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_STOP")) {
                stopMedia();
                performWhenAudioStopped();
            }
            return;
        }
        MediaControllerCompat controller = mediaSession.getController();
        MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
        if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.PLAY_NEW_AUDIO")) {
            // New audio stops the old playback, clears the notification and shows title-only
            // metadata while the artwork loads. Playback then starts from onPrepared once the new
            // player is ready.
            extractAudioDataFromBundle(extras);
            stopMedia();
            podcastNotificationManager.cancelNotification();
            updateMetaData(null);
            loadPodcastImage();
            initMediaPlayer();
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_SET_SPEED")) {
            changeAudioSpeed(extras, transportControls);
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_REWIND")) {
            rewind();
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_FORWARD")) {
            forward();
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_STOP")) {
            // A playing player is stopped through the session's onStop. An idle one is reset and
            // stop is reported here. Without a player nothing is reported.
            if (mediaPlayer != null) {
                if (isMediaPlayerPlaying()) {
                    transportControls.stop();
                } else {
                    mediaPlayer.reset();
                    performWhenAudioStopped();
                }
            }
        } else if (action.equalsIgnoreCase("com.melvarex.pourlascience.audioplayer.ACTION_SET_PROGRESS")) {
            if (mediaPlayer == null) {
                return;
            }
            // The progress value is mapped onto the player's duration and sought to.
            // onSeekComplete then refreshes the notification text.
            int progress = extras.getInt("media_progress");
            int timeFromProgress = Utils.progressToDuration(progress, mediaPlayer.getDuration());
            mediaPlayer.seekTo(timeFromProgress);
        }
    }

    private void performWhenAudioStopped() {
        // Stopping broadcasts STATUS_STOPPED, ends the once-a-second progress loop and removes the
        // notification.
        publishMediaEvent(STATUS_STOPPED, null);
        handler.removeCallbacks(reportProgressTask);
        podcastNotificationManager.cancelNotification();
    }

    private void pausePlayer() {
        pauseMedia();
        podcastNotificationManager.showPlayNotification();
        publishMediaEvent(STATUS_PAUSED, null);
        handler.removeCallbacks(reportProgressTask);
    }

    private void resumePlayer() {
        resumeMedia();
        // Pending runs are removed before posting, so resuming never leaves two progress loops
        // running at once.
        handler.removeCallbacks(reportProgressTask);
        handler.post(reportProgressTask);
        publishMediaEvent(STATUS_RESUMED, null);
    }

    private boolean requestAudioFocus() {
        // The manager stored here is the one removeAudioFocus uses. onDestroy calls that only when
        // a player exists, and a player only exists after executeCommand has run this request.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean removeAudioFocus() {
        int result = audioManager.abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    private void setUpCallStateListener() {
        // The call listener is registered only once. Ringing or an active call pauses audio that
        // is playing, and the idle state does not resume it.
        if (phoneStateListener != null) {
            return;
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && isMediaPlayerPlaying()) {
                            pausePlayer();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void publishMediaEvent(int mediaEvent, Bundle info) {
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra("status", mediaEvent);
        // The optional bundle is merged into the intent next to "status", for example
        // "media_length" or "media_position".
        if (info != null) {
            intent.putExtras(info);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public boolean isMediaPlayerPlaying() {
        // MediaPlayer.isPlaying throws in some player states, and a null player throws as well.
        // Both cases count as not playing.
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
        }
        return false;
    }


    public void executeCommand(Bundle extras) {
        extractAudioDataFromBundle(extras);
        // When focus is refused, the current playback is stopped but the command is still handled.
        if (!requestAudioFocus()) {
            stopMedia();
        }
        if (mediaSessionManager == null) {
            // If setup throws, the exception is swallowed. If the session could not be built,
            // mediaSession stays null while its manager is set, so later commands only honor
            // ACTION_STOP.
            try {
                initMediaSession();
                updateMetaData(null);
                loadPodcastImage();
                // The player is only created when the bundle carried a non-empty audio URL.
                if (!Utils.isEmptyString(mediaURL)) {
                    initMediaPlayer();
                }
            } catch (Exception e) {
            }
        }
        handleIncomingCommand(extras);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        registerBecomingNoisyReceiver();
        setUpCallStateListener();
        podcastNotificationManager = new PodcastNotificationManager(getApplicationContext());
        // The handler runs on the main looper, so reportProgressTask and its broadcasts run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            removeAudioFocus();
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        // Unregistering matches the registration made in onCreate.
        unregisterReceiver(becomingNoisyReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;

        }
        // Returning false follows the MediaPlayer contract, which then calls onCompletion, and
        // onCompletion reports STATUS_STOPPED.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The notification switches to its pause form, the prepared player is started and
        // STATUS_STARTED is broadcast with "media_length". The progress loop then begins.
        podcastNotificationManager.showPauseNotification();
        if (mediaPlayer != null) {
            if (!isMediaPlayerPlaying()) {
                mediaPlayer.start();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("media_length", mediaPlayer.getDuration());
        publishMediaEvent(STATUS_STARTED, bundle);
        handler.post(reportProgressTask);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        sendTimeElapsedNotification();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        switch (focusState) {
            // Regaining focus restores full volume and resumes playback only if a transient loss
            // had paused it.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (mediaPlayer == null) break;
                if (audioPauseTransient) {
                    resumePlayer();
                    audioPauseTransient = false;
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops playback and reports it.
                stopMedia();
                performWhenAudioStopped();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && isMediaPlayerPlaying()) {
                    mediaPlayer.pause();
                    resumePosition = mediaPlayer.getCurrentPosition();
                    audioPauseTransient = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 10% on both channels until focus is regained.
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        performWhenAudioStopped();
    }

    private Runnable reportProgressTask = new Runnable() {
        // lastPosition persists across runs, so a position is only broadcast when it changed since
        // the last tick.
        int lastPosition = -1;

        @Override
        public void run() {
            // When nothing is playing the task returns without posting itself again, which ends
            // the loop until resumePlayer or onPrepared posts it again.
            if (mediaPlayer == null || !isMediaPlayerPlaying()) {
                return;
            }
            int current = mediaPlayer.getCurrentPosition();
            if (current != lastPosition) {
                lastPosition = current;
                Bundle bundle = new Bundle();
                bundle.putInt("media_position", lastPosition);
                publishMediaEvent(STATUS_IN_PROGRESS, bundle);
                // Refresh the notification once per elapsed minute
                if (lastPosition % ONE_MINUTE < 1000) {
                    sendTimeElapsedNotification();
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    private void sendTimeElapsedNotification() {
        // Integer division gives whole minutes: 125,000 ms is 2 and 1,800,000 ms is 30, and both
        // are formatted into time_elapsed.
        int minutes = mediaPlayer.getCurrentPosition() / ONE_MINUTE;
        int total = mediaPlayer.getDuration() / ONE_MINUTE;
        String content = getString(R.string.time_elapsed, minutes, total);
        podcastNotificationManager.setDescription(content);
        podcastNotificationManager.showPauseNotification();
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When audio output becomes noisy, such as when headphones are unplugged, playback is
            // paused. This still shows the play notification and broadcasts STATUS_PAUSED even if
            // nothing was playing.
            pausePlayer();
        }
    };

    /**
     * Lets a client that binds to the service get this instance and call executeCommand and
     * isMediaPlayerPlaying directly.
     */
    public class LocalBinder extends Binder {
        public PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }
}
