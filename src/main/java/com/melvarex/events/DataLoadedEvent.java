package com.melvarex.events;

/**
 * Issues data have been loaded into the data holder.
 */
public class DataLoadedEvent {
}
