/*
 * Keeps the state of one open PDF document in a retained fragment that also serves as a static
 * singleton. It holds the document paths, a PDFCore opened with an optional password, reader
 * settings parsed from short codes, zero-based reflow page indexes and a bounded back-navigation
 * stack. newInstance sets the singleton and remembers its arguments in static fields, so
 * getReaderDataHolder can rebuild it, and onAttach swaps in whichever instance the system
 * attaches. convertViewIndexToPageIndex and getPageIndexForViewIndex turn a view position into one
 * or two page indexes, using -1 for an empty slot of a spread. Background work runs as a thumbnail
 * task that posts bitmaps on EventBus and a task that calls the delegate.
 */
package com.melvarex.viewer.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class in charge of all interactions with the PDFCore
 * It also launches all the async tasks in charge of the different features
 * Implement a static instance
 */
public class ReaderDataHolder extends Fragment {

    /*********************************
     * ENUM
     *********************************/
    public enum LandscapeMode {
        SINGLE_PAGE_ONLY,
        DOUBLE_PAGE_ONLY,
        ALL_AVAILABLE
    }

    public enum ReaderOrientation {
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY,
        ALL_AVAILABLE
    }

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    public enum PageScaleMode {
        ASPECT_FIT,
        ASPECT_FILL
    }


    /**********************************
     * Constants
     *********************************/
    public static final String TAG = "reader_data_holder";

    /*********************************
     * Instance variable
     *********************************/
    private static ReaderDataHolder readerDataHolder;

    /**
     * Per-instance copy of the root folder; getDocumentPath and the other path getters build on
     * it.
     */
    private String documentRootDir;

    /**
     * These static fields keep the last arguments given to newInstance, so getReaderDataHolder can
     * rebuild the holder with the same root, name and password.
     */
    private static String DocumentName;

    private static String DocumentRootDir;
    private static String Password;

    private boolean zoomingDisabled;

    private boolean linksAreShown;

    private ReadingDirection readingDirection;

    private LandscapeMode landscapeMode;

    private PageScaleMode pageScaleMode;

    private String issueContentId;

    private int linksColor;

    /**
     * Sparse map from page index to DocumentPage, filled only through addDocumentPageAtIndex; a
     * missing index reads as null.
     */
    private SparseArray<DocumentPage> documentPages = new SparseArray<>();

    private PDFCore core;

    /**
     * Back-navigation history of page indexes; pushPageIndexToStack keeps it at six entries at
     * most.
     */
    private Stack<Integer> previousPageStack = new Stack<>();

    /**
     * Zero-based indexes of pages that have reflow content, with no duplicates; empty until
     * loadReflowData has read the file.
     */
    private ArrayList<Integer> pageContentReflow = new ArrayList<>();

    private String documentName;

    /**
     * Stays 0 when PDFCore fails to open or the password is rejected, since it is only set after a
     * successful check.
     */
    private int documentPagesCount;

    private DelegateTask delegateTask;

    private ExtractThumbnailTask extractThumbnailTask;

    /**
     * Starts as an empty reference, so get() gives null until setReaderDataHolderDelegate is
     * called; a weak reference does not keep the delegate alive.
     */
    private WeakReference<ReaderDataHolderDelegate> readerDataHolderDelegateWeakReference = new WeakReference<>(null);

    /*******************************
     * Instance methods
     *******************************/

    public static ReaderDataHolder getReaderDataHolder() {
        // When no instance exists yet, a new one is built from the static values of the last
        // newInstance call; before any such call all three are null.
        if (readerDataHolder == null) {
            readerDataHolder = ReaderDataHolder.newInstance(DocumentRootDir, DocumentName, Password);
        }
        return readerDataHolder;
    }

