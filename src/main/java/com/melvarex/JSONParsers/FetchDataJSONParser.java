/*
 * Fills the shared GenericMagDataHolder and the static fields of AppParameters from one
 * fetchApplicationData answer. parseJson runs parseParameters first. Then it works through six
 * sections in a fixed order: rubrics, overview, plus links, RSS feeds, store subscriptions and
 * protected URLs. For each one it clears the holder's list and refills it from the matching array,
 * and an absent array leaves that list empty. parseOverviewEntry picks the entry class from the
 * "type" string through toEnum. toStringList turns optional string arrays into lists. A missing
 * required key throws JSONException and stops the parse, and the sections already handled keep
 * their new content.
 */
package com.melvarex.JSONParsers;

import com.melvarex.actions.UIActionParser;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionType;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the data of the fetchApplicationData web service: the application parameters, the
 * rubrics, the overview entries, the "plus" section links, the RSS feeds, the store subscriptions
 * and the protected URLs. The same answer comes twice (cached, then online), so every list of
 * the data holder is cleared before it is filled again.
 */
public class FetchDataJSONParser {

    /**
     * "parameters" is read with getJSONObject, so if it is missing the method throws here, before
     * any list of the holder has been cleared. A failure in a later section leaves the parameters
     * and the earlier sections already replaced, and that section holds only the entries parsed
     * before the failing one.
     */
    public static void parseJson(JSONObject data) throws JSONException {
        parseParameters(data.getJSONObject("parameters"));

        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Each clear runs just before its own loop, never all at once. If a rubric throws, for
        // example because "rubricId" is missing, the rubric list is partial and the overview and
        // later lists still hold the previous answer's entries.
        genericMagDataHolder.clearIssueRubrics();
        // optJSONArray gives null when the key is absent or is not an array. The null test in the
        // loop condition then skips the loop, so the list stays empty after the clear.
        JSONArray rubrics = data.optJSONArray("rubrics");
        for (int i = 0; rubrics != null && i < rubrics.length(); i++) {
            JSONObject jsonRubric = rubrics.getJSONObject(i);
            // A new IssueRubric object is built on each run, so related content ids held by the
            // previous objects are gone. FetchContentIdsJSONParser finds rubrics by this id to
            // fill them again, and adds a rubric itself when the id is not found.
            IssueRubric issueRubric = new IssueRubric(jsonRubric.getString("rubricId"));
            issueRubric.setRubricName(jsonRubric.optString("name"));
            // optInt gives 0 when "overviewIssueDisplayRange" is absent or cannot be read as a
            // number.
            issueRubric.setOverviewIssueDisplayRange(jsonRubric.optInt("overviewIssueDisplayRange"));
            // toStringList returns an empty list for a null array, so a rubric with no
            // "offeredContentIds" key gets no offered ids, and no exception is thrown.
            issueRubric.addOfferedContentIds(toStringList(jsonRubric.optJSONArray("offeredContentIds")));
            genericMagDataHolder.addIssueRubric(issueRubric);
        }

        genericMagDataHolder.clearOverviewEntries();
        JSONArray overview = data.optJSONArray("overview");
        for (int i = 0; overview != null && i < overview.length(); i++) {
            // parseOverviewEntry returns null for an unknown or missing "type", so such entries
            // are skipped while the other entries still load. An unknown type can be a name that
            // differs only in letter case.
            OverviewEntry overviewEntry = parseOverviewEntry(overview.getJSONObject(i));
            if (overviewEntry != null) {
                genericMagDataHolder.addOverviewEntry(overviewEntry);
            }
        }

        genericMagDataHolder.clearPlusSectionLinkList();
        JSONArray plusSectionLinks = data.optJSONArray("plusSectionLinks");
        for (int i = 0; plusSectionLinks != null && i < plusSectionLinks.length(); i++) {
            JSONObject jsonLink = plusSectionLinks.getJSONObject(i);
            PlusSectionLink plusSectionLink = new PlusSectionLink();
            plusSectionLink.title = jsonLink.optString("title");
            plusSectionLink.description = jsonLink.optString("description");
            plusSectionLink.iconUrl = jsonLink.optString("iconUrl");
            // optString gives an empty string when "action" is absent, so parseUIAction is always
            // called with a non-null string.
            plusSectionLink.action = UIActionParser.parseUIAction(jsonLink.optString("action"));
            genericMagDataHolder.addPlusSectionLink(plusSectionLink);
        }

        genericMagDataHolder.clearRssFeedsList();
        JSONArray rssFeeds = data.optJSONArray("rssFeeds");
        for (int i = 0; rssFeeds != null && i < rssFeeds.length(); i++) {
            RssFeed rssFeed = new RssFeed();
            rssFeed.fillObjectFromJSON(rssFeeds.getJSONObject(i));
            // A feed without xml files is nil and is left out.
            if (!rssFeed.isNil()) {
                genericMagDataHolder.addRssFeed(rssFeed);
            }
        }

        genericMagDataHolder.clearStoreSubscriptionsList();
        JSONArray storeSubscriptions = data.optJSONArray("storeSubscriptions");
        for (int i = 0; storeSubscriptions != null && i < storeSubscriptions.length(); i++) {
            StoreSubscription storeSubscription = new StoreSubscription();
            // Unlike RSS feeds, subscriptions are added without an isNil test, so every element of
            // the array becomes an entry.
            storeSubscription.fillObjectFromJSON(storeSubscriptions.getJSONObject(i));
            genericMagDataHolder.addStoreSubscription(storeSubscription);
        }

        genericMagDataHolder.clearProtectedUrlList();
        JSONArray protectedUrls = data.optJSONArray("protectedUrls");
        for (int i = 0; protectedUrls != null && i < protectedUrls.length(); i++) {
            JSONObject jsonProtectedUrl = protectedUrls.getJSONObject(i);
            // "url" is required, and a protected URL without it throws and ends the parse. "algo"
            // is optional and is an empty string when absent.
            genericMagDataHolder.addProtectedUrl(jsonProtectedUrl.getString("url"),
                    jsonProtectedUrl.optString("algo"));
        }
    }

