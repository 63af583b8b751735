package com.melvarex.model;

/**
 * SAS advertising banner overview entry. The site id is application-wide (AppParameters).
 */
public class SASBannerEntry extends OverviewEntry {
    public String pageId;
    public long formatId;
}
