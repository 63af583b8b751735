/*
 * Migrates data that an older app layout left under the app's external storage folder into current
 * storage: owned issues found as PDF directories or .mz entries, bookmarks, editor subscription
 * credentials and owned item ids. The constructor builds every source path from the package name.
 * generateContentIdsList fills onDeviceContentIdsList, which migrateLegacyOwnedContentIds then
 * reads, so it has to run first. In non-corporate mode, moving issues deletes the ".json" folder,
 * and the bookmark and app data migrations read their files from that folder, so they need to run
 * before the move.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so that getPackageName and getBaseContext come from the wrapped context.
 */
public class V4MigrationManager extends ContextWrapper {

    public static final String BOOKMARKS_FILE_NAME = "bookmarks";
    private static final String SECURE_FILE_NAME = "app_data";
    private static final String PREVIEWS_FILE_NAME = "previews";
    private static final String PREVIEWS_LIST = "previewsList";
    /**
     * Root "issues" folder; a corporate account's issues sit in a subfolder named after the
     * account.
     */
    private String v4IssueFilePath;
    /**
     * Folder holding the encrypted "bookmarks" and "app_data" files read by the migrations.
     */
    private String v4JsonFilePath;
    private String v4MenuIconsFilePath;
    private String v4CoversCacheFilePath;
    private SecureDataHandler secureDataHandler;
    /**
     * Content ids of issues found on the device, without duplicates; filled only by
     * generateContentIdsList.
     */
    private List<String> onDeviceContentIdsList;

    public V4MigrationManager(Context base) {
        super(base);
        // The result has the form <external storage>/Android/data/<package name>, and the four
        // source paths below are built from it.
        String mediaPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName();
        v4IssueFilePath = mediaPath + "/issues";
        v4JsonFilePath = mediaPath + "/" + ".json";
        v4MenuIconsFilePath = mediaPath + "/" + "menuIcons";
        v4CoversCacheFilePath = mediaPath + "/" + "coversCache";
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        onDeviceContentIdsList = new ArrayList<>();
    }

    private void addContentIdToList(String fileName) {
        // Removes every ".json" occurrence from the name, so "A12.json" becomes the id "A12"; an
        // id already in the list is not added twice.
        String contentId = fileName.replace(".json", "");
        if (!onDeviceContentIdsList.contains(contentId)) {
            onDeviceContentIdsList.add(contentId);
        }
    }

