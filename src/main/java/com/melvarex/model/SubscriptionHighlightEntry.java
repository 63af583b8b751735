package com.melvarex.model;

/**
 * Subscription highlight overview entry.
 */
public class SubscriptionHighlightEntry extends OverviewEntry {
}
