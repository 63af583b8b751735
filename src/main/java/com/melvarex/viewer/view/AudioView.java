/*
 * Plays an audio enrichment through a MediaPlayer that exists only while the view is active: an
 * init method stores the source and flags, activate builds and prepares a fresh player, and
 * deactivate or releaseResources frees it. Preparation runs asynchronously and the prepared
 * listener starts playback. Taps, pauses and the sign therefore only act on a player that exists.
 * The play/pause sign is redrawn after each state change by reading isPlaying, so it shows play
 * whenever the player is null or stopped.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melvarex.viewer.utils.ReaderUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a local file or a URL while the enrichment is shown. When the player is visible, a
 * play/pause sign shows the state and a tap toggles it.
 */
public class AudioView extends BaseEnrichmentView implements PausableMedia {
    private final ImageView playPauseImageView;
    private MediaPlayer mediaPlayer;
    private String audioFilePath;
    private String audioURL;
    private boolean repeated;
    private boolean playerIsVisible;

    /**
     * Playback starts only here, once asynchronous preparation has finished, and the sign switches
     * to pause.
     */
    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            updatePlayPauseImage();
        }
    };

    /**
     * When a non-looping play ends, isPlaying is false, so the sign returns to play.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            updatePlayPauseImage();
        }
    };

    public AudioView(Context context) {
        super(context);
        playPauseImageView = new ImageView(getContext());
        playPauseImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        playPauseImageView.setImageResource(android.R.drawable.ic_media_play);
        playPauseImageView.setVisibility(GONE);
        addView(playPauseImageView);
    }

    /**
     * A stream plays once, with its player shown.
     */
    public void initMediaPlayerWithURL(String audioURL) {
        this.audioURL = audioURL;
        this.repeated = false;
        this.playerIsVisible = true;
    }

    public void initMediaPlayerWithLocalPath(String audioFilePath, boolean isRepeated, boolean isPlayerVisible) {
        this.audioFilePath = audioFilePath;
        this.repeated = isRepeated;
        this.playerIsVisible = isPlayerVisible;
    }

    @Override
    public void activate() {
        super.activate();
        // Releasing first lets activate run again without leaving the previous player alive.
        releasePlayer();
        playPauseImageView.setVisibility(playerIsVisible ? VISIBLE : GONE);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setLooping(repeated);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        try {
            // A URL takes precedence over a file path, as in FileVideoView.
            if (!ReaderUtils.isEmptyString(audioURL)) {
                // When both a URL and a path are set, only the URL is used.
                mediaPlayer.setDataSource(getContext(), Uri.parse(audioURL));
            } else if (!TextUtils.isEmpty(audioFilePath)) {
                try (FileInputStream localStream = new FileInputStream(audioFilePath)) {
                    mediaPlayer.setDataSource(localStream.getFD());
                }
            } else {
                // With neither a URL nor a path, the new player is kept but never prepared, so
                // nothing plays.
                return;
            }
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException | IOException e) {
            e.printStackTrace();
            // A failed source frees the player, so later taps and pauses see null and do nothing.
            releasePlayer();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        releasePlayer();
    }

    @Override
    void onSingleTapOccurred() {
        // Taps are ignored when the player is hidden or when no player exists, as after a failed
        // or finished activation.
        if (!playerIsVisible || mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            // Still preparing: the player starts by itself once prepared.
            e.printStackTrace();
        }
        updatePlayPauseImage();
    }

    @Override
    public void pauseMedia() {
        // Only a playing player is paused, so an idle or preparing one is left as it is.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayPauseImage();
        }
    }

    @Override
    void releaseResources() {
        super.releaseResources();
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        updatePlayPauseImage();
    }

    private void updatePlayPauseImage() {
        // A null player counts as not playing, so after release the sign shows play.
        boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();
        playPauseImageView.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
