package com.melvarex.model;

/**
 * "A la une" overview entry: the issue put forward on the home screen.
 */
public class ALaUneEntry extends OverviewEntry {
    public String contentId;
}