    /**
     * Every field is assigned on every run. A key missing from the answer resets its field to the
     * opt default, which is false, 0 or an empty string, and does not keep the value from the
     * cached answer.
     */
    private static void parseParameters(JSONObject parameters) throws JSONException {
        AppParameters.IS_APPLICATION_A_CORPORATE = parameters.optBoolean("isApplicationACorporate");
        AppParameters.IS_APPLICATION_FREE = parameters.optBoolean("isApplicationFree");
        AppParameters.IS_FREE_DEVICE = parameters.optBoolean("isFreeDevice");
        AppParameters.IS_MOZZO_READER_DEVICE = parameters.optBoolean("isMozzoReaderDevice");
        AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED = parameters.optBoolean("isCorporatePrivateLibraryEnabled");
        AppParameters.EDITOR_SUBSCRIPTION_ENABLED = parameters.optBoolean("editorSubscriptionEnabled");
        AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = parameters.optBoolean("closeLoginViewAfterSignIn");
        AppParameters.IS_SIGNATURE_VISIBLE = parameters.optBoolean("isSignatureVisible");
        AppParameters.IGNORE_REGISTERED_PURCHASES = parameters.optBoolean("ignoreRegisteredPurchases");
        AppParameters.FEEDBACK_POPUP_ENABLED = parameters.optBoolean("feedbackPopupEnabled");

        // A missing "refreshDataFreqInSeconds" sets the frequency to 0, and the same 0 default
        // applies to each optInt below.
        AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = parameters.optInt("refreshDataFreqInSeconds");
        AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = parameters.optInt("defaultPreviewDurationInSeconds");
        // The interval and the interstitial format id are read with optLong, so values beyond the
        // int range are kept.
        AppParameters.READER_USAGE_MIN_TIME_INTERVAL = parameters.optLong("readerUsageMinTimeInterval");
        AppParameters.READER_USAGE_COUNT_THRESHOLD = parameters.optInt("readerUsageCountThreshold");
        AppParameters.SAS_SITE_ID = parameters.optInt("sasSiteId");
        AppParameters.SAS_INTERSTITIAL_PAGE_ID = parameters.optString("sasInterstitialPageId");
        AppParameters.SAS_INTERSTITIAL_FORMAT_ID = parameters.optLong("sasInterstitialFormatId");
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = parameters.optInt("sasInterstitialPageCount");

        // Each enum is matched on its exact constant name. For example, an absent "previewMode"
        // gives the empty string, which matches no constant name, so PREVIEW_MODE becomes
        // PreviewMode.NONE.
        AppParameters.PREVIEW_MODE = toEnum(PreviewMode.class, parameters.optString("previewMode"), PreviewMode.NONE);
        AppParameters.SEARCH_MODE = toEnum(SearchMode.class, parameters.optString("searchMode"), SearchMode.NONE);
        AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = toEnum(CorporateAutoConnect.class,
                parameters.optString("corporateAutoConnectStrategy"), CorporateAutoConnect.DISABLED);
        AppParameters.COVER_BAND_PLACEMENT_STRATEGY = toEnum(CoverBandPlacement.class,
                parameters.optString("coverBandPlacementStrategy"), CoverBandPlacement.NONE);
        // When "defaultSubscriptionRedirection" is absent or unknown, the redirection falls back
        // to SubscriptionType.STORE rather than to a NONE value.
        AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION = toEnum(SubscriptionType.class,
                parameters.optString("defaultSubscriptionRedirection"), SubscriptionType.STORE);

        // Never null: the download service reads it on every failed connection.
        AppParameters.SPARE_APPLIANCE_CODES = toStringList(parameters.optJSONArray("spareApplianceCodes"));
        // The list is built locally and assigned only after the loop. An entry that getInt cannot
        // read as an int throws before DEFAULT_PREVIEW_PAGES is replaced, so the field keeps its
        // earlier list. An absent array gives an empty list, never null.
        final List<Integer> defaultPreviewPages = new ArrayList<>();
        JSONArray jsonPreviewPages = parameters.optJSONArray("defaultPreviewPages");
        for (int i = 0; jsonPreviewPages != null && i < jsonPreviewPages.length(); i++) {
            defaultPreviewPages.add(jsonPreviewPages.getInt(i));
        }
        AppParameters.DEFAULT_PREVIEW_PAGES = defaultPreviewPages;

        // These texts are empty strings when absent, so readers get "" and never null.
        AppParameters.FCAD_INTERSTITIAL_ID = parameters.optString("fcadInterstitialId");
        AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = parameters.optString("editorSubscriptionPageTitle");
        AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = parameters.optString("editorSubscriptionPageDescription");
        AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = parameters.optString("corporateSignInPageTitle");
        AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = parameters.optString("corporateSignInPageDescription");
        AppParameters.ABOUT_VIEW_DESCRIPTION = parameters.optString("aboutViewDescription");
        AppParameters.SUBSCRIPTION_USAGE_INFO = parameters.optString("subscriptionUsageInfo");
        AppParameters.SUPPORT_SERVICE_EMAIL = parameters.optString("supportServiceEmail");

        // Service URLs are stored as given and are empty when absent. BillingManager tests
        // GOOGLE_BILLING_URL for emptiness before it calls the billing server.
        AppParameters.FETCH_CONTENT_IDS_LIST_URL = parameters.optString("fetchContentIdsListUrl");
        AppParameters.FETCH_CONTENT_URL = parameters.optString("fetchContentUrl");
        AppParameters.CHECK_CONTENT_UPDATE_URL = parameters.optString("checkContentUpdateUrl");
        AppParameters.MONITORING_URL = parameters.optString("monitoringUrl");
        AppParameters.LOGIN_TO_CORPORATE_URL = parameters.optString("loginToCorporateUrl");
        AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = parameters.optString("loginToCorporateByProfileUrl");
        AppParameters.LOGIN_TO_EDITOR_URL = parameters.optString("loginToEditorUrl");
        AppParameters.REGISTER_TO_PUSH_URL = parameters.optString("registerToPushUrl");
        AppParameters.NOTIFY_SPARE_ACTIVATION_URL = parameters.optString("notifySpareActivationUrl");
        AppParameters.CONTENT_SEARCH_ENGINE_URL = parameters.optString("contentSearchEngineUrl");
        AppParameters.GOOGLE_BILLING_URL = parameters.optString("googleBillingUrl");
        AppParameters.FCAD_SERVER_URL = parameters.optString("fcadServerUrl");
        AppParameters.PREVIEW_IMAGES_BASE_URL = parameters.optString("previewImagesBaseUrl");
        AppParameters.SAS_BASE_URL = parameters.optString("sasBaseUrl");

        AppParameters.CORPORATE_WEB_LOGIN_URL = parameters.optString("corporateWebLoginUrl");
        AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = parameters.optString("corporateWebLoginInterceptedUrl");
        AppParameters.PASSWORD_CHANGE_URL = parameters.optString("passwordChangeUrl");
        AppParameters.EDITOR_SUBSCRIPTION_URL = parameters.optString("editorSubscriptionUrl");
        AppParameters.MOZZO_STORE_URL = parameters.optString("mozzoStoreUrl");
        AppParameters.SHARE_APP_URL = parameters.optString("shareAppUrl");
        AppParameters.APP_STORE_PAGE_URL = parameters.optString("appStorePageUrl");
        AppParameters.STORE_SUBSCRIPTION_HEADER_URL = parameters.optString("storeSubscriptionHeaderUrl");
        AppParameters.ABOUT_VIEW_LOGO_URL = parameters.optString("aboutViewLogoUrl");
        AppParameters.ABOUT_VIEW_SIGNATURE_URL = parameters.optString("aboutViewSignatureUrl");
        AppParameters.SPLASHSCREEN_BACKGROUND_URL = parameters.optString("splashscreenBackgroundUrl");
        AppParameters.SPLASHSCREEN_LOGO_URL = parameters.optString("splashscreenLogoUrl");
        AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = parameters.optString("splashscreenSignatureLogoUrl");
    }

