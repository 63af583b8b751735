/*
 * Keeps one article list per feed URL in an insertion-ordered map, which loading, refreshing and
 * the merged list all share. A load first parses the cached file and posts its event, then queues
 * a network request whose response is compared byte for byte with that cache. Only a differing
 * body that parses replaces the feed's articles and is written back. Parsing walks the XML once,
 * collecting each item's tags into a map from which the article is built.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.format.DateUtils;
import android.util.Xml;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.RssArticle;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads and parses RSS 2.0 feeds into {@link RssArticle} lists. Each feed is cached in
 * RSS_FILES_PATH: the cached copy is shown first, then the online one when it differs. Every load
 * ends with a {@link RssFeedLoadedEvent} tagged with the feed URL. Besides the plain RSS tags, an
 * item may carry, in the "mz" namespace, its image, its free and paid article links, its access
 * permission, its type and its audio duration.
 */
public class RssFeedHelper extends ContextWrapper {

    /** Namespace of the app's own item tags, written with the "mz:" prefix below. */
    private static final String KIOSK_RSS_NAMESPACE = "urn:melvarex:kiosk:rss";

    /** Articles of each loaded feed, by feed URL, in loading order. */
    private final Map<String, List<RssArticle>> rssArticlesByFeedUrl = new LinkedHashMap<>();

    public RssFeedHelper(Context base) {
        super(base);
    }

    /**
     * Returns the articles of all the loaded feeds, newest first. The list is raw because its
     * callers read its elements as articles.
     */
    public List getRssArticleList() {
        // A fresh list is built on each call, so sorting never reorders the stored per-feed lists.
        final List<RssArticle> rssArticleList = new ArrayList<>();
        for (List<RssArticle> feedArticles : rssArticlesByFeedUrl.values()) {
            rssArticleList.addAll(feedArticles);
        }
        Collections.sort(rssArticleList, new Comparator<RssArticle>() {
            @Override
            public int compare(RssArticle first, RssArticle second) {
                // Comparing second before first sorts newest first without subtraction overflow;
                // articles whose date did not parse hold 0 and end up last.
                return Long.compare(second.publishedOn, first.publishedOn);
            }
        });
        return rssArticleList;
    }

