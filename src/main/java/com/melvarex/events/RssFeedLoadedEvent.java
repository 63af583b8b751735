package com.melvarex.events;

/**
 * A RSS feed has been loaded. The tag is the feed URL.
 */
public class RssFeedLoadedEvent {
    private String tag;
    private boolean dataUpdated;

    public RssFeedLoadedEvent(String tag, boolean dataUpdated) {
        this.tag = tag;
        this.dataUpdated = dataUpdated;
    }

    public boolean areDataUpdated() {
        return dataUpdated;
    }

    public String getTag() {
        return tag;
    }
}
