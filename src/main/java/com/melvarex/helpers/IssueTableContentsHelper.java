/*
 * Caches each issue's table of contents as a JSON file whose name carries the issue id and a
 * timestamp. A new copy is downloaded when the issue reports a newer timestamp than the cached
 * name holds. Both public load methods store the issue, then either read the cached file or
 * download through FileLoader, delete the older file, rename the download and read that. Reading
 * runs as a background task that parses the JSON into themes and swaps them into the shared list,
 * then hands the raw text to the caller's callback. The instance is a lazily created singleton
 * whose current issue, loader and loader callback are shared by all calls.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class IssueTableContentsHelper extends ContextWrapper {

    private static final String FILE_EXTENSION = ".conts";
    /**
     * Content id "A12" with timestamp 1700 gives "A12_1700.conts", the form that
     * getTableOfContentsTimestamp parses back.
     */
    private static final String FILE_NAME_FORMAT = "%s_%d" + FILE_EXTENSION;
    private static IssueTableContentsHelper issueTableContentsHelper;
    private FileLoader fileLoader = new FileLoader();
    // FileLoader holds its callback weakly: this keeps the current one alive until it answers.
    private FileLoader.FileLoaderCallback fileLoaderCallback;
    private Issue issue;
    /**
     * Volatile because the background task replaces the list while other threads read it through
     * the getter.
     */
    private volatile List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = new ArrayList<>();

    private IssueTableContentsHelper(Context base) {
        super(base);
    }

    private void downloadTableOfContentsFile(final Issue issue, final ReadFileCallback readFileCallback) {

        // The callback is set right after the request is queued; FileLoader looks it up only when
        // the response is handled.
        fileLoader.loadFileAtUrl(issue.tableOfContentsURL, AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);
        fileLoader.setFileLoaderCallback(fileLoaderCallback = new FileLoader.FileLoaderCallback() {
            @Override
            public void onFileLoaded(String filePath) {

                //Delete existing older sommaire file if exists
                File existingFile = getTableOfContentsFileByIssueId(issue.contentId);
                // Removes the cached file that the id lookup finds before the download takes its
                // timestamped name.
                if (existingFile != null) {
                    GenericFileUtils.deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, existingFile.getName());
                }

                //Rename new table content file to include current issue timestamp
                File tableOfContentsFile = new File(filePath);
                String newFileName = String.format(Locale.US, FILE_NAME_FORMAT, issue.contentId, issue.tableOfContentsTimestamp);
                File renamedTableOfContentsFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, newFileName);

                // The new name carries the issue's timestamp, which later loads compare against to
                // decide whether to download again.
                tableOfContentsFile.renameTo(renamedTableOfContentsFile);
                loadTableOfContentsFromFile(renamedTableOfContentsFile, readFileCallback);
            }

            @Override
            public void onFileLoadFailed() {
                if (readFileCallback != null) {
                    // An empty string tells the caller the download failed; the theme list is left
                    // unchanged.
                    readFileCallback.onReturnData("");
                }
            }
        });
    }

    /**
     * Created on first use, with the shared data holder as its base context.
     */
    public static IssueTableContentsHelper getIssueTableContentsHelper() {
        if (issueTableContentsHelper == null) {
            issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder.getSharedInstance());
        }

        return issueTableContentsHelper;
    }

    private File getTableOfContentsFileByIssueId(String issueId) {

        final String filePrefix = issueId;
        final String filePostfix = FILE_EXTENSION;

        File[] targetFiles = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Any name that begins with the id and "_" and ends with the extension matches, so
                // a supplement's "A12-S_1700.conts" is not taken for "A12". Only the first entry
                // listFiles returns is used.
                return name.startsWith(filePrefix + "_") && name.endsWith(filePostfix);
            }
        });

        // listFiles gives null when the directory is missing or unreadable; that case and no match
        // both mean no cached file.
        if (targetFiles == null || targetFiles.length <= 0) {
            return null;
        }

        return targetFiles[0];
    }

    private long getTableOfContentsTimestamp() {
        File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (tableOfContentsFile == null) {
            // With no cached file, returning 0 makes any positive issue timestamp count as newer.
            return 0;
        }

        // For "A12_1700.conts", stripping the extension and then "A12_" leaves "1700".
        // Long.parseLong throws if what remains is not a number.
        String fileNameWithoutExtension = tableOfContentsFile.getName().
                replace(FILE_EXTENSION, "");

        String pureIssueTimestamp = fileNameWithoutExtension.
                replace(issue.contentId + "_", "");

        return Long.parseLong(pureIssueTimestamp);
    }

    /*
     * Decides whether to load table of contents from
     * file or to download the latest update
     * */
    private void loadTableOfContents(Issue issue, ReadFileCallback readFileCallback) {
        // Looked up before the check. When no update is needed this is the cached file; if none
        // exists it is null, and then nothing is read and the callback is never called.
        File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (tableOfContentsUpdateAvailable(issue)) {
            downloadTableOfContentsFile(issue, readFileCallback);
        } else {
            loadTableOfContentsFromFile(tableOfContentsFile, readFileCallback);
        }
    }

    private void loadTableOfContentsFromFile(final File tableOfContentsFile, final ReadFileCallback readFileCallback) {

        // With no file the caller gets no answer at all, unlike a failed download, which answers
        // with an empty string.
        if (tableOfContentsFile == null || readFileCallback == null) {
            return;
        }

        Utils.executeTask(getBaseContext(), new TaskDelegate() {

            @Override
            public String executeAsynchronously() {
                String response = "";
                try {
                    // The raw text read here is what the callback receives, even if parsing fails
                    // afterwards.
                    response = GenericFileUtils.readFileFromExternalStorage(tableOfContentsFile.getPath());

                    JSONArray responseArray = new JSONArray(response);

                    // The list is rebuilt on the background task and then swapped in whole. On a
                    // parse error it keeps whatever entries were added before the failure.
                    List<IssueTableOfContentsTheme> themes = new ArrayList<>();
                    try {
                        for (int i = 0; i < responseArray.length(); i++) {
                            IssueTableOfContentsTheme issueTableOfContentsTheme = new IssueTableOfContentsTheme();
                            issueTableOfContentsTheme.fillObjectFromJSON(responseArray.getJSONObject(i));
                            themes.add(issueTableOfContentsTheme);
                        }
                    } finally {
                        issueTableOfContentsThemeList = themes;
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            public void executeOnCompletion(String response) {
                // Receives the text that was read, or an empty string if reading the file failed.
                readFileCallback.onReturnData(response);
            }
        });
    }

    private boolean tableOfContentsUpdateAvailable(Issue issue) {
        // Sets the shared issue because getTableOfContentsTimestamp reads its content id instead
        // of taking a parameter.
        this.issue = issue;
        return issue.tableOfContentsTimestamp > getTableOfContentsTimestamp();
    }

    public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
        // Returns the list last swapped in by a read. It is empty until the first read completes
        // and is not tied to any particular issue.
        return issueTableOfContentsThemeList;
    }

    public void loadTableOfContentsForContentId(String contentId, final ReadFileCallback readFileCallback) {
        GenericMagDataHolder magDataHolder = GenericMagDataHolder.getSharedInstance();
        this.issue = magDataHolder.getIssueByContentId(contentId);
        loadTableOfContents(this.issue, readFileCallback);
    }

    public void loadTableOfContentsForIssue(Issue issue, final ReadFileCallback readFileCallback) {
        this.issue = issue;
        loadTableOfContents(issue, readFileCallback);
    }
}
