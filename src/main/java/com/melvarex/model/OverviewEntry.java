package com.melvarex.model;

import android.text.TextUtils;

/**
 * Entries match on class and identifier only. An entry with no entryType is nil.
 */
public abstract class OverviewEntry implements NullObject {
    public String title;

    public String identifier;
    public EntryType entryType;

    @Override
    public boolean equals(Object pOverviewEntry) {
        return getClass() == pOverviewEntry.getClass() && TextUtils.equals(((OverviewEntry) pOverviewEntry).identifier, identifier);
    }

    @Override
    public boolean isNil() {
        return entryType == null;
    }

    public enum EntryType {
        A_LA_UNE, RUBRIC_PREVIEW, HIGHLIGHT, RUBRIC_SHORTCUT, ASSOCIATED_APPLICATIONS, SAS_BANNER, RSS_FEED, WEB_LINKS, INFO, NONE
    }
}
