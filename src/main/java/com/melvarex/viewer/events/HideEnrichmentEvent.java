package com.melvarex.viewer.events;

/**
 * Posted on a tap on the page or a touch on an enrichment: the non-permanent enrichments of the
 * shown pages are hidden.
 */
public class HideEnrichmentEvent {
}
