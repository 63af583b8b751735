package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * A link shown in the web links overview entry.
 */
public class WebLink {
    public String iconURL;
    public String label;
    public UIAction action;
}
