package com.melvarex.events;

/**
 * The content ids list of the rubrics has been parsed.
 */
public class ContentIdListLoadedEvent {
}
