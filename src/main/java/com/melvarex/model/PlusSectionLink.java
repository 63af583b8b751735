package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * A link of the "Plus" section.
 */
public class PlusSectionLink {
    public String title;
    public String description;
    public String iconUrl;
    public UIAction action;
}
