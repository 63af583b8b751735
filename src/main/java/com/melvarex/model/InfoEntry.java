package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Info overview entry: a description with a button and its action.
 */
public class InfoEntry extends OverviewEntry {
    public String description;
    public String buttonTitle;
    public String backgroundURL;
    public UIAction action;
}