    private void extractContentIdFromJsonFile(File currentIssue) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        };
        // File.list returns null when the argument is not a readable directory, which the check
        // below covers; only the first matching name is used.
        String[] jsonFileName = currentIssue.list(filenameFilter);
        if (jsonFileName != null && jsonFileName.length > 0) {
            addContentIdToList(jsonFileName[0]);
        }
    }

    private void migrateBookmarksForNodeName(String nodeName){
        try {
            // The decrypted file is a JSON object keyed by node name ("Public" or an account
            // name); each node maps an issue content id to an array of objects with "label" and
            // "pageNumber".
            String decryptedBookmarksStr = GenericFileUtils.readEncryptedFileFromExternalStorage(v4JsonFilePath, BOOKMARKS_FILE_NAME);
            JSONObject bookmarksJSONObject = new JSONObject(decryptedBookmarksStr);
            if(bookmarksJSONObject.has(nodeName)){
                BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
                JSONObject magazineBookmarksJSONObject = bookmarksJSONObject.getJSONObject(nodeName);
                // names() is null for an empty node, so the method returns before the existing
                // bookmarks are cleared.
                if(magazineBookmarksJSONObject.names() == null){
                    return;
                }
                // Existing bookmarks are cleared first, so the migrated set replaces them instead
                // of being merged.
                bookmarksManager.clearAllBookmarks();
                for(int i = 0; i < magazineBookmarksJSONObject.names().length(); i++){
                    String issueContentId = magazineBookmarksJSONObject.names().getString(i);
                    JSONArray magazineBookmarksArray = magazineBookmarksJSONObject.getJSONArray(issueContentId);
                    for(int j = 0; j < magazineBookmarksArray.length();j++){
                        JSONObject bookmarkJSONObject = magazineBookmarksArray.getJSONObject(j);
                        Bookmark bookmark = new Bookmark();
                        bookmark.contentId = issueContentId;
                        bookmark.label = bookmarkJSONObject.getString("label");
                        bookmark.pageNumber = bookmarkJSONObject.getInt("pageNumber");
                        bookmarksManager.addBookmark(bookmark);
                    }
                }
                bookmarksManager.saveBookmarksData(getBaseContext());
                // The migrated node is removed and the file is written back, so a later call for
                // the same node finds nothing and leaves current bookmarks untouched.
                bookmarksJSONObject.remove(nodeName);
                GenericFileUtils.saveEncryptedDataInExternalStorage(v4JsonFilePath, BOOKMARKS_FILE_NAME, bookmarksJSONObject.toString());
            }

        }catch (IOException | JSONException e){
            e.printStackTrace();
        }
    }

    private boolean migrateMzIssue(String fileName) {
        // For example, "A12.mz" gives the content id "A12", which is looked up in the shared
        // catalogue.
        String mzIssueContentId = fileName.replace(".mz", "");
        Issue mzIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(mzIssueContentId);
        // Only issues that are known to the catalogue and owned according to SecureDataHandler are
        // converted; the .mz file itself is neither moved nor deleted.
        if (!mzIssue.isNil() && secureDataHandler.isIssueOwned(mzIssue)) {
            Issue convertedIssue = new Issue();
            try {
                // The issue is copied through a JSON round trip, and its timestamps are reset to 0
                // before it is saved encrypted under the issue's local storage path.
                convertedIssue.fillObjectFromJSON(mzIssue.parseToJSON());
                convertedIssue.issueTimestamp = 0;
                convertedIssue.pdfTimestamp = 0;
                convertedIssue.enrichmentTimestamp = 0;
                convertedIssue.reflowTimestamp = 0;
                GenericFileUtils.saveEncryptedDataInExternalStorage(convertedIssue.getLocalStoragePath(), convertedIssue.contentId + ".json", convertedIssue.parseToJSON().toString());
                GenericFileUtils.saveEncryptedDataInExternalStorage(convertedIssue.getLocalStoragePath(), convertedIssue.contentId + ".pdf", convertedIssue.parseToJSON().toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns false when the issue is unknown or not owned, or when JSON handling failed.
        return false;
    }

    private boolean migratePdfIssue(File currentDirectory) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        };
        String[] pdfFileName = currentDirectory.list(filenameFilter);
        if (pdfFileName != null && pdfFileName.length > 0) {
            // The first PDF name in the directory gives the content id, so "A12.pdf" gives "A12".
            String pdfIssueContentId = pdfFileName[0].replace(".pdf", "");
            Issue pdfIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(pdfIssueContentId);
            if (!pdfIssue.isNil() && secureDataHandler.isIssueOwned(pdfIssue)) {
                Issue convertedIssue = new Issue();
                try {
                    convertedIssue.fillObjectFromJSON(pdfIssue.parseToJSON());
                    migratePdfIssueFiles(currentDirectory, convertedIssue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The result reports whether an owned PDF issue was found in the directory; a JSON
                // failure during the copy does not change it.
                return true;
            }
        }
        return false;
    }

    private void migratePdfIssueFiles(File currentDirectory, Issue convertedIssue){
        try {
            // The whole directory is moved first, and every later read and rename uses the new
            // local storage path.
            GenericFileUtils.moveDirectory(currentDirectory, new File(convertedIssue.getLocalStoragePath()));
            String decryptedFileContent = GenericFileUtils.readEncryptedFileFromExternalStorage(convertedIssue.getLocalStoragePath(), convertedIssue.contentId + ".json");
            JSONObject issueObject = new JSONObject(decryptedFileContent);
            // optLong yields 0 for a missing key, so an absent timestamp never wins the maximum
            // below.
            long pdfTimestamp = issueObject.optLong("pdfFileTime");
            long enrichmentTimestamp = issueObject.optLong("enrichmentFileTime");
            long reflowTimestamp = issueObject.optLong("reflowFileTime");
            // issueTimestamp is the largest of the three values: with pdf 100, enrichment 250 and
            // reflow 180, it becomes 250.
            long issueTimestamp = enrichmentTimestamp > pdfTimestamp ? enrichmentTimestamp : pdfTimestamp;
            convertedIssue.issueTimestamp = reflowTimestamp > issueTimestamp ? reflowTimestamp : issueTimestamp;
            convertedIssue.pdfTimestamp = pdfTimestamp;
            convertedIssue.enrichmentTimestamp = enrichmentTimestamp;
            convertedIssue.reflowTimestamp = reflowTimestamp;
            GenericFileUtils.saveEncryptedDataInExternalStorage(convertedIssue.getLocalStoragePath(), convertedIssue.contentId + ".json", convertedIssue.parseToJSON().toString());
            File pdfFile = new File(convertedIssue.getLocalStoragePath(), convertedIssue.contentId + ".pdf");
            if(pdfFile.exists()){
                // The PDF file is renamed from <contentId>.pdf to the issue's pdfName.
                pdfFile.renameTo(new File(convertedIssue.getLocalStoragePath(), convertedIssue.pdfName));
            }
            File oldEnrichmentDirectory = new File(convertedIssue.getLocalStoragePath(), "enrichements");
            if(oldEnrichmentDirectory.exists()){
                // The folder spelled "enrichements" is renamed to "enrichment".
                oldEnrichmentDirectory.renameTo(new File(convertedIssue.getLocalStoragePath(), "enrichment"));
                GenericFileUtils.deleteFolderRecursively(oldEnrichmentDirectory.getPath());
            }
        }catch (IOException | JSONException e){
            e.printStackTrace();
        }
    }

    private boolean moveOwnedIssuesForPath(String path) {
        boolean hasMovedIssues = false;
        // The menu icon and cover cache folders are deleted on every call, whether or not any
        // issue is found.
        GenericFileUtils.deleteFolderRecursively(v4MenuIconsFilePath);
        GenericFileUtils.deleteFolderRecursively(v4CoversCacheFilePath);
        File currentDirectory = new File(path);
        if (currentDirectory.exists() && currentDirectory.isDirectory()) {
            for (File file : currentDirectory.listFiles()) {
                if (file.isDirectory()) {
                    // A subdirectory is first tried as a PDF issue, and only if that fails is its
                    // first .mz entry tried; a plain file whose name contains ".mz" is migrated
                    // directly.
                    if (!migratePdfIssue(file)) {
                        FilenameFilter filenameFilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".mz");
                            }
                        };
                        String[] mzFileName = file.list(filenameFilter);
                        if (mzFileName != null && mzFileName.length > 0 && migrateMzIssue(mzFileName[0])) {
                            hasMovedIssues = true;
                        }
                    } else {
                        hasMovedIssues = true;
                    }
                } else if (file.getName().contains(".mz") && migrateMzIssue(file.getName())) {
                    hasMovedIssues = true;
                }
            }
        }
        // In corporate mode only an account subfolder is deleted, never the shared issues root.
        // Otherwise the scanned folder and the ".json" folder are both deleted.
        if (AppParameters.IS_APPLICATION_A_CORPORATE) {
            if (!TextUtils.equals(path, v4IssueFilePath)) {
                GenericFileUtils.deleteFolderRecursively(path);
            }
        } else {
            GenericFileUtils.deleteFolderRecursively(path);
            GenericFileUtils.deleteFolderRecursively(v4JsonFilePath);
        }
        // True when at least one issue was migrated.
        return hasMovedIssues;
    }

    public void generateContentIdsList() {
        //checking first in 'issues' folder
        File currentDirectory = new File(v4IssueFilePath);
        if (currentDirectory.isDirectory()) {
            if (currentDirectory.listFiles() == null) {
                return;
            }
            for (File file : currentDirectory.listFiles()) {
                //json issue saved in 'issues' folder
                if (file.getName().contains(".json")) {
                    addContentIdToList(file.getName());
                }
                //issue saved in subfolder
                else if (file.isDirectory()) {
                    // A directory whose name is longer than 12 characters is treated as a
                    // container, and its child directories are scanned as issue folders one level
                    // down. For example, a 13-character name is scanned one level deeper, while a
                    // 12-character name is read as an issue folder.
                    if (file.getName().length() > 12) {
                        for (File issueDirectory : file.listFiles()) {
                            extractContentIdFromJsonFile(issueDirectory);
                        }
                    }
                    else {
                        extractContentIdFromJsonFile(file);
                    }
                }
            }
        }
    }

    public List<String> getOnDeviceContentIdsList() {
        // Returns the live list, so callers see later additions and their own changes affect the
        // migration.
        return onDeviceContentIdsList;
    }

    public void migrateAppData() {
        try {
            // Reads the encrypted "app_data" file from the ".json" folder. A read or parse failure
            // is only printed, and nothing is migrated.
            String decryptedFileStr = GenericFileUtils.readEncryptedFileFromExternalStorage(v4JsonFilePath, SECURE_FILE_NAME);
            JSONObject secureJSONObject = new JSONObject(decryptedFileStr);
            if (secureJSONObject.has("editorSubscription")) {
                JSONObject editorSubscriptionJSONObject = secureJSONObject.getJSONObject("editorSubscription");
                // optString gives an empty string for a missing key, so the credentials are set
                // even when one field is absent.
                String login = editorSubscriptionJSONObject.optString("editorSubscriptionLogin");
                String password = editorSubscriptionJSONObject.optString("editorSubscriptionPassword");
                secureDataHandler.getActiveEditorSubscription().setEditorSubscriptionCredentials(login, password);
            }
            if (secureJSONObject.has("consumableIssuesList")) {
                JSONArray ownedIssueListArray = secureJSONObject.getJSONArray("consumableIssuesList");
                for(int i = 0; i < ownedIssueListArray.length(); i++){
                    // Each entry of "consumableIssuesList" is registered as an owned item id.
                    secureDataHandler.addOwnedItemId(ownedIssueListArray.optString(i));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public void migrateCorporateBookmarksForAccount(String accountName){
        // Corporate bookmarks are stored under a node named after the account.
        migrateBookmarksForNodeName(accountName);
    }

    public void migrateLegacyOwnedContentIds() {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        SharedPreferences previewsSharedPreferences = dataHolder.getSharedPreferences(PREVIEWS_FILE_NAME, Context.MODE_PRIVATE);
        // The previews list is stored encrypted in the data holder's "previews" preferences, under
        // the same key that later names the JSON array inside it.
        String encryptedJSONString = previewsSharedPreferences.getString(PREVIEWS_LIST, null);
        final String str = GenericFileUtils.decryptText(encryptedJSONString);
        List<String> tempIdentifierList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray previews = jsonObject.getJSONArray(PREVIEWS_LIST);
            for (int i = 0; i < previews.length(); i++) {
                JSONObject jsonIssueObject = previews.getJSONObject(i);
                tempIdentifierList.add(jsonIssueObject.getString("contentId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every on-device id that is not a preview is marked as owned: with device ids [A, B, C]
        // and previews [B], A and C are added. If parsing fails part-way, only the previews read
        // so far are excluded.
        List<String> contentIdsList = new ArrayList<>(onDeviceContentIdsList);
        contentIdsList.removeAll(tempIdentifierList);
        for (String contentId : contentIdsList) {
            secureDataHandler.addOwnedItemId(contentId);
        }
    }
    public void migrateMagBookmarks() {
        // Bookmarks of the public magazine are stored under the "Public" node.
        migrateBookmarksForNodeName("Public");
    }

    public boolean moveCorporateOwnedIssues(String accountName) {
        // Migrates only the given account's subfolder of the issues root.
        return moveOwnedIssuesForPath(v4IssueFilePath + File.separator + accountName);
    }

    public boolean moveMagOwnedIssues() {
        // Migrates the issues root itself, which is deleted afterwards in non-corporate mode only.
        return moveOwnedIssuesForPath(v4IssueFilePath);
    }
}
