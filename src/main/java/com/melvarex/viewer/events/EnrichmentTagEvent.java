package com.melvarex.viewer.events;

/**
 * Posted when an enrichment is placed on a page, for the analytics tag.
 */
public class EnrichmentTagEvent {
    private final String enrichmentType;
    private final String enrichmentName;

    public EnrichmentTagEvent(String enrichmentType, String enrichmentName) {
        this.enrichmentType = enrichmentType;
        this.enrichmentName = enrichmentName;
    }

    public String getEnrichmentType() {
        return enrichmentType;
    }

    public String getEnrichmentName() {
        return enrichmentName;
    }
}
