package com.melvarex.viewer.core;

/**
 * A link to another page of the document. The page number is 0-based.
 */
public class LinkInfoInternal extends LinkInfo {
    public int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
