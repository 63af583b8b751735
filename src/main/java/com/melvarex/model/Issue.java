/*
 * Models one issue, either a main issue or a supplement, as a set of public fields filled from a
 * server JSON record by fillObjectFromJSON and written back by parseToJSON under mostly the same
 * keys, so a saved issue can be rebuilt. Supplements are nested Issues parsed recursively, and
 * each is tied to its parent through isSupplement and parentContentId. Parsing sets hasEnrichment
 * and hasReflow from the file sizes, and addPartToBeDownloaded uses these flags to expand ALL into
 * the concrete parts to fetch. The preview and search getters combine per-issue values with the
 * static settings in AppParameters, so their results change with the app's preview and search
 * modes.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an issue on the server, with the information needed to download its
 * files and to buy it.
 *
 */
public class Issue implements JSONParcelable, NullObject {

    /**
     * DEFAULT stands for "no explicit choice from the server" and makes isInReaderSearchEnabled
     * fall back to the app-wide search mode.
     */
    private enum SearchActivationState {
        ENABLED,
        DISABLED,
        DEFAULT;

        /**
         * Only the exact texts "activated" and "deactivated" are recognised; an absent key (which
         * optString reads as empty) or any other text maps to DEFAULT.
         */
        private static SearchActivationState fromString(String searchActivationState) {
            if( TextUtils.equals(searchActivationState, "activated") ) {
                return SearchActivationState.ENABLED;
            } else if ( TextUtils.equals(searchActivationState, "deactivated") ) {
                return SearchActivationState.DISABLED;
            } else {
                return SearchActivationState.DEFAULT;
            }
        }

        /**
         * Inverse of fromString for the two explicit states. parseToJSON skips DEFAULT, so the
         * empty result does not reach JSON from there.
         */
        private static String toString(SearchActivationState searchActivationState) {
            switch(searchActivationState) {
                case ENABLED:
                    return "activated";
                case DISABLED:
                    return "deactivated";
                default:
                    return "";
            }
        }
    }

    /**
     * The constant names are written to JSON with toString and read back with valueOf, so renaming
     * a constant makes stored lists fail to parse.
     */
    public enum PartToDownload {
        DOCUMENT,
        ENRICHMENT,
        REFLOW,
        ALL
    }

    public String contentId;
    public String idForPublisher;
    public String issueName;
    public String publicationDate;
    public int pageCount;
    public boolean isEnabled;
    private SearchActivationState searchActivationState;
    private int previewDurationInSeconds;
    /**
     * Raw page numbers from "previewPages"; getExtractPagesList may ignore them, depending on the
     * preview mode.
     */
    private List<Integer> extractPagesList = new ArrayList<>();

    public long issueTimestamp;
    public long coverTimestamp;
    public long pdfTimestamp;
    public long enrichmentTimestamp;
    public long reflowTimestamp;

    public String productId;
    /**
     * Extra store ids that getAllProductIds appends after productId.
     */
    private List<String> legacyProductIds = new ArrayList<>();

    public PurchaseItemType purchaseItemType;
    public boolean isFree;

    public String coverURL;
    public String coverSpareURL;
    public String coverHDURL;
    public String coverHDSpareURL;
    public String pdfURL;
    public String pdfSpareURL;
    public String pdfName;
    public String pdfDecryptionKey;
    public String reflowURL;
    public String reflowSpareURL;
    public String reflowFileName;
    public String enrichmentURL;
    public String enrichmentSpareURL;
    public String enrichmentFileName;
    public long pdfSize;
    public long reflowSize;
    public long enrichmentSize;
    public String tableOfContentsURL;
    public long tableOfContentsTimestamp;

    public boolean isSupplement;
    public String parentContentId;
    /**
     * Child issues. After parsing, each one has isSupplement set to true and parentContentId set
     * to this issue's contentId.
     */
    private List<Issue> supplementsList = new ArrayList<>();