    /** Elapsed time since the publication, e.g. "il y a 5 minutes". */
    public String getElapsedTimeFormatted(long publishedOnMs) {
        // The text follows the device locale and counts in minutes at the finest.
        return DateUtils.getRelativeTimeSpanString(publishedOnMs, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public void loadRssFeed(final String feedUrl) {
        // An empty URL loads nothing and posts no event.
        if (Utils.isEmptyString(feedUrl)) {
            return;
        }
        final File cacheFile = getCacheFile(feedUrl);
        byte[] cachedFeed = null;
        // On a cache hit the cached articles are posted as updated before any network call, so
        // views can show something at once.
        if (cacheFile.exists()) {
            try {
                cachedFeed = Files.readAllBytes(cacheFile.toPath());
                rssArticlesByFeedUrl.put(feedUrl, parseRssFeed(cachedFeed));
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, true));
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A cache that cannot be read or parsed is treated as absent, so any network body
                // then counts as new.
                cachedFeed = null;
            }
        }
        final byte[] previousFeed = cachedFeed;
        final InputStreamRequest request = new InputStreamRequest(feedUrl, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // Unchanged data only stops the waiting views.
                if (response == null || Arrays.equals(response, previousFeed)) {
                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, false));
                    return;
                }
                // Set only after parsing succeeds: a bad body keeps the previous articles and
                // leaves the cache file untouched, while a failed write still reports the new
                // in-memory articles as updated.
                boolean dataUpdated = false;
                try {
                    rssArticlesByFeedUrl.put(feedUrl, parseRssFeed(response));
                    dataUpdated = true;
                    saveToCache(cacheFile, response);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, dataUpdated));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors also post an event, marked not updated, so waiting views can stop;
                // articles already held stay in place.
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, false));
            }
        });
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }

    public void loadRssFeeds(List<String> feedUrls) {
        for (String feedUrl : feedUrls) {
            loadRssFeed(feedUrl);
        }
    }

    /** Loads again every feed loaded so far. */
    public void refreshRssFeeds() {
        // Iterates a copy of the keys because loading writes into the map. A feed gets a key only
        // after one successful parse, so feeds never parsed are not refreshed.
        loadRssFeeds(new ArrayList<>(rssArticlesByFeedUrl.keySet()));
    }

    private File getCacheFile(String feedUrl) {
        // The md5 of the URL names the file, so each feed URL has one fixed cache file.
        return new File(AppParameters.RSS_FILES_PATH, Utils.md5(feedUrl) + ".xml");
    }

    private void saveToCache(File cacheFile, byte[] feed) throws IOException {
        // If the directory cannot be made, opening the stream throws an IOException back to the
        // caller.
        final File directory = cacheFile.getParentFile();
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
            outputStream.write(feed);
        }
    }

    private List<RssArticle> parseRssFeed(byte[] feed) throws XmlPullParserException, IOException {
        final List<RssArticle> rssArticles = new ArrayList<>();
        final XmlPullParser parser = Xml.newPullParser();
        try (InputStream inputStream = new ByteArrayInputStream(feed)) {
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(inputStream, null);
            // Null outside an item, so channel-level tags such as the feed's own title and link
            // are ignored.
            Map<String, String> itemValues = null;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                 eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tags in the kiosk namespace get the "mz:" prefix whatever prefix the feed
                    // declares for it, which relies on the namespace-aware parser from
                    // Xml.newPullParser.
                    final String tagName = (KIOSK_RSS_NAMESPACE.equals(parser.getNamespace()) ? "mz:" : "")
                            + parser.getName();
                    if ("item".equals(tagName)) {
                        itemValues = new LinkedHashMap<>();
                    } else if (itemValues != null && "enclosure".equals(tagName)) {
                        // Enclosure data comes from attributes; a second enclosure in the same
                        // item overwrites the first.
                        itemValues.put("enclosure", parser.getAttributeValue(null, "url"));
                        itemValues.put("enclosureType", parser.getAttributeValue(null, "type"));
                    } else if (itemValues != null) {
                        // nextText moves to the end tag of a text-only element and throws for one
                        // with child elements, which fails the whole feed; a repeated tag keeps
                        // its last value.
                        itemValues.put(tagName, parser.nextText().trim());
                    }
                } else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())
                        && itemValues != null) {
                    // The article is built at the item's closing tag, then the map is reset for
                    // the next item.
                    rssArticles.add(createRssArticle(itemValues));
                    itemValues = null;
                }
            }
        }
        return rssArticles;
    }

    private RssArticle createRssArticle(Map<String, String> itemValues) {
        // Without a guid the link identifies the article.
        final String articleId = itemValues.containsKey("guid") ? itemValues.get("guid") : itemValues.get("link");
        final RssArticle rssArticle = new RssArticle(articleId);
        rssArticle.title = itemValues.get("title");
        rssArticle.description = itemValues.get("description");
        rssArticle.articleLink = itemValues.get("link");
        rssArticle.articleFreeLink = itemValues.get("mz:freeLink");
        rssArticle.articlePaidLink = itemValues.get("mz:paidLink");
        rssArticle.imageLink = itemValues.get("mz:image");
        final String enclosureType = itemValues.get("enclosureType");
        // The enclosure serves as the image only when there is no mz:image and its type is, say,
        // image/jpeg; an audio/mpeg enclosure is not used here.
        if (rssArticle.imageLink == null && enclosureType != null && enclosureType.startsWith("image")) {
            rssArticle.imageLink = itemValues.get("enclosure");
        }
        // Stays 0 when pubDate is missing or matches neither format.
        rssArticle.publishedOn = parsePublicationDate(itemValues.get("pubDate"));
        return rssArticle;
    }

    private long parsePublicationDate(String publicationDate) {
        if (Utils.isEmptyString(publicationDate)) {
            return 0;
        }
        // Format 2 is tried before format 1 and the first that parses wins; Locale.ENGLISH lets
        // English day and month names parse on any device locale.
        for (String dateFormat : new String[]{GenericConst.RSS_DATE_FORMAT_2, GenericConst.RSS_DATE_FORMAT_1}) {
            try {
                return new SimpleDateFormat(dateFormat, Locale.ENGLISH).parse(publicationDate).getTime();
            } catch (ParseException e) {
                // The next format is tried.
            }
        }
        return 0;
    }
}
