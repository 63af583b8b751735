/*
 * Tells subscribers whether a price query brought new data, a flag fixed at construction.
 */
package com.melvarex.events;

/**
 * Result of a store price query.
 */
public class QueryPriceResultEvent {
    private boolean newDataAvailable;

    public QueryPriceResultEvent(boolean newDataAvailable) {
        this.newDataAvailable = newDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return newDataAvailable;
    }
}
