/*
 * Models one theme of an issue's table of contents: a title plus an ordered list of article
 * entries, each with a title, a description and a page. The theme and its entries convert to and
 * from JSON through JSONParcelable; the title is stored under category and the entries under
 * articles. Themes are equal when their titles match, and entries when their title and description
 * match, so page is ignored in comparisons.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueTableOfContentsTheme implements JSONParcelable {
    private static final String CATEGORY = "category";
    private static final String PAGE = "page";
    private static final String DESCRIPTION = "description";
    private static final String ARTICLES = "articles";

    public String themeTitle;
    /**
     * Created empty and never replaced, and the getter hands out this same list, so callers can
     * add entries to it directly.
     */
    private List<ArticleEntry> articlesList;

    public IssueTableOfContentsTheme() {
        articlesList = new ArrayList<>();
    }

    public List<ArticleEntry> getArticlesList() {
        return articlesList;
    }

    public boolean isDefaultTheme() {
        return TextUtils.equals(themeTitle, "default");
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject themeJSONObj = new JSONObject();
        try {
            themeJSONObj.put(CATEGORY, themeTitle);
            // An empty list leaves out the articles key entirely; when such JSON is read back, the
            // existing list is left unchanged.
            if (!articlesList.isEmpty()) {
                JSONArray articleEntriesArr = new JSONArray();
                for (ArticleEntry articleEntry : articlesList) {
                    articleEntriesArr.put(articleEntry.parseToJSON());
                }
                themeJSONObj.put(ARTICLES, articleEntriesArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the caller gets null rather than a partly filled object.
            themeJSONObj = null;
        }
        return themeJSONObj;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // optString gives an empty string when category is missing, so themeTitle is never null
        // after parsing.
        themeTitle = jsonObject.optString(CATEGORY);

        // When articles is absent or JSON null, the entries already held are kept.
        if (jsonObject.has(ARTICLES) && !jsonObject.isNull(ARTICLES)) {
            JSONArray articleEntriesArr = jsonObject.getJSONArray(ARTICLES);
            // Existing entries are cleared so parsing replaces the list rather than appending; if
            // a later element is not an object, getJSONObject throws and leaves the list partly
            // filled.
            if (!articlesList.isEmpty()) {
                articlesList.clear();
            }
            for (int i = 0; i < articleEntriesArr.length(); i++) {
                ArticleEntry articleEntry = new ArticleEntry();
                articleEntry.fillObjectFromJSON(articleEntriesArr.getJSONObject(i));
                articlesList.add(articleEntry);
            }
        }
    }

    public static class ArticleEntry implements JSONParcelable {
        public String title;
        public String description;
        public int page;

        /**
         * Page is left out, so two entries for the same article on different pages compare equal;
         * hashCode uses the same two fields to stay consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            ArticleEntry articleEntry = (ArticleEntry) obj;
            return TextUtils.equals(articleEntry.title, title) && TextUtils.equals(articleEntry.description, description);
        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (description != null ? description.hashCode() : 0);
            return result;
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject articleEntryJSONObj = new JSONObject();
            try {
                articleEntryJSONObj.put("title", title);
                articleEntryJSONObj.put(DESCRIPTION, description);
                articleEntryJSONObj.put(PAGE, page);
            } catch (JSONException e) {
                e.printStackTrace();
                articleEntryJSONObj = null;
            }
            return articleEntryJSONObj;
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            title = jsonObject.optString("title");
            description = jsonObject.optString(DESCRIPTION);
            // optInt gives 0 when page is missing or not numeric.
            page = jsonObject.optInt(PAGE);
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return TextUtils.equals(((IssueTableOfContentsTheme) obj).themeTitle, themeTitle);
    }

    @Override
    public int hashCode() {
        return themeTitle != null ? themeTitle.hashCode() : 0;
    }

}
