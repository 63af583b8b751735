package com.melvarex.model;

/**
 * How issues that are not owned can be previewed: by extract pages or by duration, from the
 * issue's own values only or falling back to the application defaults.
 */
public enum PreviewMode {
    NONE, PREVIEW_BY_PAGE, PREVIEW_BY_PAGE_FROM_CONTENT_ONLY, PREVIEW_BY_DURATION, PREVIEW_BY_DURATION_FROM_CONTENT_ONLY
}
