package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Web links overview entry. Links keep their insertion order.
 */
public class WebLinksEntry extends OverviewEntry {
    public String description;
    private List<WebLink> webLinkList = new ArrayList<>();

    public void addWebLink(WebLink pWebLink) {
        webLinkList.add(pWebLink);
    }

    public List<WebLink> getWebLinkList() {
        return webLinkList;
    }
}
