package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * An application shown in the associated applications overview entry.
 */
public class AssociatedApplication {
    public String label;
    public String description;
    public String iconURL;
    public UIAction action;
}