    /** Builds the overview entry of the given "type"; an unknown type gives null. */
    private static OverviewEntry parseOverviewEntry(JSONObject jsonEntry) throws JSONException {
        // When "type" is absent, optString gives "" and toEnum returns EntryType.NONE. NONE has no
        // case below, so it reaches the default branch and the method returns null.
        final OverviewEntry.EntryType entryType = toEnum(OverviewEntry.EntryType.class,
                jsonEntry.optString("type"), OverviewEntry.EntryType.NONE);
        final OverviewEntry overviewEntry;
        switch (entryType) {
            case A_LA_UNE:
                ALaUneEntry aLaUneEntry = new ALaUneEntry();
                // A required key read with getString, here "contentId", throws when absent. That
                // abandons the whole parseJson call, not only this entry.
                aLaUneEntry.contentId = jsonEntry.getString("contentId");
                overviewEntry = aLaUneEntry;
                break;
            case RUBRIC_PREVIEW:
                RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
                rubricPreviewEntry.rubricId = jsonEntry.getString("rubricId");
                rubricPreviewEntry.description = jsonEntry.optString("description");
                rubricPreviewEntry.issueCount = jsonEntry.optInt("issueCount");
                rubricPreviewEntry.overviewIssueDisplayRange = jsonEntry.optInt("overviewIssueDisplayRange");
                // Displayed and offered content ids are added in array order. A missing array adds
                // none, because toStringList gives an empty list.
                for (String contentId : toStringList(jsonEntry.optJSONArray("displayedContentIds"))) {
                    rubricPreviewEntry.addDisplayedContentId(contentId);
                }
                for (String contentId : toStringList(jsonEntry.optJSONArray("offeredContentIds"))) {
                    rubricPreviewEntry.addOfferedContentId(contentId);
                }
                overviewEntry = rubricPreviewEntry;
                break;
            case HIGHLIGHT:
                HighlightEntry highlightEntry = new HighlightEntry();
                highlightEntry.buttonTitle = jsonEntry.optString("buttonTitle");
                highlightEntry.iconUrl = jsonEntry.optString("iconUrl");
                highlightEntry.titleColor = jsonEntry.optString("titleColor");
                highlightEntry.backgroundColor = jsonEntry.optString("backgroundColor");
                highlightEntry.backgroundURL = jsonEntry.optString("backgroundUrl");
                highlightEntry.action = UIActionParser.parseUIAction(jsonEntry.optString("action"));
                overviewEntry = highlightEntry;
                break;
            case RUBRIC_SHORTCUT:
                RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
                JSONArray shortcuts = jsonEntry.optJSONArray("shortcuts");
                for (int i = 0; shortcuts != null && i < shortcuts.length(); i++) {
                    // "rubricId" is required for every shortcut, and "label" defaults to an empty
                    // string.
                    rubricShortcutEntry.addShortcut(shortcuts.getJSONObject(i).getString("rubricId"),
                            shortcuts.getJSONObject(i).optString("label"));
                }
                overviewEntry = rubricShortcutEntry;
                break;
            case ASSOCIATED_APPLICATIONS:
                AssociatedApplicationsEntry associatedApplicationsEntry = new AssociatedApplicationsEntry();
                associatedApplicationsEntry.description = jsonEntry.optString("description");
                JSONArray applications = jsonEntry.optJSONArray("applications");
                for (int i = 0; applications != null && i < applications.length(); i++) {
                    JSONObject jsonApplication = applications.getJSONObject(i);
                    AssociatedApplication associatedApplication = new AssociatedApplication();
                    associatedApplication.label = jsonApplication.optString("label");
                    associatedApplication.description = jsonApplication.optString("description");
                    associatedApplication.iconURL = jsonApplication.optString("iconUrl");
                    associatedApplication.action = UIActionParser.parseUIAction(jsonApplication.optString("action"));
                    associatedApplicationsEntry.addAssociatedApplication(associatedApplication);
                }
                overviewEntry = associatedApplicationsEntry;
                break;
            case SAS_BANNER:
                SASBannerEntry sasBannerEntry = new SASBannerEntry();
                sasBannerEntry.pageId = jsonEntry.optString("pageId");
                sasBannerEntry.formatId = jsonEntry.optLong("formatId");
                overviewEntry = sasBannerEntry;
                break;
            case RSS_FEED:
                RssFeedEntry rssFeedEntry = new RssFeedEntry();
                // "feedUrl" is required, so an RSS_FEED entry without it throws.
                rssFeedEntry.feedURL = jsonEntry.getString("feedUrl");
                overviewEntry = rssFeedEntry;
                break;
            case WEB_LINKS:
                WebLinksEntry webLinksEntry = new WebLinksEntry();
                webLinksEntry.description = jsonEntry.optString("description");
                JSONArray links = jsonEntry.optJSONArray("links");
                for (int i = 0; links != null && i < links.length(); i++) {
                    JSONObject jsonLink = links.getJSONObject(i);
                    WebLink webLink = new WebLink();
                    webLink.label = jsonLink.optString("label");
                    webLink.iconURL = jsonLink.optString("iconUrl");
                    webLink.action = UIActionParser.parseUIAction(jsonLink.optString("action"));
                    webLinksEntry.addWebLink(webLink);
                }
                overviewEntry = webLinksEntry;
                break;
            case INFO:
                InfoEntry infoEntry = new InfoEntry();
                infoEntry.description = jsonEntry.optString("description");
                infoEntry.buttonTitle = jsonEntry.optString("buttonTitle");
                infoEntry.backgroundURL = jsonEntry.optString("backgroundUrl");
                infoEntry.action = UIActionParser.parseUIAction(jsonEntry.optString("action"));
                overviewEntry = infoEntry;
                break;
            // Returning here skips the "identifier" read below, so an unknown entry never throws
            // for lacking it.
            default:
                return null;
        }
        // These common fields are set after the switch, so each built entry, whatever its type,
        // must carry an "identifier". entryType records the parsed type on the subclass instance.
        overviewEntry.identifier = jsonEntry.getString("identifier");
        overviewEntry.title = jsonEntry.optString("title");
        overviewEntry.entryType = entryType;
        return overviewEntry;
    }

    /** The constant of that name, or the default value when the name is absent or unknown. */
    private static <T extends Enum<T>> T toEnum(Class<T> enumClass, String name, T defaultValue) {
        // The scan is linear over the constants and compares with equals, which is case-sensitive.
        // A null name matches nothing, because equals(null) is false, so the default is returned.
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return defaultValue;
    }

    /**
     * Package-visible so that FetchContentIdsJSONParser can reuse it. A null array gives an empty
     * list, never null, which is what keeps SPARE_APPLIANCE_CODES non-null. Element order is kept.
     */
    static List<String> toStringList(JSONArray jsonArray) throws JSONException {
        final List<String> strings = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            strings.add(jsonArray.getString(i));
        }
        return strings;
    }
}
