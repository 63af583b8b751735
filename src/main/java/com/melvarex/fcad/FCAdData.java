/*
 * Keeps, per ad id, one shared record of the last server JSON, the ad entry parsed from it, the
 * local image files for each layout and a web view URL. getInstance returns the same object to
 * every caller with the same id, so the network callback that calls setJSON and the background
 * update that later reads the entry and stores files both work on it. setJSON must come first:
 * until a response parses, getCurrentEntrie returns null.
 */
package com.melvarex.fcad;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FCAdData {

    /**
     * Entries are never removed, so each id's record lasts as long as the class is loaded; a null
     * id is a valid HashMap key and gets its own record.
     */
    private static Map<String, FCAdData> instanceMap = new HashMap<String, FCAdData>();

    private FCAdEntry mCurrentEntrie = null;
    private File mFilePortrait = null;
    private File mFileLandScape = null;
    private File mFileBanner = null;
    private String mWebViewUrl = null;

    private String mJson = "";

    private FCAdData() {
    }

    public static FCAdData getInstance(String adId) {
        FCAdData instance;

        // Return the specific FCAdData instance linked to the given id
        if (!instanceMap.containsKey(adId)) {
            instance = new FCAdData();
            instanceMap.put(adId, instance);
        } else {
            instance = instanceMap.get(adId);
        }

        return instance;
    }

    /* **********
     * SETTER
     * **********/

    /**
     * Set a new entry based on the specified JSON object
     */
    public void setJSON(String json) {
        // The raw string is stored before parsing, so it is kept even when parsing fails, and
        // getJSON can return text whose entry was never built.
        mJson = json;
        parseJSON();
    }

    /**
     * Convert the stored JSON to FCAdEntrie
     */
    private void parseJSON() {
        // Every newline is stripped, including any inside string values, and getJSON returns this
        // stripped form.
        mJson = mJson.replaceAll("\n", "");

        try {
            JSONObject json = new JSONObject(mJson);

            FCAdEntry entrie = new FCAdEntry();

            // Get the different objects out of it
            JSONObject ad = json.getJSONObject("ad");
            // ad, campaign and media are required: if any is missing, getJSONObject throws and
            // nothing below runs.
            JSONObject campaign = json.getJSONObject("campaign");
            JSONObject media = json.getJSONObject("media");

            // Ad Section
            if (ad.has("type"))
                entrie.campaignType = ad.getString("type");

            // Campaign Section
            if (campaign.has("name"))
                entrie.campaignName = campaign.getString("name");

            // deliverContent is read without a has() check, so a campaign without it throws and
            // the whole entry is dropped; only the exact string "1" turns delivery on, and the two
            // dates are read only in that case.
            entrie.deliverContentDuringAdActivationPeriod = TextUtils.equals(campaign.getString("deliverContent"), "1");
            if (entrie.deliverContentDuringAdActivationPeriod) {

                if (campaign.has("deliverStartDate")) {
                    entrie.deliverContentStartDate = campaign.getString("deliverStartDate");
                }

                if (campaign.has("deliverEndDate")) {
                    entrie.deliverContentEndDate = campaign.getString("deliverEndDate");
                }
            }

            // Media Section
            if (media.has("enable"))
                entrie.enabled = media.getString("enable").equals("1");

            if (media.has("orientation"))
                entrie.orientation = media.getString("orientation");

            if (media.has("modificationDate"))
                entrie.modificationDate = media.getString("modificationDate");

            if (media.has("portraitImageURL"))
                entrie.fileURL_Portrait = media.getString("portraitImageURL");

            if (media.has("landscapeImageURL"))
                entrie.fileURL_Landscape = media.getString("landscapeImageURL");

            if (media.has("imageURL"))
                entrie.fileURL_banner = media.getString("imageURL");

            // getInt also accepts a numeric string; this is the auto-close delay in seconds that
            // FCAdFragment uses.
            if (media.has("duration"))
                entrie.duration = media.getInt("duration");

            if (media.has("webLink"))
                entrie.webLink = media.getString("webLink");

            // The entry is published only after every field is read, so a failure anywhere leaves
            // the previous entry, or null, in place.
            mCurrentEntrie = entrie;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFileBanner(File file) {
        mFileBanner = file;
    }

    public void setFileLandscape(File file) {
        mFileLandScape = file;
    }

    public void setFilePortrait(File file) {
        mFilePortrait = file;
    }


    /* **********
     * GETTER
     * **********/

    /**
     * Return the current FCAdEntrie (the last one parsed)
     */
    public FCAdEntry getCurrentEntrie() {
        return mCurrentEntrie;
    }

    public File getFileBanner() {
        return mFileBanner;
    }

    public File getFileLandscape() {
        return mFileLandScape;
    }

    public File getFilePortrait() {
        return mFilePortrait;
    }

    /**
     * @return The FCAdEntrie JSON object, as a String
     */
    public String getJSON() {
        return mJson;
    }

    public String getWebViewUrl() {
        return mWebViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        mWebViewUrl = webViewUrl;
    }
}