    private void initialiseCoreWithPassword(String password) {
        try {
            this.core = new PDFCore(getDocumentPath());
            // The page count is only read when no password is needed or the given one is accepted;
            // otherwise core stays set but the count remains 0.
            if (!core.needsPassword() || core.authenticatePassword(password)) {
                this.documentPagesCount = core.getPageCount();
            }

        } catch (Exception e) {
            // A failure here is only printed: core may stay null, and every method that checks
            // core then returns its empty result.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the singleton and opens the document at once, so the static values must be set
     * before initialiseCoreWithPassword reads getDocumentPath.
     */
    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {
        readerDataHolder = new ReaderDataHolder();
        DocumentRootDir = documentRootDir;
        readerDataHolder.documentRootDir = documentRootDir;
        DocumentName = documentName;
        readerDataHolder.documentName = documentName;
        Password = password;
        readerDataHolder.initialiseCoreWithPassword(password);
        return readerDataHolder;
    }

    private void readReflowDataFromOnStorageFile() {
        try {
            // Reads reflow.json from the reflow folder under the issue root; the file holds an
            // array of objects, each with a "pages" array of page numbers.
            String jsonArrayString = ReaderUtils.readClearDataFromLocalFile(getIssueRootPath() + File.separator + "reflow" + File.separator, "reflow.json");
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray pageJsonArray = jsonObject.getJSONArray("pages");
                for (int j = 0; j < pageJsonArray.length(); ++j) {

                    // Page numbers in the file start at 1, so page 1 becomes index 0.
                    int pageIndex = pageJsonArray.getInt(j) - 1;
                    // The same page listed in several entries is stored once.
                    if (!this.pageContentReflow.contains(pageIndex)) {
                        this.pageContentReflow.add(pageIndex);
                    }
                }
            }
        } catch (JSONException | IOException e) {
            // On a read or parse error the list keeps only the indexes added before the failure.
            e.printStackTrace();
        }
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int index) {
        this.documentPages.put(index, documentPage);
    }

    public boolean areLinksShown() {
        return linksAreShown;
    }

    public void clearPreviousPageStack() {
        if (!this.previousPageStack.isEmpty()) {
            this.previousPageStack.clear();
        }
    }

    public List<Integer> convertViewIndexToPageIndex(int viewIndex) {

        // Returns an empty list when no document is open, or else one index in single-page mode
        // and two indexes, left slot first, in two-page mode.
        List<Integer> pageIndexes = new ArrayList<>();

        if (this.core == null) {
            return pageIndexes;
        }

        // modify index proportionally to the number of currently displayed page
        if (this.core.getDisplayedPagesCount() == 2) {
            // Right-to-left spreads start with page 0 alone on the left; view 2 gives right index
            // 4 and left index 3, so [4, 3], or [-1, 3] when 4 equals the page count.
            if (this.readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (viewIndex == 0) {
                    pageIndexes.add(0);
                    pageIndexes.add(-1);
                } else {
                    int rightIndex = 2 * viewIndex;
                    if (rightIndex == this.documentPagesCount) {
                        pageIndexes.add(-1);
                    } else {
                        pageIndexes.add(rightIndex);
                    }
                    int leftIndex = rightIndex - 1;
                    pageIndexes.add(leftIndex);
                }
            } else {
                // Left-to-right spreads start with page 0 alone on the right, [-1, 0]; view 2
                // gives [3, 4], or [3, -1] when the document has 4 pages.
                if (viewIndex == 0) {
                    pageIndexes.add(-1);
                    pageIndexes.add(0);
                } else {
                    int leftIndex = 2 * viewIndex;
                    pageIndexes.add(leftIndex - 1);
                    if (leftIndex == this.documentPagesCount) {
                        pageIndexes.add(-1);
                    } else {
                        pageIndexes.add(leftIndex);
                    }
                }
            }
        } else {
            // In single-page mode the view index is already the page index.
            pageIndexes.add(viewIndex);
        }

        return pageIndexes;
    }

    /**
     * Both tasks are only cancelled, not cleared, so a later launch creates fresh tasks. The
     * native document is freed; a later session opens its own.
     */
    public void destroyData() {
        if (this.delegateTask != null) {
            this.delegateTask.cancelTask();
        }
        if (this.extractThumbnailTask != null) {
            // This only raises the task's own flag, so the page in progress still finishes before
            // its loop stops.
            this.extractThumbnailTask.cancelTask();
        }
        if (this.core != null) {
            this.core.onDestroy();
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !this.previousPageStack.isEmpty();
    }

    public void extractThumbnailsFromDocument(int bitmapWidth) {
        if (this.core == null) {
            return;
        }

        // A running extraction is left alone and the call does nothing; a finished or cancelled
        // task is replaced by a new one.
        if (this.extractThumbnailTask != null) {
            if (this.extractThumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
        }

        this.extractThumbnailTask = new ExtractThumbnailTask(this.core, this.documentRootDir, bitmapWidth);
        this.extractThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fillEnrichmentDataFromLocalJson() {
        try {
            // Reads published_v1.json from the enrichment folder and hands the parsed object to
            // EnrichmentJSONParser; on error nothing is parsed and the trace is printed.
            final String enrichmentJsonString = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            JSONObject publishedJson = new JSONObject(enrichmentJsonString);
            EnrichmentJSONParser.parseJson(publishedJson);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public String getDocumentName() {
        return documentName;
    }

    public DocumentPage getDocumentPageAtIndex(int index) {
        return this.documentPages.get(index);
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public String getDocumentPath() {
        return this.documentRootDir + File.separator + this.documentName;
    }

    public String getEnrichmentPath() {
        return this.documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueContentId() {
        return issueContentId;
    }

    public String getIssueRootPath() {
        return this.documentRootDir + File.separator;
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    public int getLinksColor() {
        return linksColor;
    }

    public PDFCore getMuPDFCore() {
        return this.core;
    }

    public int getNumberOfDisplayedPages() {
        // Unlike the other page methods this reads core without a null check, so it needs an
        // opened document.
        return this.core.getDisplayedPagesCount();
    }

    public List<Integer> getPageIndexForViewIndex(int viewIndex) {

        // The view index is first mapped in reading order, then mirrored here for right-to-left
        // documents.
        List<Integer> pageIndexes = convertViewIndexToPageIndex(viewIndex);
        if (this.core == null || pageIndexes.isEmpty()) {
            return pageIndexes;
        }

        // Reading direction and page count are taken from the static singleton, not from this
        // instance.
        ReaderDataHolder readerDataHolder = ReaderDataHolder.readerDataHolder;
        if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
            for (int i = 0; i < pageIndexes.size(); ++i) {
                // With an odd page count in two-page mode, index i maps to count - i - 2 and an
                // empty slot to the last page: for 5 pages, view 0 [0, -1] becomes [3, 4] and view
                // 1 [2, 1] becomes [1, 2].
                if (this.core.getDisplayedPagesCount() == 2 && (readerDataHolder.getDocumentPagesCount() % 2 == 1)) {
                    if (pageIndexes.get(i) != -1) {
                        int correspondingPage = readerDataHolder.getDocumentPagesCount() - pageIndexes.get(i) - 2;
                        pageIndexes.set(i, correspondingPage);
                    } else {
                        pageIndexes.set(i, readerDataHolder.getDocumentPagesCount() - 1);
                    }
                } else if (pageIndexes.get(i) != -1) {
                    // Otherwise index i maps to count - i - 1 and empty slots stay -1: with 10
                    // pages in single-page mode, view 0 becomes page 9.
                    int correspondingPage = readerDataHolder.getDocumentPagesCount() - pageIndexes.get(i) - 1;
                    pageIndexes.set(i, correspondingPage);
                }
            }
        }
        return pageIndexes;
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    public String getThumbnailPathAtIndex(int index) {
        // Same folder and naming as the thumbnail task checks, so index 3 gives
        // root/thumbCache/3.bin.
        return this.documentRootDir + "/thumbCache/" + index + ".bin";
    }

    public boolean isReflowAvailableAtPage(int pageIndex) {
        if (this.core == null) {
            return false;
        }

        if (this.readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // The index is mirrored to the file's page order first: with 10 pages, index 2 becomes
            // 7.
            pageIndex = this.documentPagesCount - pageIndex - 1;
        }

        if (this.core.getDisplayedPagesCount() == 2) {
            // In two-page mode the index and the page after it are both checked, so index 7
            // answers true if 7 or 8 has reflow.
            return pageContentReflow.contains(pageIndex) || pageContentReflow.contains(pageIndex + 1);
        } else {
            return pageContentReflow.contains(pageIndex);
        }
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    /************************************************************
     * AsyncTask to perform any operations from the user of the SDK
     **************************************************************/

    public void launchNonCancellableOperation() {

        // Only one delegate task runs at a time; a call while one runs is dropped, not queued.
        if (this.delegateTask != null) {
            if (this.delegateTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
        }

        this.delegateTask = new DelegateTask();
        this.delegateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Reads the reflow file off the calling thread, then runs onLoaded on the main thread. Until
     * then, isReflowAvailableAtPage may answer false.
     */
    public void loadReflowData(final Runnable onLoaded) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                readReflowDataFromOnStorageFile();
                // onLoaded is posted even when the file could not be read, so callers cannot tell
                // an empty list from a failed load.
                new Handler(Looper.getMainLooper()).post(onLoaded);
            }
        }).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached fragment becomes the singleton, replacing any instance built by newInstance
        // or getReaderDataHolder.
        readerDataHolder = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // allow retain of the fragment through configuration changes
        this.setRetainInstance(true);
    }

    public int popLastPageIndexFromStack() {
        if (!this.previousPageStack.isEmpty()) {
            return this.previousPageStack.pop();
        }
        // -1 tells the caller there is no earlier page to return to.
        return -1;
    }

    public void pushPageIndexToStack(int pageIndex) {
        if (!this.previousPageStack.isEmpty()) {
            // Pushing the page already on top is ignored, so the history holds no two equal
            // neighbours.
            if (this.previousPageStack.peek() == pageIndex) {
                return;
            }
        }
        this.previousPageStack.push(pageIndex);
        // After a push that reaches 7 entries the oldest, at the bottom, is dropped: 6 entries
        // plus one push gives 7, then 6 again.
        if (this.previousPageStack.size() >= 7) {
            this.previousPageStack.remove(0);
        }
    }

    public void setIssueContentId(String issueContentId) {
        this.issueContentId = issueContentId;
    }

    /**
     * "S" gives single page, "D" double page, and any other value, null included, allows both;
     * TextUtils.equals accepts null.
     */
    public void setLandscapeMode(String landscapeMode) {
        if (TextUtils.equals(landscapeMode, "S")) {
            this.landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(landscapeMode, "D")) {
            this.landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            this.landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public void setLinkColor(int color) {
        this.linksColor = color;
    }

    public void setLinksShown(boolean linksShown) {
        this.linksAreShown = linksShown;
    }

    public void setPageScaleMode(String fit) {
        // Only the exact string "Fit" selects aspect fit; any other value, null included, selects
        // aspect fill.
        if (TextUtils.equals(fit, "Fit")) {
            this.pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            this.pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    public void setReaderDataHolderDelegate(ReaderDataHolderDelegate delegate) {
        this.readerDataHolderDelegateWeakReference = new WeakReference<>(delegate);
    }

    public void setReadingDirection(String readingDirection) {
        // Only "RL" selects right-to-left; the choice is also passed to an open core so it can
        // invert its page order.
        if (TextUtils.equals(readingDirection, "RL")) {
            this.readingDirection = ReadingDirection.RIGHT_TO_LEFT;
        } else {
            this.readingDirection = ReadingDirection.LEFT_TO_RIGHT;
        }
        if (this.core != null) {
            this.core.setReadingInverted(this.readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        }
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
    }

    static class DelegateTask extends AsyncTask<Void, Void, Void> {
        public void cancelTask() {
            // cancel(true) may interrupt the thread while the delegate's operation is running.
            if (this.getStatus() != AsyncTask.Status.FINISHED)
                this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The delegate is read from the static singleton at run time, not from the instance
            // that launched the task, and is skipped if already collected.
            ReaderDataHolderDelegate delegate = ReaderDataHolder.readerDataHolder.readerDataHolderDelegateWeakReference.get();
            if (delegate != null) {
                delegate.performNonCancellableOperation();
            }
            return null;
        }
    }

    private static class ExtractThumbnailTask extends AsyncTask<Void, Void, Void> {

        private PDFCore core;
        private String documentRootDir;
        private boolean isCancelled;
        private int bitmapWidth;


        private ExtractThumbnailTask(PDFCore core, String documentRootDir, int bitmapWidth) {
            this.core = core;
            this.documentRootDir = documentRootDir;
            this.bitmapWidth = bitmapWidth;
        }

        public void cancelTask() {
            // Sets a flag that doInBackground checks after each page rather than calling cancel,
            // so the task finishes its current page.
            if (this.getStatus() != AsyncTask.Status.FINISHED)
                this.isCancelled = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File thumbsFolder = new File(String.format(Locale.US, "%s/thumbCache/", this.documentRootDir));
            if (!thumbsFolder.exists()) {
                thumbsFolder.mkdirs();
            }
            // One thumbnail per document page: in two-page mode getPageCount counts spreads.
            for (int i = 0; i < this.core.countPagesSynchronized(); ++i) {
                String filePath = String.format(Locale.US, "%s/%d.bin", thumbsFolder.getPath(), i);
                File bitmapFile = new File(filePath);

                // Pages whose thumbnail file already exists are skipped, so a restarted extraction
                // only renders missing ones.
                if (!bitmapFile.exists()) {
                    Bitmap bm = this.core.thumbOfPageAtPosition(i, this.bitmapWidth);
                    // Each rendered bitmap goes out on the default EventBus with its page index;
                    // this task does not write the file.
                    EventBus.getDefault().post(new ThumbnailExtractedEvent(bm, i));
                }
                // The flag is checked after each page, so a cancel takes effect only between
                // pages.
                if (this.isCancelled) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Implemented by the SDK's user; its method runs on a background thread of AsyncTask's thread
     * pool.
     */
    public interface ReaderDataHolderDelegate {
        void performNonCancellableOperation();
    }
}
