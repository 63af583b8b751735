/*
 * Plays one video fullscreen, from a local file path or a URL given in the intent extras, starting
 * at an optional position and optionally looping. onCreate reads the extras into fields before
 * initialiseVideoView uses them. The prepared and completion listeners read position and repeated
 * later, when the player calls back. The VideoView sits on black inside a
 * FullScreenTemplateLayout, whose close bar finishes the activity.
 */
package com.melvarex.viewer.view.fullscreen;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.CenteredChildLayout;

/**
 * Generic fullscreen video activity
 */
public class FullScreenFileVideoActivity extends AppCompatActivity {

    /**
     * Runs once the player is ready: it jumps to the saved position, starts playback and shows the
     * controls, so the video begins without a tap.
     */
    private MediaPlayer.OnPreparedListener OnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.seekTo(position);
            mp.start();
            mediaController.show();
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Once playback has completed, start() begins again from the start.
            if (repeated) mp.start();
        }
    };

    private String videoFilePath;
    private String videoURL;
    private int position;
    private boolean repeated;

    private VideoView videoView;
    private MediaController mediaController;

    private void initialiseVideoView() {

        videoView = new VideoView(this);
        mediaController = new MediaController(this);

        videoView.setOnPreparedListener(OnPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);

        // onCreate sets at most one of the two sources, so this order only decides which setter is
        // called; if neither is set, no video is given to the view.
        if (!ReaderUtils.isEmptyString(videoURL)) {
            videoView.setVideoURI(Uri.parse(videoURL));
        } else if (!ReaderUtils.isEmptyString(videoFilePath)) {
            videoView.setVideoPath(videoFilePath);
        }

        // The controller and the view are linked both ways, and the controls are anchored to the
        // video.
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag turn fullscreen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        CenteredChildLayout imageContainer = new CenteredChildLayout(this);
        imageContainer.setBackgroundColor(0xFF000000);

        Bundle bundle = getIntent().getExtras();
        // A file path wins when both keys are present, and the URL is then ignored.
        if (bundle.containsKey("file_video_path_key")) {
            videoFilePath = bundle.getString("file_video_path_key");
        } else if (bundle.containsKey("video_url_path_key")) {
            videoURL = bundle.getString("video_url_path_key");
        }

        if (bundle.containsKey("playback_position_key")) {
            position = getIntent().getExtras().getInt("playback_position_key");
        } else {
            position = 0;
        }
        // A missing key reads as false, so the video plays once.
        repeated = bundle.getBoolean("video_is_repeated_key");

        initialiseVideoView();
        videoView.setKeepScreenOn(true);
        imageContainer.addView(videoView);

        FullScreenTemplateLayout templateLayout = new FullScreenTemplateLayout(this);
        templateLayout.setContentView(imageContainer);
        setContentView(templateLayout);
    }
}
