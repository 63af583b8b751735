/*
 * Base type for entries of an overview list. Two entries are equal when their concrete class and
 * identifier match, and an entry with no entry type counts as the null object.
 */
package com.melvarex.model;

import android.text.TextUtils;

public abstract class OverviewEntry implements NullObject {
    public String title;

    public String identifier;
    public EntryType entryType;

    @Override
    public boolean equals(Object pOverviewEntry) {
        return pOverviewEntry != null && getClass() == pOverviewEntry.getClass() && TextUtils.equals(((OverviewEntry) pOverviewEntry).identifier, identifier);
    }

    @Override
    public int hashCode() {
        // Folds the class into the hash so it stays consistent with equals, which also compares
        // classes.
        return 31 * getClass().hashCode() + (identifier == null ? 0 : identifier.hashCode());
    }

    @Override
    public boolean isNil() {
        return entryType == null;
    }

    public enum EntryType {
        A_LA_UNE, RUBRIC_PREVIEW, HIGHLIGHT, RUBRIC_SHORTCUT, ASSOCIATED_APPLICATIONS, SAS_BANNER, RSS_FEED, WEB_LINKS, INFO, NONE
    }
}
