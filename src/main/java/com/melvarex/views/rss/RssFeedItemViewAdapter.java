/*
 * Holds the fields shared by feed item adapters and defines equality. Two adapters match when they
 * have the same concrete class and TextUtils.equals finds their titles equal, with two null titles
 * counting as equal.
 */
package com.melvarex.views.rss;

import android.text.TextUtils;

import com.melvarex.model.RssFeedItem;

public abstract class RssFeedItemViewAdapter {
    public String imageUrl;
    public String title;
    public RssFeedItem.FeedItemType feedItemType;
    public String time;
    public boolean isLockerVisible;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) return false;
        else return TextUtils.equals(title, ((RssFeedItemViewAdapter)obj).title);
    }
}
