/*
 * Holds the parameters for playing one podcast episode. Builder collects the id, texts and URLs,
 * and build copies them into a new instance that has no setters for them. Playback speed is the
 * only mutable field: it starts at NORMAL, and AudioSpeed.next cycles through the speeds in
 * declaration order.
 */
package com.melvarex.model;

public class PodcastParams {
    private String id;
    private String title;
    private String subtitle;
    private String audioURL;
    private String imageUrl;

    /**
     * The builder never sets the speed, so every built instance starts at NORMAL.
     */
    private AudioSpeed audioSpeed = AudioSpeed.NORMAL;

    private PodcastParams() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public AudioSpeed getAudioSpeed() {
        return audioSpeed;
    }

    public void setAudioSpeed(AudioSpeed audioSpeed) {
        this.audioSpeed = audioSpeed;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public enum AudioSpeed {
        NORMAL,
        MEDIUM,
        FAST;

        /**
         * Cached once because values() returns a new array on each call.
         */
        private static AudioSpeed[] values = values();

        public AudioSpeed next() {
            // The modulo wraps the last speed back to the first: FAST has ordinal 2, (2 + 1) % 3 =
            // 0, which gives NORMAL.
            return values[(this.ordinal() + 1) % values.length];
        }

    }

    public static final class Builder {
        private String id;
        private String title;
        private String subtitle;
        private String audioURL;
        private String imageUrl;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL) {
            this.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Each call returns a new instance, so one builder can produce several independent
         * parameter objects.
         */
        public PodcastParams build() {
            PodcastParams podcastParams = new PodcastParams();
            podcastParams.id = this.id;
            podcastParams.title = this.title;
            podcastParams.subtitle = this.subtitle;
            podcastParams.audioURL = this.audioURL;
            podcastParams.imageUrl = this.imageUrl;
            return podcastParams;
        }
    }

}
