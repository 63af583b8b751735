package com.melvarex.events;

/**
 * Request to purchase the issue with the given content id.
 */
public class PurchaseIssueEvent {
    private String contentId;

    public PurchaseIssueEvent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
