/*
 * Implements a video enrichment that plays a URL or local file through a MediaPlayer onto an
 * AspectRatioTextureView, with an optional MediaController. The init methods only record the
 * source and flags. activate builds a fresh texture view, player and controller. The surface
 * listener then attaches the surface, sets the data source and starts async preparation. The
 * prepared listener starts playback and sizes the view to the video's ratio. The view itself is
 * the controller's MediaPlayerControl, forwarding to the current player.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.AspectRatioTextureView;

import java.io.FileInputStream;
import java.io.IOException;

public class FileVideoView extends BaseEnrichmentView implements MediaController.MediaPlayerControl, PausableMedia {
    /**
     * Enables the controller: it is shown when preparation finishes, and single taps toggle it
     * only when this is true.
     */
    public boolean playerIsVisible;
    public boolean repeated;
    private AspectRatioTextureView aspectRatioTextureView;
    /**
     * Playback starts before sizing. The ratio is height over width, so a 1920 by 1080 video gives
     * 0.5625; the division is in float, so a zero width throws no exception.
     */
    private MediaPlayer.OnPreparedListener OnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            float videoWidth = (float) mediaPlayer.getVideoWidth();
            float videoHeight = (float) mediaPlayer.getVideoHeight();
            FileVideoView.this.aspectRatioTextureView.setVideoSideRatio(videoHeight / videoWidth);
            if (FileVideoView.this.playerIsVisible) {
                FileVideoView.this.mediaController.show();
            }
        }
    };
    /**
     * Calling start after completion plays again from the beginning; without repeat the player
     * stays completed.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (FileVideoView.this.repeated) {
                mediaPlayer.start();
            }
        }
    };
    private OnFileVideoViewEventListener onFileVideoViewEventListener;
    private String videoFilePath;
    private String videoURL;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // Runs once the new texture view added in activate has its surface. A non-empty URL takes
        // precedence over the file path; with neither, no data source is set, and prepareAsync
        // throws IllegalStateException, which is caught below and resets the player.
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Surface surface = new Surface(surfaceTexture);

            try {
                mediaPlayer.setSurface(surface);
                mediaPlayer.setOnPreparedListener(OnPreparedListener);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                }
                if (!ReaderUtils.isEmptyString(videoURL)) {
                    mediaPlayer.setDataSource(getContext(), Uri.parse(videoURL));
                } else if (!TextUtils.isEmpty(videoFilePath)) {
                    // The stream can be closed as soon as setDataSource returns, because the
                    // player no longer needs the caller's file descriptor after that call.
                    FileInputStream localStream = new FileInputStream(FileVideoView.this.videoFilePath);
                    try {
                        mediaPlayer.setDataSource(localStream.getFD());
                    } finally {
                        localStream.close();
                    }
                }
                mediaController.setMediaPlayer(FileVideoView.this);
                mediaController.setAnchorView(aspectRatioTextureView);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException | IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.reset();
            }
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        // Returning true tells the TextureView that the texture has been released here.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surfaceTexture.release();
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    public FileVideoView(Context context) {
        super(context);
    }

    @Override
    public void activate() {
        super.activate();

        // Each call replaces the texture view, player and controller of the previous one.
        // Playback begins once the new child's surface becomes available.
        if (this.mediaPlayer != null) {
            this.mediaController.hide();
            this.mediaPlayer.release();
            this.removeView(this.aspectRatioTextureView);
        }
        this.aspectRatioTextureView = new AspectRatioTextureView(getContext());
        this.aspectRatioTextureView.setSurfaceTextureListener(surfaceTextureListener);

        this.mediaPlayer = new MediaPlayer();
        this.mediaController = new MediaController(this.getContext());

        this.addView(this.aspectRatioTextureView);
    }

    /**
     * The seek flags are false, while buffer percentage and audio session id are fixed at 0.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return false;
    }

    public boolean canSeekForward() {
        return false;
    }

    /**
     * Resets rather than releases, keeping the player object; the next activate releases it and
     * builds a new one.
     */
    public void deactivate() {
        super.deactivate();

        if (this.mediaController != null) {
            this.mediaController.hide();
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
        }
    }

    /**
     * Always reports the touch as consumed, unlike the base class, which returns false.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public int getBufferPercentage() {
        return 0;
    }

    /**
     * This and the other control methods use the player without a null check, so they are valid
     * only between activate and releaseResources; pauseMedia checks for null.
     */
    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    /**
     * Must be called before the surface becomes available, since the surface listener reads these
     * fields then.
     */
    public void initMediaPlayerWithLocalPath(String videoFilePath, boolean isRepeated, boolean isControllerVisible) {
        this.videoFilePath = videoFilePath;
        this.repeated = isRepeated;
        this.playerIsVisible = isControllerVisible;
    }

    public void initMediaPlayerWithURL(String videoURL, boolean isRepeated, boolean isControllerVisible) {
        this.videoURL = videoURL;
        this.repeated = isRepeated;
        this.playerIsVisible = isControllerVisible;
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    boolean onDoubleTapOccurred() {
        // Only reports when a listener is set. The position is read after pause, and true is
        // returned even when double tap is disabled.
        if (super.onDoubleTapOccurred()) {
            if (this.onFileVideoViewEventListener != null) {
                this.mediaPlayer.pause();
                this.onFileVideoViewEventListener.onDoubleTapOccurredAtTime(this.getTag().toString(), this.mediaPlayer.getCurrentPosition());
            }
        }
        return true;
    }

    /**
     * Posts the base down event but reports the down as handled.
     */
    boolean onDownOccurred() {
        super.onDownOccurred();
        return true;
    }

    /**
     * Does nothing unless the controller was enabled at init; otherwise it shows or hides the
     * controller.
     */
    void onSingleTapOccurred() {
        if (!this.playerIsVisible) {
            return;
        }
        if (this.mediaController.isShowing()) {
            this.mediaController.hide();
        } else {
            this.mediaController.show();
        }
    }

    public void pause() {
        this.mediaPlayer.pause();
    }

    public void pauseMedia() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.pause();
        }
    }

    /**
     * After the base class cancels its timers, the controller and player are dropped and set to
     * null, so a later activate skips releasing them.
     */
    void releaseResources() {
        super.releaseResources();
        if (this.mediaController != null) {
            this.mediaController.hide();
            this.mediaController = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public void seekTo(int msec) {
        this.mediaPlayer.seekTo(msec);
    }

    /**
     * Sets the same listener as setOnFileVideoViewEventListener.
     */
    public void setOnDoubleTapEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    public void start() {
        this.mediaPlayer.start();
    }

    public interface OnFileVideoViewEventListener {
        void onDoubleTapOccurredAtTime(String enrichmentId, int timeInMilliSecs);
    }
}
