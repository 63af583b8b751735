/*
 * Overview entry holding a description and its associated applications in the order they were
 * added; the getter returns the live list, so a caller's changes to it show in the entry.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Associated applications overview entry. Applications keep their insertion order.
 */
public class AssociatedApplicationsEntry extends OverviewEntry {
    public String description;
    private List<AssociatedApplication> associatedApplicationList = new ArrayList<>();

    public void addAssociatedApplication(AssociatedApplication pAssociatedApplication) {
        associatedApplicationList.add(pAssociatedApplication);
    }

    public List<AssociatedApplication> getAssociatedApplicationList() {
        return associatedApplicationList;
    }
}
