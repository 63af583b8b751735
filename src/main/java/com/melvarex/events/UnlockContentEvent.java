package com.melvarex.events;

/**
 * Owned content changed: locked items must be refreshed.
 */
public class UnlockContentEvent {
}
