/*
 * Keeps the app's magazine model in memory for the whole process: issues keyed by content id, plus
 * lists of rubrics, overview entries, PlusSectionLink entries, RSS feeds, store subscriptions and
 * protected URLs. Other code fills these with the add methods and empties them with the clear
 * methods. The getters hand out the live lists, so later adds and clears show up in lists a caller
 * already holds. On creation it puts asset properties and storage paths into AppParameters. It
 * also owns a lazily built Volley queue and a per-version first-run flag in the user_prefs
 * preferences.
 */
package com.melvarex.pourlascience;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GenericMagDataHolder extends MultiDexApplication {

    private static final String VERSION_CODE_PREF_NAME = "version_code";

    /**
     * Callers rely on onCreate having stored the system-created application here first, because
     * only that instance has run initGenericMagModel and has its collections.
     */
    private static GenericMagDataHolder genericMagDataHolder;
    private String issueFilePath;
    /**
     * Keyed by Issue.contentId, so adding an issue whose id is already present replaces the
     * earlier one.
     */
    private Map<String, Issue> issuesMap;
    private List<IssueRubric> issueRubricsList;
    private List<OverviewEntry> overviewEntries;
    private List<PlusSectionLink> plusSectionLinkList;
    private List<RssFeed> rssFeedList;
    private List<StoreSubscription> storeSubscriptionsList;
    private List<ProtectedUrl> protectedUrlList;

    private RequestQueue requestQueue;

    public static GenericMagDataHolder getSharedInstance() {

        synchronized (GenericMagDataHolder.class) {
            if (null == genericMagDataHolder) {
                genericMagDataHolder = new GenericMagDataHolder();
            }

            return genericMagDataHolder;
        }
    }

    /**
     * Must run before any add, clear or lookup, since it creates every collection those methods
     * use. If the properties asset cannot be read, the exception is only printed and the empty
     * Properties object sets APP_ID and BASE_64_ENCODED_PUBLIC_KEY to null.
     */
    private void initGenericMagModel() {

        final Properties properties = new Properties();
        try {
            InputStream is = getAssets().open("generic_properties.xml");
            properties.loadFromXML(is);
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        AppParameters.APP_ID = properties.getProperty("AppID");
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = properties.getProperty("Base64EncodedPublicKey");

        String appDir;
        // getExternalFilesDir returns null when shared storage is unavailable, so the issues, rss
        // and tableOfContents paths then fall back to the internal files directory.
        File appDirFile = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        if (appDirFile == null) {
            appDir = getFilesDir().getAbsolutePath();
        } else {
            appDir = appDirFile.getAbsolutePath();
        }

        issueFilePath = appDir + "/issues";
        AppParameters.RSS_FILES_PATH = appDir + "/rss";
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = appDir + "/tableOfContents";
        // Images and cache files live under the cache directory, which Android may purge when
        // storage runs low, unlike the paths above.
        AppParameters.IMG_FILES_PATH = getCacheDir() + "/img";
        AppParameters.CACHE_FILES_PATH = getCacheDir() + "/cache";

        storeSubscriptionsList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionLinkList = new ArrayList<>();
        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();
        issuesMap = new HashMap<>();
    }

    public void addIssue(Issue issue) {

        issuesMap.put(issue.contentId, issue);
    }

    /**
     * Duplicates are found by a linear contains scan using IssueRubric.equals, so the same rubric
     * is kept once; addOverviewEntry follows the same rule, while feeds, links, subscriptions and
     * URLs are appended unconditionally.
     */
    public void addIssueRubric(IssueRubric issueRubric) {

        if (!issueRubricsList.contains(issueRubric)) {
            issueRubricsList.add(issueRubric);
        }
    }

    public void addOverviewEntry(OverviewEntry entry) {

        if (!overviewEntries.contains(entry)) {
            overviewEntries.add(entry);
        }
    }

    public void addPlusSectionLink(PlusSectionLink plusSectionLink) {

        plusSectionLinkList.add(plusSectionLink);
    }

    public void addProtectedUrl(String url, String algoName) {

        ProtectedUrl protectedUrl = new ProtectedUrl(url);
        protectedUrl.setProtectionAlgorithmByName(algoName);
        protectedUrlList.add(protectedUrl);
    }

    public void addRssFeed(RssFeed rssFeed) {

        rssFeedList.add(rssFeed);
    }

    public void addStoreSubscription(StoreSubscription storeSubscription) {

        storeSubscriptionsList.add(storeSubscription);
    }

    /**
     * MultiDexApplication installs the secondary dex files in attachBaseContext, so this override
     * must keep calling super.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
    }

    /**
     * Each clear method empties its list in place, so a list obtained earlier from the matching
     * getter is emptied as well.
     */
    public void clearIssueRubrics() {

        if (!issueRubricsList.isEmpty()) {
            issueRubricsList.clear();
        }
    }

    public void clearOverviewEntries() {

        if (!overviewEntries.isEmpty()) {
            overviewEntries.clear();
        }
    }

    public void clearPlusSectionLinkList() {

        if (!plusSectionLinkList.isEmpty()) {
            plusSectionLinkList.clear();
        }
    }

    public void clearProtectedUrlList() {

        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    public void clearRssFeedsList() {

        if (!rssFeedList.isEmpty()) {
            rssFeedList.clear();
        }
    }

    public void clearStoreSubscriptionsList() {

        if (!storeSubscriptionsList.isEmpty()) {
            storeSubscriptionsList.clear();
        }
    }

    /**
     * Tries the map key first, then each top-level issue's supplements, one level deep only. For
     * example, if issue A holds supplement S, S's id misses the map and is found in the loop, but
     * a supplement of S is never found. A miss returns a new empty Issue, not null.
     */
    public Issue getIssueByContentId(String contentId) {

        Issue issueFromId = issuesMap.get(contentId);
        if (issueFromId != null) {
            return issueFromId;
        }

        // Check only one level depth
        for (Map.Entry<String, Issue> entry : issuesMap.entrySet()) {
            Issue fullNumber = entry.getValue();
            if (!fullNumber.getSupplementsList().isEmpty()) {
                for (Issue supplements : fullNumber.getSupplementsList()) {
                    if (TextUtils.equals(supplements.contentId, contentId)) {
                        return supplements;
                    }
                }
            }
        }

        return new Issue();
    }

    public String getIssueFilePath() {

        return issueFilePath;
    }

    public List<IssueRubric> getIssueRubrics() {

        return issueRubricsList;
    }

    /**
     * A new list, so callers may change it without touching the map; its order follows HashMap
     * iteration and is not stable.
     */
    public List<Issue> getLoadedIssuesList() {

        return new ArrayList<>(issuesMap.values());
    }

    public List<OverviewEntry> getOverviewEntries() {

        return overviewEntries;
    }

    /**
     * Returns the first match in insertion order, otherwise a new ALaUneEntry, never null.
     */
    public OverviewEntry getOverviewEntryById(String identifier) {

        for (OverviewEntry overviewEntry : overviewEntries) {
            if (TextUtils.equals(overviewEntry.identifier, identifier))
                return overviewEntry;
        }

        return new ALaUneEntry();
    }

    public List<PlusSectionLink> getPlusSectionLinkList() {

        return plusSectionLinkList;
    }

    public List<ProtectedUrl> getProtectedUrlList() {

        return protectedUrlList;
    }

    public RssFeed getRssFeedByTitle(String rssFeedTitle) {

        for (RssFeed rssFeed : rssFeedList) {
            if (TextUtils.equals(rssFeed.getTitle(), rssFeedTitle))
                return rssFeed;
        }

        return new RssFeed();
    }

    public List<RssFeed> getRssFeedList() {

        return rssFeedList;
    }

    public IssueRubric getRubricById(String rubricId) {

        for (IssueRubric issueRubric : issueRubricsList) {
            if (TextUtils.equals(issueRubric.getRubricId(), rubricId)) {
                return issueRubric;
            }
        }

        return new IssueRubric("");
    }

    /**
     * Returns the first rubric, in insertion order, whose related ids contain contentId; a miss
     * yields a rubric with an empty id.
     */
    public IssueRubric getRubricForContentId(String contentId) {

        List<IssueRubric> rubrics = getIssueRubrics();
        for (IssueRubric issueRubric : rubrics) {
            if (issueRubric.getRelatedContentIdsList().contains(contentId))
                return issueRubric;
        }

        return new IssueRubric("");
    }

    public StoreSubscription getStoreSubscriptionByProductId(String productId) {

        for (StoreSubscription storeSubscription : storeSubscriptionsList) {
            if (TextUtils.equals(storeSubscription.productId, productId))
                return storeSubscription;
        }

        return new StoreSubscription();
    }

    public List<StoreSubscription> getStoreSubscriptionsList() {

        return storeSubscriptionsList;
    }

    /**
     * Built on first call with a HurlStack and reused afterwards; onTerminate stops and nulls it,
     * so the next call builds a fresh queue.
     */
    public RequestQueue getVolleyRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack());
        }
        return requestQueue;
    }

    public boolean isContentIdOffered(String contentId) {

        for (IssueRubric issueRubric : issueRubricsList) {
            if (issueRubric.getOfferedContentIdsList().contains(contentId))
                return true;
        }

        return false;
    }

    /**
     * With nothing stored, the empty default differs from the literal, so a fresh install reports
     * true. After saveCurrentVersionNumberToPref it reports false, which holds only while both
     * literals stay equal.
     */
    public boolean isFirstRunForCurrentVersionNumber() {

        // Get preferences
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        // Retrieve saved version code
        String lastSavedVersionCode = sharedPreferences.getString(VERSION_CODE_PREF_NAME, "");

        // Compare version code
        return !TextUtils.equals("5.2.2", lastSavedVersionCode);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Stored before initializing so getSharedInstance returns this initialized application
        // rather than constructing another.
        genericMagDataHolder = this;
        genericMagDataHolder.initGenericMagModel();
    }

    @Override
    public void onTerminate() {

        // The queue is created lazily and may never have been requested
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = null;

        super.onTerminate();
    }

    public void removeIssueByContentId(String contentId) {

        issuesMap.remove(contentId);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * first-run check sees the new value immediately.
     */
    public void saveCurrentVersionNumberToPref() {

        getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString(VERSION_CODE_PREF_NAME, "5.2.2").apply();
    }
}
