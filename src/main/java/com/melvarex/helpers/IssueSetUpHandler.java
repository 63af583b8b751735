/*
 * Installs downloaded issue components into the issue's local storage folder, each inside a task
 * run through Utils.executeTask. Each component is found as "<name>_tmp" and renameTmpFile moves
 * it to its final name. The reflow and enrichment archives are then unzipped into their own
 * subfolders and deleted, while the PDF replaces the previous one. In executeOnCompletion, the
 * matching method of the weakly held IssueSetUpHandlerCallback is called if a callback is still
 * held.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * This class manages the components installation once each component has been downloaded.
 *
 */
class IssueSetUpHandler extends ContextWrapper {

    /**
     * Starts as a reference to null so the completion code can call get() before any callback is
     * set.
     */
    private WeakReference<IssueSetUpHandlerCallback> issueSetUpHandlerCallbackWeakReference;

    public IssueSetUpHandler(Context base) {
        super(base);

        issueSetUpHandlerCallbackWeakReference = new WeakReference<>(null);
    }

    public interface IssueSetUpHandlerCallback {
        void reportPdfInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }

    void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        issueSetUpHandlerCallbackWeakReference = new WeakReference<>(issueSetUpHandlerCallback);
    }

    void installReflowOnDevice(final Issue finishedIssue) {
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // The old reflow folder is removed first so files from an earlier version do not
                // mix with the new archive's content.
                GenericFileUtils.deleteFolderRecursively(String.format(Locale.US, "%s/%s", finishedIssue.getLocalStoragePath(), "reflow"));

                // The tmp and final names both come from reflowFileName, so "<reflowFileName>_tmp"
                // becomes reflowFileName.
                File reflowZipFile = renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName, finishedIssue.reflowFileName);

                // Unzips and deletes only if the rename produced a file; the completion callback
                // is called either way.
                if (reflowZipFile.exists()) {
                    GenericFileUtils.unZipRecursive(reflowZipFile, new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "reflow" + File.separatorChar));
                    GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);
                }

                return null;
            }

            @Override
            public void executeOnCompletion(String message) {
                // Reports completion only if a callback is still held.
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportReflowInstallationComplete();
            }
        });
    }

    /**
     * Renames the downloaded tmp Pdf to its final name and handles old pdf replacement
     *
     * @param finishedIssue The downloaded Issue instance
     */
    void installPdfOnDevice(final Issue finishedIssue) {
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                File localPath = new File(finishedIssue.getLocalStoragePath());

                // Lists every .pdf in the folder; only the first returned is deleted, before the
                // rename, so the new file does not land on an existing name.
                String[] oldPdfFileName = localPath.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (filename.endsWith(".pdf"));
                    }
                });
                if (oldPdfFileName != null && oldPdfFileName.length > 0)
                    GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), oldPdfFileName[0]);

                // The tmp file is named after the file name guessed from pdfURL, while the final
                // name is pdfName.
                renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.pdfName, URLUtil.guessFileName(finishedIssue.pdfURL, null, null));

                // Clear the thumbnail cache folder built from the previous pdf
                GenericFileUtils.deleteFolderRecursively(finishedIssue.getLocalStoragePath() + "/thumbCache/");

                return null;
            }

            @Override
            public void executeOnCompletion(String message) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportPdfInstallationComplete();
            }
        });
    }

    void installEnrichmentOnDevice(final Issue finishedIssue) {
        Utils.executeTask(getBaseContext(), new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // Same steps as installReflowOnDevice, applied to the "enrichment" subfolder.
                GenericFileUtils.deleteFolderRecursively(String.format(Locale.US, "%s/%s", finishedIssue.getLocalStoragePath(), "enrichment"));

                File enrichmentFile = renameTmpFile(finishedIssue.getLocalStoragePath(), finishedIssue.enrichmentFileName, finishedIssue.enrichmentFileName);

                GenericFileUtils.unZipRecursive(enrichmentFile, new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "enrichment" + File.separatorChar));
                GenericFileUtils.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.enrichmentFileName);
                return null;
            }

            @Override
            public void executeOnCompletion(String message) {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportEnrichmentInstallationComplete();
            }
        });
    }

    /**
     * Renames "<fileName>_tmp" inside localStoragePath to renamedFileName and returns the target
     * File whether or not renameTo succeeded, so callers must check exists() if it matters.
     * Example: fileName "a.pdf" with renamedFileName "b.pdf" turns a.pdf_tmp into b.pdf.
     */
    @NonNull
    private File renameTmpFile(String localStoragePath, String renamedFileName, String fileName) {
        File tmpFile = new File(localStoragePath, String.format(Locale.US, "%s_tmp", fileName));
        File renamedFile = new File(localStoragePath, renamedFileName);
        tmpFile.renameTo(renamedFile);
        return renamedFile;
    }
}
