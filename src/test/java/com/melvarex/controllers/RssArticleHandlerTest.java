/*
 * Loads the first URL of the "Actualités" feed through RssFeedHelper and keeps article art-102,
 * which the server serves as paid. Each test hands that article to RssArticleHandler on a bare
 * AppCompatActivity. It then reads the HTML that the handler passes to the "web_fragment" page
 * through its arguments. Whether art-102 is listed as owned in SecureDataHandler decides whether
 * the free text or the decrypted full text arrives.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.RssArticle;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A paid RSS article is fetched and decrypted only when it is owned; otherwise its free version
 * is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RssArticleHandlerTest {

    private AppCompatActivity activity;
    private RssArticle paidArticle;

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    /**
     * Device id and application parameters are set up before the feed is read, because the feed
     * URL comes from those parameters. If art-102 is not in the feed, paidArticle stays null.
     */
    @Before
    public void loadPaidArticle() throws Exception {
        KioskTestSupport.setDeviceId();
        KioskTestSupport.loadApplicationParameters();
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        final RssFeedHelper rssFeedHelper = new RssFeedHelper(genericMagDataHolder);
        rssFeedHelper.loadRssFeed(genericMagDataHolder.getRssFeedByTitle("Actualités").getFeedUrls().get(0));
        KioskTestSupport.waitUntil("feed articles", () -> !rssFeedHelper.getRssArticleList().isEmpty());
        for (Object article : rssFeedHelper.getRssArticleList()) {
            if ("art-102".equals(((RssArticle) article).getArticleId())) {
                paidArticle = (RssArticle) article;
            }
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Without ownership, the free version's subscriber notice must be there and no full-text
     * marker must appear.
     */
    @Test
    public void notOwnedPaidArticleShowsItsFreeVersion() throws Exception {
        new RssArticleHandler(activity).processSelectedRssArticle(paidArticle);

        String html = waitForDisplayedHtml();
        assertTrue(html.contains("La suite est réservée aux abonnés."));
        assertFalse(html.contains("Article complet"));
    }

    @Test
    public void ownedPaidArticleIsDecrypted() throws Exception {
        // Marking the id as owned is what makes the handler fetch and decrypt the full article
        // instead of the free one.
        SecureDataHandler.getSecureDataHandler().addOwnedItemId("art-102");
        new RssArticleHandler(activity).processSelectedRssArticle(paidArticle);

        assertTrue(waitForDisplayedHtml().contains("Article complet : les mesures des flotteurs Argo"));
    }

    /**
     * The handler adds the page fragment in the background, so the test polls for it. The HTML is
     * taken from the "htmlData" argument rather than from a WebView.
     */
    private String waitForDisplayedHtml() throws Exception {
        KioskTestSupport.waitUntil("article page", () ->
                activity.getSupportFragmentManager().findFragmentByTag("web_fragment") != null);
        Fragment webFragment = activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        return webFragment.getArguments().getString("htmlData");
    }
}
