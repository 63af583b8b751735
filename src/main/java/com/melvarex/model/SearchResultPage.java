/*
 * One matched page of a search result, read from "page" and "score" with 0 for absent keys. Like
 * SearchResult, compareTo orders pages from highest to lowest score.
 */
package com.melvarex.model;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class SearchResultPage implements JSONParcelable, Comparable<SearchResultPage> {
    private int pageNumber;
    private long score;

    @Override
    public void fillObjectFromJSON(JSONObject pJsonObject) {
        pageNumber = pJsonObject.optInt("page");
        score = pJsonObject.optLong("score");
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public JSONObject parseToJSON() {
        return null;
    }

    @Override
    public int compareTo(@NonNull SearchResultPage pSearchResultPage) {
        return Long.compare(pSearchResultPage.score, score);
    }
}
