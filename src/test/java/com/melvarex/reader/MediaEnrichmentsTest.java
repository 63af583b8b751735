/*
 * Opens the base class's issue at page 1 or 2 and checks each media enrichment inline and full
 * screen. The video holds a TextureView, and a double tap opens full-screen video with its file
 * path; under strict player states, it can still start after full screen. The audio starts on its
 * own and pauses on a single tap. Both web views load their expected URLs inline and in their
 * full-screen activities. Create listeners on ShadowMediaPlayer let tests set behaviour on, or
 * collect, each player the views make.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Media enrichments play over their page and open in their full-screen activities on a double tap:
 * video, audio, a local web page and an embedded web media.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaEnrichmentsTest extends EnrichedIssueTest {

    @Test
    public void videoShowsOnItsPageAndOpensFullScreen() throws Exception {
        openAtPage(1);
        View video = enrichment("film");
        assertEquals(View.VISIBLE, video.getVisibility());
        // The inline video draws through a TextureView inside the enrichment view.
        assertNotNull(find(video, TextureView.class));

        Intent intent = doubleTap(video, FullScreenFileVideoActivity.class);
        // The intent carries the absolute path of film.mp4 in the issue's enrichment folder.
        assertEquals(issueDir.getPath() + "/enrichment/film.mp4", intent.getStringExtra("file_video_path_key"));
        Activity fullScreen = Robolectric.buildActivity(FullScreenFileVideoActivity.class, intent).setup().get();
        VideoView videoView = find(fullScreen.findViewById(android.R.id.content), VideoView.class);
        // The full-screen VideoView is given the same path the intent carried.
        assertEquals(issueDir.getPath() + "/enrichment/film.mp4", shadowOf(videoView).getVideoPath());
    }

    @Test
    public void videoPlaysAgainAfterFullScreen() throws Exception {
        // A player call in a wrong state throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        openAtPage(1);
        FileVideoView video = (FileVideoView) enrichment("film");
        // Robolectric has no texture layer, so the surface is handed over as Android would.
        find(video, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        ReaderTestSupport.idleFor(500);
        assertTrue(video.isPlaying());

        // With ASSERT behaviour, if going full screen left the player in a state where start is
        // invalid, the start call below throws and the test fails.
        doubleTap(video, FullScreenFileVideoActivity.class);
        // the media controller's play button
        video.start();
        assertTrue(video.isPlaying());
    }

    @Test
    public void audioPlaysOnItsPageAndPausesOnTap() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created is collected in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openAtPage(1);
        AudioView audio = (AudioView) enrichment("son");
        assertEquals(View.VISIBLE, audio.getVisibility());
        // The most recently created player is taken as the audio's, so this relies on the audio
        // view making its player last when page 1 opens.
        ShadowMediaPlayer audioPlayer = players.get(players.size() - 1);
        // STARTED without any tap: opening the page starts the audio.
        assertEquals(ShadowMediaPlayer.State.STARTED, audioPlayer.getState());

        float[] centre = centreOf(audio);
        ReaderTestSupport.tap(pagesView, centre[0], centre[1], false);
        // A single tap on the audio view pauses its player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, audioPlayer.getState());
    }

    @Test
    public void webEnrichmentsShowOnTheirPageAndOpenFullScreen() throws Exception {
        openAtPage(2);
        String pageUrl = "file://" + issueDir.getPath() + "/enrichment/encadre.html";
        assertEquals(pageUrl, shadowOf(find(enrichment("encadre"), WebView.class)).getLastLoadedUrl());
        // The embedded media URL is loaded unchanged.
        assertEquals("https://media.example/embed/1", shadowOf(find(enrichment("media"), WebView.class)).getLastLoadedUrl());

        Intent htmlIntent = doubleTap(enrichment("encadre"), FullScreenHTMLActivity.class);
        // The HTML full-screen intent carries the URL under url_link_key.
        assertEquals(pageUrl, htmlIntent.getStringExtra("url_link_key"));
        Activity html = Robolectric.buildActivity(FullScreenHTMLActivity.class, htmlIntent).setup().get();
        assertEquals(pageUrl, shadowOf(find(html.findViewById(android.R.id.content), WebView.class)).getLastLoadedUrl());

        Intent mediaIntent = doubleTap(enrichment("media"), FullScreenWebMediaActivity.class);
        Activity media = Robolectric.buildActivity(FullScreenWebMediaActivity.class, mediaIntent).setup().get();
        // For the web media, the URL is checked only in the full-screen web view, not in the
        // intent's extras.
        assertEquals("https://media.example/embed/1",
                shadowOf(find(media.findViewById(android.R.id.content), WebView.class)).getLastLoadedUrl());
    }
}
