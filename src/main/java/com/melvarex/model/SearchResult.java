/*
 * One search hit for a content item, with a score and its matched pages, each parsed by
 * SearchResultPage. Sorting a list of results puts the highest score first.
 */
package com.melvarex.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements JSONParcelable, Comparable<SearchResult>{
    private String contentId;
    private long score;
    private List<SearchResultPage> resultPageList = new ArrayList<>();

    @Override
    public void fillObjectFromJSON(JSONObject pJsonObject) throws JSONException {
        // optString and optLong give "" and 0 for absent keys, so only a malformed "pages" array
        // or entry can throw here.
        contentId = pJsonObject.optString("contentId");
        score = pJsonObject.optLong("score");

        // Clearing first makes a refill replace the pages instead of appending.
        if (!resultPageList.isEmpty()) {
            resultPageList.clear();
        }

        if (pJsonObject.has("pages")) {
            JSONArray jsonArray = pJsonObject.getJSONArray("pages");

            for (int i = 0; i < jsonArray.length(); i++) {
                SearchResultPage searchResultPage = new SearchResultPage();
                searchResultPage.fillObjectFromJSON(jsonArray.getJSONObject(i));
                resultPageList.add(searchResultPage);
            }
        }
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Builds a fresh list of page numbers in stored page order; pages 4 and 9 yield [4, 9].
     */
    public List<Integer> getPageList() {
        List<Integer> pageList = new ArrayList<>();

        for (SearchResultPage page : resultPageList) {
            pageList.add(page.getPageNumber());
        }

        return pageList;
    }

    public List<SearchResultPage> getResultPageList() {
        return resultPageList;
    }

    @Override
    public JSONObject parseToJSON() {
        return null;
    }

    @Override
    public int compareTo(@NonNull SearchResult pSearchResult) {
        // The arguments are reversed to give descending order, so a score of 10 sorts before a
        // score of 3.
        return Long.compare(pSearchResult.score, score);
    }
}
