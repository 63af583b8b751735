package com.melvarex.views.cover;

/**
 * Size class of a cover. The order matters: the coverSize XML attribute of
 * HorizontalCoverListWidget holds the ordinal (small = 0, normal = 1, large = 2).
 */
public enum CoverSize {
    SMALL,
    NORMAL,
    LARGE
}
