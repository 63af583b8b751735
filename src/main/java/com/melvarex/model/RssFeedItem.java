/*
 * Holds one parsed RSS entry: public content fields plus the type and access permission enums that
 * choose how the item is shown and whether it is locked. The id is fixed at construction and is
 * the only field that equals compares.
 */
package com.melvarex.model;

import android.text.TextUtils;

public class RssFeedItem {
    private String rssItemId;

    public String title;
    public String subtitle;
    public String description;
    public long duration;
    public String imageLink;
    public String articleLink;
    public String articleFreeLink;
    public String articlePaidLink;
    public String mediaUrl;
    public long publishedOn;

    public FeedItemType rssFeedItemType;
    public AccessPermission accessPermission;

    public RssFeedItem(String rssItemId) {
        this.rssItemId = rssItemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        return TextUtils.equals(((RssFeedItem) obj).rssItemId, rssItemId);
    }

    public String getRssItemId() {
        return rssItemId;
    }

    public enum FeedItemType {
        WEB,
        VIDEO,
        AUDIO,
        IMAGE;

        /**
         * Null or unrecognised strings fall back to WEB, which the item helper renders with the
         * web adapter.
         */
        public static FeedItemType fromString(String feedItemType) {
            if (TextUtils.equals(feedItemType, "video")) {
                return VIDEO;
            } else if (TextUtils.equals(feedItemType, "audio")) {
                return AUDIO;
            } else if (TextUtils.equals(feedItemType, "image")) {
                return IMAGE;
            } else {
                return WEB;
            }
        }

    }

    public enum AccessPermission {
        FREE,
        STORE_SUBSCRIBERS,
        EDITOR_SUBSCRIBERS,
        ALL_SUBSCRIBERS;

        /**
         * Null or unrecognised strings fall back to FREE, which makes such an item accessible to
         * everyone.
         */
        public static AccessPermission fromString(String accessPermission) {
            if (TextUtils.equals(accessPermission, "allSubscribers")) {
                return ALL_SUBSCRIBERS;
            } else if (TextUtils.equals(accessPermission, "storeSubscribers")) {
                return STORE_SUBSCRIBERS;
            } else if (TextUtils.equals(accessPermission, "editorSubscribers")) {
                return EDITOR_SUBSCRIBERS;
            } else {
                return FREE;
            }
        }

    }

}
