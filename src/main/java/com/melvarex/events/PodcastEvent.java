/*
 * Wraps one podcast playback state, fixed at construction, so it can be posted as an event.
 */
package com.melvarex.events;

public class PodcastEvent {
	
	public enum PodcastState {
		LOADING,
		STARTED,
		RUNNING,
		PAUSED,
		RESUMED,
		STOPPED
	}
	
	private PodcastState podcastState;
	
	public PodcastEvent(PodcastState podcastState) {
		this.podcastState = podcastState;
	}
	
	public PodcastState getPodcastState() {
		return podcastState;
	}

}
