/*
 * Carries one page index, set at construction and only readable afterward.
 */
package com.melvarex.viewer.events;

public class PageLoadedEvent {
    private int pageIndex;

    public PageLoadedEvent(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
