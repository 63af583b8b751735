package com.melvarex.views.rss;

/**
 * Display data for a web article card: the shared feed item data plus its HTML description.
 */
public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {
    public String description;
}
