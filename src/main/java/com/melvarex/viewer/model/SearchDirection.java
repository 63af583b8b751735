package com.melvarex.viewer.model;

/**
 * NONE searches from the displayed view, FORWARD and BACKWARD from the next view in that direction.
 */
public enum SearchDirection {
    NONE, FORWARD, BACKWARD
}
