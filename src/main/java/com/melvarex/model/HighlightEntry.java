package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Highlight overview entry: a banner with a title, an icon, a button and its action. Colours are
 * kept as the strings the server sends.
 */
public class HighlightEntry extends OverviewEntry {
    public String buttonTitle;
    public String iconUrl;
    public String titleColor;
    public String backgroundColor;
    public String backgroundURL;
    public UIAction action;
}
