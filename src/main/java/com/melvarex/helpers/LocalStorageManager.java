/*
 * Keeps an in-memory index, keyed by content id, of the issues found complete on external storage,
 * and offers file checks and cleanup for one issue's local folder. refreshStoredIssuesMap clears
 * the map and hands each subfolder of AppParameters.ISSUE_FILES_PATH to addCompleteIssuesToMap.
 * That method decrypts and parses the folder's JSON file and keeps the issue only when its content
 * id equals the folder name and a PDF is present. The map getters and isIssueOnStorage reflect
 * only the last refresh, while the folder-check methods read the disk on every call.
 */
package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageManager {

    private static LocalStorageManager localStorageManagerSharedInstance = null;

    /**
     * Holds only issues that passed both checks in addCompleteIssuesToMap; it is rebuilt from
     * scratch by each refreshStoredIssuesMap.
     */
    private Map<String, Issue> localStorageMap = new HashMap<>();

    private LocalStorageManager() { }

    /**
     * The folder name serves as the expected content id, so a folder holding another issue's JSON
     * is ignored.
     */
    private void addCompleteIssuesToMap(File folder) {
        // Get folder json file
        String[] generalJsonFileArray = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        // File.list returns null for a non-directory or an I/O error; either that or a folder with
        // no JSON file adds nothing.
        if (generalJsonFileArray == null || generalJsonFileArray.length == 0) {
            return;
        }

        // Parse the json file to an Issue
        String contentId = folder.getName();
        try {
            // Only the first JSON match is read, and File.list gives no ordering guarantee.
            String jsonContent = GenericFileUtils.readEncryptedFileFromExternalStorage(folder.getPath(), generalJsonFileArray[0]);
            JSONObject rootObject = new JSONObject(jsonContent);
            Issue issue = new Issue();
            issue.fillObjectFromJSON(rootObject);

            // check if issue correspond to folder
            boolean isWellFormatedIssue = TextUtils.equals(contentId, issue.contentId);
            // This runs even when the ids differ, and besides checking it may rename the PDF on
            // disk.
            boolean isDocumentDownloadedForIssue = isDocumentDownloadedForIssue(issue);
            if (isWellFormatedIssue && isDocumentDownloadedForIssue) {
                localStorageMap.put(issue.contentId, issue);
            }
        } catch (JSONException | IOException e) {
            // A read or parse failure is logged and only this folder is skipped, so the rest of
            // the refresh continues.
            e.printStackTrace();
        }
    }

    public static LocalStorageManager getLocalStorageManagerSharedInstance() {
        if (localStorageManagerSharedInstance == null) {
            localStorageManagerSharedInstance = new LocalStorageManager();
        }
        return localStorageManagerSharedInstance;
    }

    /**
     * Reports whether the issue folder holds a PDF and renames it to issue.pdfName as a side
     * effect. A nil issue counts as not downloaded.
     */
    private boolean isDocumentDownloadedForIssue(Issue issue) {
        if (issue.isNil()) {
            return false;
        }
        // Get folder pdf file
        String[] pdfArray = new File(issue.getLocalStoragePath()).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        });
        if (pdfArray == null || pdfArray.length == 0) {
            return false;
        }

        // Example: the folder holds download.pdf and pdfName is issue42.pdf; the first .pdf found
        // is renamed to issue42.pdf, so lookups by pdfName, such as getDownloadTimestampForIssue,
        // then find it.
        File downloadedPdfFile = new File(issue.getLocalStoragePath(), pdfArray[0]);
        File expectedPdfFile = new File(issue.getLocalStoragePath(), issue.pdfName);

        if (downloadedPdfFile.exists()) {
            // renaming folder pdf file to same name used on server
            if (!TextUtils.equals(downloadedPdfFile.getName(), expectedPdfFile.getName())) {
                downloadedPdfFile.renameTo(expectedPdfFile);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when an enrichment subfolder exists, is a directory and is non-empty; isDirectory
     * is tested first, so list() is never reached for a plain file.
     */
    boolean areEnrichmentDownloadedForIssue(Issue issue) {
        File enrichmentFolder = new File(issue.getLocalStoragePath(), "enrichment");
        if (!enrichmentFolder.exists()) {
            return false;
        } else {
            return enrichmentFolder.isDirectory() && enrichmentFolder.list().length > 0;
        }
    }

    public void deleteIssue(Issue issue) {
        // The map is not updated here, so isIssueOnStorage still reports the issue until
        // refreshStoredIssuesMap runs.
        String folderFullPath = issue.getLocalStoragePath() + File.separatorChar;
        GenericFileUtils.deleteFolderRecursively(folderFullPath);
    }

    /**
     * Deletes each file directly inside the folder whose name ends with the formatted _tmp suffix;
     * subfolders are not searched.
     */
    public void deleteTmpFilesFromFolder(File folder) {
        String[] tmpFilesArray = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(String.format("%s_tmp", ""));
            }
        });

        if (tmpFilesArray == null || tmpFilesArray.length == 0) {
            return;
        }

        for (String fileName : tmpFilesArray) {
            GenericFileUtils.deleteFileIfExists(folder.getPath(), fileName);
        }
    }

    /**
     * Uses the PDF's last-modified time as the download time, with 0 meaning no file under
     * pdfName. The renaming done during a refresh is what makes that name match.
     */
    public long getDownloadTimestampForIssue(Issue issue) {
        File pdfFile = new File(issue.getLocalStoragePath(), issue.pdfName);
        if (pdfFile.exists()) {
            return pdfFile.lastModified();
        }

        return 0;
    }

    public List<Issue> getOnStorageIssuesList() {
        // A new list is returned, so callers can change it without touching the map; its order
        // follows HashMap iteration and is unspecified.
        return new ArrayList<>(localStorageMap.values());
    }

    public Issue getStoredIssueByContentId(String contentId) {
        // Never returns null: an unknown id yields a fresh empty Issue, so callers must check its
        // contents instead of testing for null.
        return localStorageMap.get(contentId) == null ? new Issue() : localStorageMap.get(contentId);
    }

    public boolean isIssueOnStorage(Issue issue) {
        return localStorageMap.containsKey(issue.contentId);
    }

    /**
     * Same rule as areEnrichmentDownloadedForIssue, applied to the reflow subfolder.
     */
    boolean isReflowDownloadedForIssue(Issue issue) {
        File reflowFolder = new File(issue.getLocalStoragePath(), "reflow");
        if (!reflowFolder.exists()) {
            return false;
        } else {
            return reflowFolder.isDirectory() && reflowFolder.list().length > 0;
        }
    }

    public void refreshStoredIssuesMap() {
        // Delete list
        localStorageMap.clear();
        // Check list
        String folderPath = AppParameters.ISSUE_FILES_PATH;
        File file = new File(folderPath);
        if (!file.isDirectory() || file.listFiles() == null) {
            return;
        }
        // Get issues
        for (File folder : file.listFiles()) {
            // Plain files at the root are skipped; each subfolder is one candidate issue.
            if (!folder.isDirectory()) {
                continue;
            }
            addCompleteIssuesToMap(folder);
        }
    }
}
