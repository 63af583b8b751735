/*
 * Opens an RSS article in the in-app web screen, either by its address or from a downloaded copy.
 * processSelectedRssArticle stores the article. When the article has neither a free nor a paid
 * link, it sends articleLink as "action_url". Otherwise ArticleLoader downloads the address from
 * getArticleLink into the RSS files path. The loader callback reads the file on a background task,
 * decrypts it when the paid link applies, and sends the text as "html_data". The last selected
 * article is kept, so callers can use isArticleDisplayed and getRssArticle to reopen it after
 * content is unlocked.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.ArticleLoader;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssArticle;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;

public class RssArticleHandler extends ContextWrapper {

    private RssArticle rssArticle;
    private ArticleLoader articleLoader;
    private SecureDataHandler secureDataHandler;

    private ArticleLoader.ArticleLoaderCallback articleLoaderCallback = new ArticleLoader.ArticleLoaderCallback() {

        private void processArticleInFilePath(final String articlePath) {
            // The article is captured now so that a later selection replacing rssArticle does not
            // change which article this background task reports.
            final RssArticle article = rssArticle;
            TaskDelegate taskDelegate = new TaskDelegate<String>() {
                @Override
                public String executeAsynchronously() {

                    // If reading fails, the exception is printed and the empty string goes on
                    // through, so the web screen still opens, with empty HTML.
                    String htmlText = "";

                    try {
                        htmlText = GenericFileUtils.readFileFromExternalStorage(articlePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    boolean isArticleOwned = secureDataHandler.isArticleOwned(article.getArticleId());

                    // Uses the same test as getArticleLink: only text fetched through the paid
                    // link is decoded and decrypted, and free-link text is passed on as read.
                    if (!Utils.isEmptyString(article.articlePaidLink) && isArticleOwned) {
                        htmlText = GenericFileUtils.decodeAndDecryptText(htmlText);
                    }

                    return htmlText;
                }

                @Override
                public void executeOnCompletion(String result) {
                    performUIActionWithParam("html_data", result, article);
                }
            };

            Utils.executeTask(RssArticleHandler.this, taskDelegate);
        }

        @Override
        public void onArticleLoaded(String filePath) {
            processArticleInFilePath(filePath);
        }

        @Override
        public void onArticleLoadFailed() {
            // On a failed download it reads the file name the download would have used in the RSS
            // files path, so a copy stored there earlier, if any, is shown.
            File destinationFile = new File(AppParameters.RSS_FILES_PATH, URLUtil.guessFileName(getArticleLink(), null, null));
            processArticleInFilePath(destinationFile.getPath());
        }
    };

    private void performUIActionWithParam(String key, String value) {
        performUIActionWithParam(key, value, rssArticle);
    }

    /**
     * Every web action carries the RSS feed title under "fullscreen_fragment" and the article's
     * articleLink under "action_shared_url", plus the given key and value.
     */
    private void performUIActionWithParam(String key, String value, RssArticle article) {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        uiAction.addParameter("fullscreen_fragment", getString(R.string.rss_feed));
        uiAction.addParameter(key, value);
        uiAction.addParameter("action_shared_url", article.articleLink);
        UIActionManager.performUIAction(getBaseContext(), uiAction);
    }

    private void processOfflineCapableArticle() {
        articleLoader.setArticleLoaderCallback(articleLoaderCallback);
        articleLoader.loadFileAtUrl(getArticleLink(), AppParameters.RSS_FILES_PATH);
    }

    /**
     * The paid link is chosen only when it is non-empty and the article is owned; in all other
     * cases the free link is returned, even if it is empty.
     */
    public String getArticleLink() {
        if (!Utils.isEmptyString(rssArticle.articlePaidLink) && secureDataHandler.isArticleOwned(rssArticle.getArticleId())) {
            return rssArticle.articlePaidLink;
        }
        return rssArticle.articleFreeLink;
    }

    public RssArticle getRssArticle() {
        return rssArticle;
    }

    public boolean isArticleDisplayed() {
        // Casts the base context to AppCompatActivity and treats any fragment tagged
        // "web_fragment" in its fragment manager as the article being on screen.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getBaseContext();
        Fragment fragment = appCompatActivity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        return fragment != null;
    }

    public void processSelectedRssArticle(RssArticle rssArticle) {
        // A null selection is ignored and the previously stored article is kept.
        if (rssArticle == null) return;

        this.rssArticle = rssArticle;

        boolean isFreeArticle = Utils.isEmptyString(this.rssArticle.articleFreeLink) && Utils.isEmptyString(this.rssArticle.articlePaidLink);

        if (isFreeArticle) {
            performUIActionWithParam("action_url", this.rssArticle.articleLink);
        } else {
            processOfflineCapableArticle();
        }
    }

    public RssArticleHandler(Context base) {
        super(base);
        articleLoader = new ArticleLoader();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }
}
