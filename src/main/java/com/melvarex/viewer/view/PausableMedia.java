package com.melvarex.viewer.view;

/**
 * A media enrichment that is paused when the reader leaves the page or the screen.
 */
public interface PausableMedia {
    void pauseMedia();
}
