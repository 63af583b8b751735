package com.melvarex.model;

/**
 * Placement of the band drawn on the corner of covers.
 */
public enum CoverBandPlacement {
    NONE, LEFT, RIGHT
}
