/*
 * Connects an AudioPlayerView to a PodcastManager in both directions. Podcast events and the
 * manager's current state decide what the view shows, and the view's button and seek-bar callbacks
 * become calls on the manager. The controller wraps the view's context so it can read string
 * resources. handlePodcastEvent changes the view step by step, one event state at a time.
 * setUpAudioPlayerView rebuilds the whole view from the manager's state when audio is already
 * loading or playing.
 */
package com.melvarex.pourlascience;

import android.content.ContextWrapper;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;

public class AudioPlayerViewController extends ContextWrapper {

    private PodcastManager podcastManager;

    private AudioPlayerView audioPlayerView;

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView audioPlayerView) {
        super(audioPlayerView.getContext());
        this.audioPlayerView = audioPlayerView;
        this.podcastManager = podcastManager;
        // The callback field is already set at this point, because field initializers run after
        // super() returns and before the rest of the constructor body.
        audioPlayerView.setAudioPlayerViewCallback(audioPlayerViewCallback);
    }

    private void setAudioPlayerViewVisible(boolean visible) {
        if (visible) {
            audioPlayerView.showViewAnimated();
        } else {
            audioPlayerView.hideViewAnimated();
        }
    }

    public void handlePodcastEvent(PodcastEvent event) {
        switch (event.getPodcastState()) {
            case LOADING:
                // The view is reset only while the manager still reports loading, so a late
                // LOADING event keeps the current contents. The view and its progress indicator
                // are shown in either case.
                if (podcastManager.isAudioLoading()) {
                    audioPlayerView.resetPlayerView();
                }
                setAudioPlayerViewVisible(true);
                audioPlayerView.setProgressVisible(true);
                break;
            case STARTED:
                // A new start shows the elapsed time as zero and reads the total duration from the
                // manager once.
                audioPlayerView.setTime(Utils.milliSecondsToTimeString(0));
                audioPlayerView.setDuration(Utils.milliSecondsToTimeString(podcastManager.getAudioDuration()));
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setPlaying();
                break;
            case RUNNING:
                // Running updates touch only the time label and the progress bar, not visibility
                // or play state.
                audioPlayerView.setTime(Utils.milliSecondsToTimeString(podcastManager.getPositionInAudio()));
                audioPlayerView.setProgress(podcastManager.getAudioProgress());
                break;
            case PAUSED:
                audioPlayerView.setPaused();
                break;
            case RESUMED:
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setPlaying();
                break;
            case STOPPED:
                // The view is reset before it is hidden. States without a case here leave the view
                // unchanged.
                audioPlayerView.resetPlayerView();
                setAudioPlayerViewVisible(false);
        }
    }

    public void setUpAudioPlayerView() {
        // When the manager reports neither loading nor playing, nothing in the view is touched.
        if (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying()) {
                setAudioPlayerViewVisible(true);
                // A duration of zero or less shows the empty_time string instead of a formatted
                // time.
                String duration = podcastManager.getAudioDuration() > 0 ? Utils.milliSecondsToTimeString(podcastManager.getAudioDuration()) : getString(R.string.empty_time);
                audioPlayerView.setDuration(duration);
                audioPlayerView.setProgress(podcastManager.getAudioProgress());
                // Any speed other than NORMAL or MEDIUM is shown as the fast pace.
                if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL) {
                    audioPlayerView.setPaceNormal();
                } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                    audioPlayerView.setPaceMedium();
                } else {
                    audioPlayerView.setPaceFast();
                }
                // Loading takes precedence over playing, and the elapsed time is only filled in
                // for playing audio.
                if (podcastManager.isAudioLoading()) {
                    audioPlayerView.setProgressVisible(true);
                } else if (podcastManager.isAudioPlaying()) {
                    audioPlayerView.setProgressVisible(false);
                    audioPlayerView.setPlaying();
                    audioPlayerView.setTime(Utils.milliSecondsToTimeString(podcastManager.getPositionInAudio()));
                }
            }
        }

    private AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback = new AudioPlayerView.AudioPlayerViewCallback() {

        @Override
        public void onPlayButtonClicked() {
            // A single button toggles between pause and play, based on the manager's current
            // playing flag.
            if (podcastManager.isAudioPlaying()) {
                podcastManager.pauseAudio();
            } else {
                podcastManager.playAudio();
            }

        }

        @Override
        public void onPaceButtonClicked() {
            // The speed cycles through next(), and the view then reads the speed back from the
            // manager, so it shows whatever value the manager kept.
            PodcastParams.AudioSpeed currentSpeed = podcastManager.getAudioSpeed();
            PodcastParams.AudioSpeed newSpeed = currentSpeed.next();
            podcastManager.setAudioSpeed(newSpeed);

            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST) {
                audioPlayerView.setPaceFast();
            } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                audioPlayerView.setPaceMedium();
            } else {
                audioPlayerView.setPaceNormal();
            }
        }

        @Override
        public void onForwardButtonClicked() {
            podcastManager.forward();
        }

        @Override
        public void onRewindButtonClicked() {
            podcastManager.rewind();
        }

        @Override
        public void onCloseButtonClicked() {
            podcastManager.stopAudio();
        }

        @Override
        public void onSeekBarTrackingChanged(int progress) {
            long podcastLength = podcastManager.getAudioDuration();
            int timeFromProgress = Utils.progressToDuration(progress, podcastLength);
            audioPlayerView.setTime(Utils.milliSecondsToTimeString(timeFromProgress));
        }

        @Override
        public void onSeekBarStoppedTrackingAtProgress(int progress) {
            // The raw seek-bar progress value goes to the manager only once the drag ends.
            podcastManager.setFetchedProgress(progress);
        }

    };
}
