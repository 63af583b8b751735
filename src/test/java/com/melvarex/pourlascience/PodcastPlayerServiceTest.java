/*
 * Registers a local receiver for "podcast_service_event", gives the shadowed MediaPlayer a
 * two-second length for the server's episode URL and sends PodcastPlayerService a PLAY_NEW_AUDIO
 * command bundle. It then injects the title into the session controller's metadata and advances
 * the main looper three seconds. The events are then checked in order: first status 1 with the
 * length, then status 2 reports with strictly rising positions, and last status 5. The server is
 * started once per class only to get the URL root.
 */
package com.melvarex.pourlascience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.helpers.KioskTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast service plays an episode from the server and reports its start, progress and end.
 * Nothing in this version starts a podcast (PodcastManager is never attached), so the service is
 * driven as PodcastManager.playAudio would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerServiceTest {

    private static String audioUrl;

    @BeforeClass
    public static void startServer() {
        // The same string is the key under which the shadow player's media info is registered, so
        // it must match the audio_url sent in the command exactly.
        audioUrl = KioskTestSupport.startServer().getRoot() + "audio/episode-1.wav";
    }

    @Test
    public void serverEpisodePlaysAndReportsItsProgress() throws ReflectiveOperationException {
        // MediaPlayer is shadowed: the server's episode lasts two seconds and is ready after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Events are kept in arrival order; the assertions index the first, the middle and the
        // last.
        final List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("podcast_service_event"));

        Bundle command = new Bundle();
        command.putString("podcast_action", "com.melvarex.pourlascience.audioplayer.PLAY_NEW_AUDIO");
        command.putString("title", "La science en 5 minutes : le sommeil");
        command.putString("audio_url", audioUrl);
        // create() runs only onCreate; playback begins with executeCommand, not through
        // onStartCommand.
        PodcastPlayerService podcastPlayerService = Robolectric.buildService(PodcastPlayerService.class).create().get();
        podcastPlayerService.executeCommand(command);
        // Robolectric's MediaController does not see its session's metadata: the test hands it on.
        Field sessionField = PodcastPlayerService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        MediaSessionCompat mediaSession = (MediaSessionCompat) sessionField.get(podcastPlayerService);
        shadowOf((MediaController) mediaSession.getController().getMediaController()).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, command.getString("title")).build());
        // Three seconds cover the 100 ms preparation and the 2000 ms of playback, so the end event
        // is posted before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Status 1 comes first and carries media_length 2000, the length given to the shadow
        // player.
        assertEquals(1, events.get(0).getIntExtra("status", 0));
        assertEquals(2000, events.get(0).getIntExtra("media_length", 0));
        int lastPosition = -1;
        // The slice skips the first and last events; every event in between must be status 2 with
        // a position above the one before.
        for (Intent event : events.subList(1, events.size() - 1)) {
            assertEquals(2, event.getIntExtra("status", 0));
            assertTrue(event.getIntExtra("media_position", -1) > lastPosition);
            lastPosition = event.getIntExtra("media_position", -1);
        }
        // If no progress event arrived, lastPosition stays -1 and this fails; otherwise progress
        // must have reached at least halfway through the two seconds.
        assertTrue(lastPosition >= 1000);
        // The last event is status 5, sent once playback completes.
        assertEquals(5, events.get(events.size() - 1).getIntExtra("status", 0));
    }
}
