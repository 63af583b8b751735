package com.melvarex.model;

/**
 * RSS feed overview entry: the feed's title and URL.
 */
public class RssFeedEntry extends OverviewEntry {
    public String feedURL;
}
