package com.melvarex.model;

/**
 * Search engine mode: NONE disables the in-reader search by default.
 */
public enum SearchMode {
    NONE, ENABLED
}
