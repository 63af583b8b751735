/*
 * Overview entry that previews one rubric. Public fields carry its id, description, display range
 * and issue count, and two lists hold the offered and the displayed content ids. Both lists start
 * empty, and the add methods append without any duplicate check.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class RubricPreviewEntry extends OverviewEntry {
    public String rubricId;
    public String description;
    public int overviewIssueDisplayRange;
    public int issueCount;
    private List<String> offeredIssuesContentIds;
    private List<String> displayedIssuesContentIds;

    public RubricPreviewEntry() {
        offeredIssuesContentIds = new ArrayList<>();
        displayedIssuesContentIds = new ArrayList<>();
    }

    public void addDisplayedContentId(String pContentId) {
        displayedIssuesContentIds.add(pContentId);
    }

    public void addOfferedContentId(String pContentId) {
        offeredIssuesContentIds.add(pContentId);
    }


    public List<String> getDisplayedContentIds() {
        return displayedIssuesContentIds;
    }

    public List<String> getOfferedContentIds() {
        return offeredIssuesContentIds;
    }
}
