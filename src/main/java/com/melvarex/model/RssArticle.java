/*
 * One RSS item holding links, description, image link and publish time, keyed by an id fixed at
 * construction.
 */
package com.melvarex.model;

import android.text.TextUtils;

public class RssArticle {
    public String articleFreeLink;
    public String articleLink;
    public String articlePaidLink;
    public String description;
    public String imageLink;
    public long publishedOn;
    public String title;

    private String articleId;

    public RssArticle(String pArticleId) {
        articleId = pArticleId;
    }

    @Override
    public boolean equals(Object pRssArticle) {
        // Equal only when id, title and description all match; the links, image link and publish
        // time are ignored.
        return getClass() == pRssArticle.getClass() &&
                TextUtils.equals(((RssArticle) pRssArticle).articleId, articleId) &&
                TextUtils.equals(((RssArticle) pRssArticle).title, title) &&
                TextUtils.equals(((RssArticle) pRssArticle).description, description);
    }

    public String getArticleId() {
        return articleId;
    }
}
