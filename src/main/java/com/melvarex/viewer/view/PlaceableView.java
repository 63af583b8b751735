package com.melvarex.viewer.view;

/**
 * A view that EnrichmentLayout places by the fractions of its zone.
 */
public interface PlaceableView {
    EnrichmentViewZone getEnrichmentLayoutZone();
}