    /**
     * Pending parts. addPartToBeDownloaded never adds a duplicate and never stores ALL itself,
     * while fillObjectFromJSON copies whatever the JSON lists.
     */
    private List<PartToDownload> partsToDownload = new ArrayList<>();
    /**
     * Both flags are true only when the matching file size parsed as greater than zero, and they
     * decide which parts ALL expands to.
     */
    public boolean hasReflow;
    public boolean hasEnrichment;

    /**
     * Holds only the eight reader keys read in fillObjectFromJSON, each with non-empty text. They
     * are written back as top-level fields, so a round trip restores them.
     */
    private Map<String, String> readerPropertiesMap = new HashMap<>();


    /**
     * Identity rests on contentId alone: two issues with the same id are equal even if every other
     * field differs, and an object is never equal to one of a subclass.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null && getClass() == o.getClass() && TextUtils.equals(((Issue) o).contentId, this.contentId));
    }

    /**
     * Returns null instead of throwing when a put fails, so callers have to check the result,
     * including for each nested supplement.
     */
    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonIssue = new JSONObject();
        try {
            jsonIssue.put(GenericConst.CONTENT_ID, this.contentId);
            // The "code" key is omitted when empty, and fillObjectFromJSON reads it with
            // optString, so an absent key comes back as an empty string.
            if(!Utils.isEmptyString(this.idForPublisher)) {
                jsonIssue.put("code", this.idForPublisher);
            }
            jsonIssue.put("publicationDate", this.publicationDate);
            jsonIssue.put("name", this.issueName);
            // Written as 1 or 0 because the reader treats only the integer 1 as enabled.
            jsonIssue.put("enabled", (this.isEnabled) ? 1 : 0);
            // Zero counts are left out; optInt restores them as 0 on reading.
            if(this.pageCount > 0) {
                jsonIssue.put("pagesCount", this.pageCount);
            }
            if(previewDurationInSeconds > 0) {
                jsonIssue.put("previewDurationInSeconds", previewDurationInSeconds);
            }
            if(!extractPagesList.isEmpty()) {
                JSONArray jsonPreviewPageList = new JSONArray();
                for(Integer preview : extractPagesList) {
                    jsonPreviewPageList.put((int)preview);
                }
                jsonIssue.put("previewPages", jsonPreviewPageList);
            }

            // DEFAULT is omitted, and an absent status parses back to DEFAULT. An explicit state
            // is written as its text.
            if( this.searchActivationState != SearchActivationState.DEFAULT ) {
                jsonIssue.put("searchActivationStatus",
                        SearchActivationState.toString(this.searchActivationState));
            }

            jsonIssue.put("timestamp", this.issueTimestamp);
            jsonIssue.put(GenericConst.PRODUCT_ID, this.productId);
            if(!legacyProductIds.isEmpty()) {
                JSONArray jsonLegacyProductIds = new JSONArray();
                for(String legacyProductId : legacyProductIds) {
                    jsonLegacyProductIds.put(legacyProductId);
                }
                jsonIssue.put("legacyProductIds", jsonLegacyProductIds);
            }
            // isFree wins over the purchase type. A free issue still carries MANAGED from parsing
            // but is written as "free", and it reads back the same way.
            if(isFree) {
                jsonIssue.put(GenericConst.PRODUCT_TYPE, "free");
            } else if(this.purchaseItemType == PurchaseItemType.MANAGED) {
                jsonIssue.put(GenericConst.PRODUCT_TYPE, "non-consumable");
            } else if(this.purchaseItemType == PurchaseItemType.CONSUMABLE) {
                jsonIssue.put(GenericConst.PRODUCT_TYPE, "consumable");
            }

            jsonIssue.put("coverURL", this.coverURL);
            jsonIssue.put("coverSpareURL", this.coverSpareURL);
            jsonIssue.put("coverHDURL", this.coverHDURL);
            jsonIssue.put("coverHDSpareURL", this.coverHDSpareURL);
            jsonIssue.put("coverTimestamp", this.coverTimestamp);
            
            // Sizes are always written, but URLs, times and the key only when the size is
            // positive. This mirrors the reader, which looks at those fields only for a positive
            // size.
            jsonIssue.put("pdfFileSize", this.pdfSize);
            if(this.pdfSize > 0) {
                jsonIssue.put("documentURL", this.pdfURL);
                jsonIssue.put("documentSpareURL", this.pdfSpareURL);
                jsonIssue.put("pdfFileTime", this.pdfTimestamp);
                jsonIssue.put("pdfDecryptionKey", this.pdfDecryptionKey);
            }

            jsonIssue.put("enrichmentFileSize", this.enrichmentSize);
            if(this.enrichmentSize > 0) {
                jsonIssue.put("enrichmentURL", this.enrichmentURL);
                jsonIssue.put("enrichmentSpareURL", this.enrichmentSpareURL);
                jsonIssue.put("enrichmentFileTime", this.enrichmentTimestamp);
            }

            jsonIssue.put("reflowFileSize", this.reflowSize);
            if(this.reflowSize > 0) {
                jsonIssue.put("reflowURL", this.reflowURL);
                jsonIssue.put("reflowSpareURL", this.reflowSpareURL);
                jsonIssue.put("reflowFileTime", this.reflowTimestamp);

                // Serialising also sets hasReflow whenever the reflow size is positive.
                hasReflow = true;
            }
            
            if(!Utils.isEmptyString(this.tableOfContentsURL)) {
                jsonIssue.put("tableOfContentsURL", this.tableOfContentsURL);
                jsonIssue.put("tableOfContentsTimestamp", this.tableOfContentsTimestamp);
            }

            if(this.isSupplement) {
                jsonIssue.put("isSupplement", this.isSupplement);
            }

            if(!Utils.isEmptyString(parentContentId)) {
                jsonIssue.put("parentContentId", this.parentContentId);
            }
            
            if(!this.supplementsList.isEmpty()) {
                JSONArray jsonSupplements = new JSONArray();
                for(Issue supplement : this.supplementsList) {
                    jsonSupplements.put(supplement.parseToJSON());
                }
                jsonIssue.put("supplements", jsonSupplements);
            }

            // Stored as enum names, which valueOf reads back.
            if(!partsToDownload.isEmpty()) {
                JSONArray jsonPartsToDownload = new JSONArray();
                for(PartToDownload part : partsToDownload) {
                    jsonPartsToDownload.put(part.toString());
                }
                jsonIssue.put("partsToDownload", jsonPartsToDownload);
            }

            // Reader properties go in as top-level keys next to the fixed fields, the same place
            // fillObjectFromJSON reads them from.
            for(Map.Entry<String, String> entry : readerPropertiesMap.entrySet()) {
                jsonIssue.put(entry.getKey(), entry.getValue());
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonIssue;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // contentId and publicationDate are required: getString throws JSONException when either
        // is missing, and the exception reaches the caller. Every other field is optional.
        this.contentId = jsonObject.getString(GenericConst.CONTENT_ID);
        this.idForPublisher = jsonObject.optString("code");
        this.publicationDate = jsonObject.getString("publicationDate");
        this.issueName = jsonObject.optString("name");
        // Without a name, the ISO date is reprinted day first with slashes and used as the name.
        // If the date does not parse, the stack trace is printed and issueName stays empty.
        if(Utils.isEmptyString(issueName)) {
            SimpleDateFormat sdfIso = new SimpleDateFormat(GenericConst.DATE_FORMAT, Locale.getDefault());
            SimpleDateFormat sdfWithSlashes = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                issueName = sdfWithSlashes.format(sdfIso.parse(publicationDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A missing key means enabled; a present key means enabled only when it equals 1, so a
        // value of 2 disables the issue.
        if(jsonObject.has("enabled")) {
            isEnabled = (jsonObject.getInt("enabled") == 1);
        } else {
            isEnabled = true;
        }
        this.pageCount = jsonObject.optInt("pagesCount");
        this.previewDurationInSeconds = jsonObject.optInt("previewDurationInSeconds");
        // Cleared on every fill so that reusing an object never piles up old pages.
        extractPagesList.clear();
        if(jsonObject.has("previewPages")) {
            JSONArray jsonArray = jsonObject.getJSONArray("previewPages");
            for (int i = 0; i < jsonArray.length(); i++) {
                extractPagesList.add(jsonArray.getInt(i));
            }
        }

        searchActivationState = SearchActivationState.fromString(jsonObject.optString("searchActivationStatus"));

        this.issueTimestamp = jsonObject.optLong("timestamp");
        this.productId = jsonObject.optString(GenericConst.PRODUCT_ID);
        // Cleared only when the key is present, so refilling from JSON without the key keeps the
        // previous legacy ids.
        if(jsonObject.has("legacyProductIds")) {
            legacyProductIds.clear();
            JSONArray jsonLegacyProductIds = jsonObject.getJSONArray("legacyProductIds");
            for(int i = 0; i < jsonLegacyProductIds.length(); i++) {
                legacyProductIds.add(jsonLegacyProductIds.getString(i));
            }
        }
        
        // Defaults to MANAGED. Unknown text keeps MANAGED, and "free" sets isFree while leaving
        // the type as it is. isFree is only ever set to true here, never reset.
        purchaseItemType = PurchaseItemType.MANAGED;
        if(jsonObject.has(GenericConst.PRODUCT_TYPE)) {
            String productType = jsonObject.getString(GenericConst.PRODUCT_TYPE);
            if(TextUtils.equals(productType, "consumable")) {
                purchaseItemType = PurchaseItemType.CONSUMABLE;
            } else if(TextUtils.equals(productType, "non-consumable")) {
                purchaseItemType = PurchaseItemType.MANAGED;
            } else if(TextUtils.equals(productType, "free")) {
                isFree = true;
            }
        }

        this.coverURL = jsonObject.optString("coverURL");
        this.coverSpareURL = jsonObject.optString("coverSpareURL");
        this.coverHDURL = jsonObject.optString("coverHDURL");
        this.coverHDSpareURL = jsonObject.optString("coverHDSpareURL");
        this.coverTimestamp = jsonObject.optLong("coverTimestamp");

        // The PDF fields are read only for a positive size; otherwise they keep their earlier
        // values. pdfName comes from the id, so contentId "1234" gives "1234.pdf".
        this.pdfSize = jsonObject.optLong("pdfFileSize");
        if(this.pdfSize > 0) {
            this.pdfURL = jsonObject.optString("documentURL");
            this.pdfSpareURL = jsonObject.optString("documentSpareURL");
            this.pdfName = String.format("%s.pdf", this.contentId);
            this.pdfTimestamp = jsonObject.optLong("pdfFileTime");
            this.pdfDecryptionKey = jsonObject.optString("pdfDecryptionKey");
        }

        this.enrichmentSize = jsonObject.optLong("enrichmentFileSize");
        hasEnrichment = false;
        if(this.enrichmentSize > 0) {
            this.enrichmentURL = jsonObject.optString("enrichmentURL");
            this.enrichmentSpareURL = jsonObject.optString("enrichmentSpareURL");
            // URLUtil.guessFileName takes the file name from the URL, normally its last path
            // segment.
            this.enrichmentFileName = URLUtil.guessFileName(enrichmentURL, null, null);
            this.enrichmentTimestamp = jsonObject.optLong("enrichmentFileTime");

            hasEnrichment = true;
        }

        this.reflowSize = jsonObject.optLong("reflowFileSize");
        hasReflow = false;
        if(this.reflowSize > 0) {
            this.reflowURL = jsonObject.optString("reflowURL");
            this.reflowSpareURL = jsonObject.optString("reflowSpareURL");
            this.reflowFileName = URLUtil.guessFileName(reflowURL, null, null);
            // The time is read as text and parsed with Long.parseLong, so a missing key throws
            // JSONException and non-numeric text throws NumberFormatException, unlike the other
            // optLong times.
            this.reflowTimestamp = Long.parseLong(jsonObject.getString("reflowFileTime"));

            hasReflow = true;
        }

        this.tableOfContentsURL = jsonObject.optString("tableOfContentsURL");
        this.tableOfContentsTimestamp = jsonObject.optLong("tableOfContentsTimestamp");

        // The supplement link fields change only when their keys are present, so reparsing without
        // them keeps the previous values.
        if(jsonObject.has("isSupplement")) {
            this.isSupplement = jsonObject.optBoolean("isSupplement");
        }

        if(jsonObject.has("parentContentId")) {
            this.parentContentId = jsonObject.optString("parentContentId");
        }

        // The product type has already been parsed above, so isFree is settled before each
        // supplement inherits it. The supplement flag and parent id are then forced, whatever the
        // child JSON says.
        supplementsList.clear();
        if(jsonObject.has("supplements")) {
            JSONArray jsonSupplements = jsonObject.getJSONArray("supplements");
            for(int i = 0; i < jsonSupplements.length(); i++) {
                Issue supplement = new Issue();
                supplement.fillObjectFromJSON(jsonSupplements.getJSONObject(i));
                if(isFree) {
                    supplement.isFree = true;
                }
                supplement.isSupplement = true;
                supplement.parentContentId = this.contentId;
                supplementsList.add(supplement);
            }
        }

        // Cleared only when the key is present. valueOf throws IllegalArgumentException for any
        // name that is not a PartToDownload constant.
        if(jsonObject.has("partsToDownload")) {
            partsToDownload.clear();
            JSONArray jsonPartsToDownload = jsonObject.getJSONArray("partsToDownload");
            for(int i = 0; i < jsonPartsToDownload.length(); i++) {
                String jsonPart = jsonPartsToDownload.getString(i);
                // Accept the misspelled key for the enrichment part
                if(TextUtils.equals(jsonPart, "ENRICHEMENT")) {
                    jsonPart = "ENRICHMENT";
                }
                partsToDownload.add(PartToDownload.valueOf(jsonPart));
            }
        }

        // Emptied before the fixed keys are added again, so properties missing from the new JSON
        // don't survive.
        if(!readerPropertiesMap.isEmpty()) {
            readerPropertiesMap.clear();
        }

        addReaderProperty(jsonObject, "reflowType");
        addReaderProperty(jsonObject, "readerOrientation");
        addReaderProperty(jsonObject, "readingDirection");
        addReaderProperty(jsonObject, "zoomDisabled");
        addReaderProperty(jsonObject, "landscapeMode");
        addReaderProperty(jsonObject, "singlePageScaleMode");
        addReaderProperty(jsonObject, "pdfLinksDisplayed");
        addReaderProperty(jsonObject, "pdfLinksColor");
    }

    /**
     * Absent keys and empty values are skipped. Non-string JSON values are stored as their text
     * form, for example a boolean true becomes "true".
     */
    private void addReaderProperty(JSONObject jsonObject, String key) {
        String value = jsonObject.optString(key);
        if(!Utils.isEmptyString(value)) {
            readerPropertiesMap.put(key, value);
        }
    }

    /**
     * An issue with an empty or null contentId counts as the null object.
     */
    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }

    /**
     * This method returns the productId as got from JSON and the legacy productIds
     * used for legacy purchases
     * @return The productId and the legacy productIds in a single list
     */
    public List<String> getAllProductIds() {
        List<String> allProductIds = new ArrayList<>();
        allProductIds.add(productId);
        allProductIds.addAll(legacyProductIds);
        return allProductIds;
    }

    /**
     * This method adds a part to the list of parts to be downloaded.
     * If ALL parts are to be downloaded, the partsToDownload list is cleared before adding
     * all parts ; the reflow and enrichment parts are only added when they are available.
     * If a part is already on the list, it is not added back.
     * @param partToDownload The part to add or ALL parts
     */
    public void addPartToBeDownloaded(PartToDownload partToDownload) {
        if(partToDownload == PartToDownload.ALL) {
            if(!partsToDownload.isEmpty()) {
                partsToDownload.clear();
            }
            partsToDownload.add(PartToDownload.DOCUMENT);
            if(hasEnrichment) {
                partsToDownload.add(PartToDownload.ENRICHMENT);
            }
            if(hasReflow) {
                partsToDownload.add(PartToDownload.REFLOW);
            }
        } else {
            if(!partsToDownload.contains(partToDownload)) {
                partsToDownload.add(partToDownload);
            }
        }
    }

    public void clearToBeDownloadedParts() {
        partsToDownload.clear();
    }

    public boolean hasPartsToBeDownloaded() {
        return !partsToDownload.isEmpty();
    }

    public boolean isPartGoingToBeDownloaded(PartToDownload partToDownload) {
        return partsToDownload.contains(partToDownload);
    }

    /**
     * Returns the live map, so changes made through it show up in the next parseToJSON.
     */
    public Map<String, String> getReaderProperties() {
        return readerPropertiesMap;
    }

    /**
     * NONE and the two duration modes give an empty list. PREVIEW_BY_PAGE_FROM_CONTENT_ONLY gives
     * the issue's own pages. Any other mode uses the issue's pages if there are any, then the app
     * defaults, then an empty list. In those other modes an issue without pages gets
     * DEFAULT_PREVIEW_PAGES. The stored and default lists are returned live, not copied.
     */
    public List<Integer> getExtractPagesList() {
        if(AppParameters.PREVIEW_MODE == PreviewMode.NONE
                || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION
                || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY ) {
            return new ArrayList<>();
        } else if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
            return extractPagesList;
        } else {
            if ( !extractPagesList.isEmpty() ) {
                return extractPagesList;
            } else if (AppParameters.DEFAULT_PREVIEW_PAGES != null ) {
                return AppParameters.DEFAULT_PREVIEW_PAGES;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * NONE and the page modes give 0, and PREVIEW_BY_DURATION_FROM_CONTENT_ONLY gives the stored
     * value. Any other mode swaps a non-positive stored value for the default, so 0 becomes the
     * default duration while 30 stays 30.
     */
    public int getPreviewDurationInSeconds() {
        if(AppParameters.PREVIEW_MODE == PreviewMode.NONE
                || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE
                || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
            return 0;
        } else if ( AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY ) {
            return this.previewDurationInSeconds;
        } else {
            return ( this.previewDurationInSeconds <= 0 )
                    ? AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS
                    : this.previewDurationInSeconds;
        }
    }

    /**
     * Returns the live list, which parseToJSON writes out as nested objects.
     */
    public List<Issue> getSupplementsList() {
        return supplementsList;
    }

    /**
     * An explicit server state wins. DEFAULT, or a null state on an issue that was never filled,
     * falls back to the app-wide search mode.
     */
    public boolean isInReaderSearchEnabled() {
        if ( this.searchActivationState == SearchActivationState.ENABLED ) {
            return true;
        } else if ( this.searchActivationState == SearchActivationState.DISABLED ) {
            return false;
        } else {
            return AppParameters.SEARCH_MODE != SearchMode.NONE;
        }
    }

    /**
     * With ISSUE_FILES_PATH "/data/issues" and contentId "42", the result is "/data/issues/42" on
     * a system where the separator is "/".
     */
    public String getLocalStoragePath() {
        return AppParameters.ISSUE_FILES_PATH + File.separator + contentId;
    }
}
