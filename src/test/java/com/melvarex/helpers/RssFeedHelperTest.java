/*
 * Loads the application parameters from the stub server and takes the first URL of the feed titled
 * "Actualités". It loads that feed through RssFeedHelper and polls until articles appear, then
 * checks their order and fields and that exactly one file was written to the RSS cache folder.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarex.model.AppParameters;
import com.melvarex.model.RssArticle;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * An RSS feed named by the application data loads into articles, newest first, and is cached.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedHelperTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Before
    public void loadApplicationParameters() throws Exception {
        // The device id comes first because web service calls fail without ANDROID_ID.
        KioskTestSupport.setDeviceId();
        KioskTestSupport.loadApplicationParameters();
    }

    @Test
    public void rssFeedLoadsItsArticles() throws Exception {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The feed URL comes from the application data loaded in setUp, not from a constant.
        String feedUrl = genericMagDataHolder.getRssFeedByTitle("Actualités").getFeedUrls().get(0);
        final RssFeedHelper rssFeedHelper = new RssFeedHelper(genericMagDataHolder);
        rssFeedHelper.loadRssFeed(feedUrl);
        KioskTestSupport.waitUntil("feed articles", () -> !rssFeedHelper.getRssArticleList().isEmpty());

        // getRssArticleList is cast to the typed list here, hence the unchecked warning.
        @SuppressWarnings("unchecked")
        List<RssArticle> rssArticles = rssFeedHelper.getRssArticleList();
        assertEquals(4, rssArticles.size());
        // The first entry is the newest article, art-101.
        assertEquals("art-101", rssArticles.get(0).getArticleId());
        assertEquals(1796891400000L, rssArticles.get(0).publishedOn);
        RssArticle paidArticle = rssArticles.get(1);
        assertEquals("Le climat des océans profonds", paidArticle.title);
        // A paid article carries separate subscriber and free links.
        assertTrue(paidArticle.articlePaidLink.endsWith("art-102-abonne.html"));
        assertTrue(paidArticle.articleFreeLink.endsWith("art-102-gratuit.html"));
        // Loading the feed writes exactly one file into the cache folder.
        assertEquals(1, new File(AppParameters.RSS_FILES_PATH).list().length);
    }
}
