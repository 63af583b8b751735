/*
 * Checks whether a stored issue needs newer parts (PDF document, enrichment, reflow) and asks the
 * user whether to download them. checkUpdateForOnDeviceIssue is the entry point. When
 * AppParameters.IS_MOZZO_READER_DEVICE is set, it sends the issue's content id and timestamp to a
 * webservice, guarded by a 3-second timeout. Otherwise it compares the stored issue directly with
 * the data holder's copy. When the server copy is newer, refreshLocalIssueData rewrites the stored
 * metadata on a task, determineIssuePartsToBeUpdated fills the part list, and a dialog offers the
 * download. Errors, timeouts, checks with nothing to download and a declined optional dialog all
 * report issueIsUpToDate to the weakly held callback.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.events.WorkerEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.widget.ProgressSnackBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so that getString, getBaseContext and getApplicationContext resolve
 * against the context given to the constructor.
 */
public class CheckContentUpdateManager extends ContextWrapper
{
    /**
     * Reported when no download is offered, on parse, network and service errors or a timeout, and
     * when the optional update dialog is declined or cancelled.
     */
    public interface IssueUpdateManagerCallback
    {
        public void issueIsUpToDate();
    }

    private ProgressSnackBarHelper progressSnackBarHelper;
    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;
    /**
     * The stored copy of the issue under check. Both checkUpdateForOnDeviceIssue and
     * refreshLocalIssueData overwrite it, and determineIssuePartsToBeUpdated may zero its
     * timestamps in memory.
     */
    private Issue onDeviceIssue;
    /**
     * The data holder's entry with the same contentId as onDeviceIssue; its part list decides
     * which dialog is shown.
     */
    private Issue upToDateIssue;
    private WebserviceProxy webserviceProxy;
    /**
     * Held weakly so the manager does not keep the caller alive; it starts as a reference to null,
     * so get() calls are valid before a callback is set.
     */
    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
    /**
     * Replaced on each reader-device check, because a java.util.Timer cannot schedule new tasks
     * once cancelled.
     */
    private Timer timer;

    /**
     * Receives the webservice result and is also driven by the timeout task through
     * onNetworkError.
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
    {
        @Override
        public void onJSONObjectReturned(int statusCode, boolean parsedFromCache, JSONObject jsonResponse)
        {
            // Stops the pending timeout so it cannot cancel the call or report an error after this
            // response has arrived.
            timer.cancel();

            if (progressSnackBarHelper.isSnackBarShown())
            {
                progressSnackBarHelper.dismissProgressSnackBar();
            }

            try
            {
                // When parsing succeeds, upToDateIssue is looked up again by content id, so the
                // comparison below uses the holder's current entry.
                if (FetchContentJSONParser.parseIssuesList(jsonResponse))
                {
                    upToDateIssue = genericMagDataHolder.getIssueByContentId(upToDateIssue.contentId);
                }

                // Example: server issueTimestamp 200 against stored 150 refreshes metadata and
                // then checks parts; an equal or older server value reports up to date at once.
                if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp)
                {
                    Utils.executeTask(getBaseContext(), new TaskDelegate()
                    {
                        @Override
                        public String executeAsynchronously()
                        {
                            // Only a refresh that found newer data triggers a reload of the shared
                            // storage map.
                            if(refreshLocalIssueData(onDeviceIssue))
                            {
                                LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                            }

                            return null;
                        }

                        @Override
                        public void executeOnCompletion(final String result)
                        {
                            // Refresh library page.
                            EventBus.getDefault().post(new WorkerEvent("refresh_library_task"));

                            // Runs after the refresh, which may have kept the old issueTimestamp
                            // on purpose so that changed parts are still detected here.
                            determineIssuePartsToBeUpdated();

                            if (upToDateIssue.hasPartsToBeDownloaded())
                            {
                                // Both timestamps at zero means the stored issue has no recorded
                                // issue or PDF version, so the download is not optional.
                                if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0)
                                {
                                    showForcefulUpdateDialog();
                                }
                                else
                                {
                                    showUpdateDialog();
                                }
                            }
                            else
                            {
                                if (issueUpdateManagerCallbackWeakReference.get() != null)
                                {
                                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                                }
                            }
                        }
                    });
                }
                else
                {
                    if (issueUpdateManagerCallbackWeakReference.get() != null)
                    {
                        issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();

                // A response that cannot be parsed is treated as up to date, so the caller is not
                // left waiting.
                if (issueUpdateManagerCallbackWeakReference.get() != null)
                {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }
        }

        @Override
        public void onNetworkError(int errorCode, int statusCode)
        {
            handleError();
        }

        @Override
        public void onServiceError(int statusCode, JSONObject jsonResponse)
        {
            handleError();
        }

        // Shared by network errors, service errors and the timeout; unlike the success path, it
        // dismisses the snack bar without checking whether it is shown.
        private void handleError()
        {
            timer.cancel();
            progressSnackBarHelper.dismissProgressSnackBar();

            if (issueUpdateManagerCallbackWeakReference.get() != null)
            {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }
    };

    /**
     * Runs on the Timer's own thread, so it posts to the main looper; the cancellation and the
     * error callback then run on the UI thread.
     */
    private TimerTask timerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            // API call has taken too long to complete.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    webserviceProxy.cancelWebserviceCall();
                    // Reuses the error path, which cancels the timer, hides the progress and
                    // reports up to date.
                    webserviceProxyCallback.onNetworkError(0, 0);
                }
            });
        }
    };

    /**
     * Cancelling the optional dialog is handled the same way as pressing its negative button.
     */
    private MaterialDialog.MaterialDialogCallback materialDialogCallback = new MaterialDialog.MaterialDialogCallback()
    {
        @Override
        public void onDialogCancelledCallback()
        {
            cancelUpdate();
        }
    };

    public CheckContentUpdateManager(final Context base)
    {
        super(base);

        // Both data sources are shared singletons, so this manager reads and mutates the same
        // Issue objects as the rest of the app.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        progressSnackBarHelper = new ProgressSnackBarHelper(base);
        timer = new Timer();
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(null);
    }

    private void cancelUpdate()
    {
        if (issueUpdateManagerCallbackWeakReference.get() != null)
        {
            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
        }
    }

    private void determineIssuePartsToBeUpdated()
    {
        // Cleared first so that parts from an earlier check do not accumulate on the shared Issue.
        upToDateIssue.clearToBeDownloadedParts();

        // Reset timestamps if enrichment not downloaded
        if (upToDateIssue.hasEnrichment && !localStorageManager.areEnrichmentDownloadedForIssue(onDeviceIssue))
        {
            onDeviceIssue.enrichmentTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        // Reset timestamps if reflow not downloaded
        if (upToDateIssue.hasReflow && !localStorageManager.isReflowDownloadedForIssue(onDeviceIssue))
        {
            onDeviceIssue.reflowTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        // Update issue only if the server's issueTimestamp is newer than what is stored on device.
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp)
        {
            // Update pdf if it's timestamp has changed.
            if (shouldUpdatePdf())
            {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            }

            // Update enrichment if it's timestamp has changed.
            if (upToDateIssue.enrichmentTimestamp > onDeviceIssue.enrichmentTimestamp)
            {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHMENT);
            }

            // Update reflow if it's timestamp has changed.
            if (upToDateIssue.reflowTimestamp > onDeviceIssue.reflowTimestamp)
            {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            }
        }
    }

    /**
     * The file name is derived from each URL with URLUtil.guessFileName. Example: equal
     * pdfTimestamp 100 but URLs ending in a.pdf and b.pdf gives true, because the names differ.
     */
    private boolean shouldUpdatePdf()
    {
        String newPdfFileName = URLUtil.guessFileName(upToDateIssue.pdfURL, null, null);
        String oldPdfFileName = URLUtil.guessFileName(onDeviceIssue.pdfURL, null, null);

        return ((upToDateIssue.pdfTimestamp > onDeviceIssue.pdfTimestamp) ||
                (!TextUtils.equals(newPdfFileName, oldPdfFileName)));
    }

    /**
     * Offers only a positive button and sets no cancel callback, unlike showUpdateDialog.
     */
    private void showForcefulUpdateDialog()
    {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.forceful_update_issue_message));
        builder.setPositiveButton(R.string.ok, new Runnable()
        {
            @Override
            public void run()
            {
                DownloadIssueAction.execute(getBaseContext(), upToDateIssue);
            }
        });

        MaterialDialog materialDialog = builder.build();
        materialDialog.showDialog();
    }

    /**
     * Yes starts the download; No or cancelling the dialog reports up to date through
     * cancelUpdate.
     */
    private void showUpdateDialog()
    {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.update_issue_message));
        builder.setPositiveButton(R.string.yes, new Runnable()
        {
            @Override
            public void run()
            {
                DownloadIssueAction.execute(getBaseContext(), upToDateIssue);
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new Runnable()
        {
            @Override
            public void run()
            {
                cancelUpdate();
            }
        });

        MaterialDialog materialDialog = builder.build();
        materialDialog.setMaterialDialogCallback(materialDialogCallback);
        materialDialog.showDialog();
    }

    public void checkUpdateForOnDeviceIssue(final Issue onDeviceIssue)
    {
        this.onDeviceIssue = onDeviceIssue;
        // Taken from the data holder before any network call; on reader devices it may be replaced
        // once the response is parsed.
        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        if (AppParameters.IS_MOZZO_READER_DEVICE)
        {
            // Show progress snack bar.
            progressSnackBarHelper.showProgressSnackWithMessage(getString(R.string.opening_issue));

            // Check if this issue needs to be updated (create list of contentIds and contentTs).
            Map<String, String> parameters = new HashMap<>();

            // Sent as one-element JSON arrays, e.g. contentIds ["<id>"] and contentTs [150].
            List<String> contentIds = new ArrayList<>();
            contentIds.add(onDeviceIssue.contentId);
            parameters.put("contentIds", new JSONArray(contentIds).toString());

            List<Long> contentTimestamps = new ArrayList<>();
            contentTimestamps.add(onDeviceIssue.issueTimestamp);
            parameters.put("contentTs", new JSONArray(contentTimestamps).toString());

            webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CHECK_CONTENT_UPDATE_URL)
                    .withParameters(parameters)
                    .responseCallback(webserviceProxyCallback)
                    .build();

            // The old timer is cancelled and replaced because a cancelled Timer rejects new tasks.
            // A fresh wrapper task is needed each time, since one TimerTask instance can be
            // scheduled only once.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    timerTask.run();
                }
            }, 3000);
            // Started after the timeout is armed, so even an immediate failure finds a timer to
            // cancel.
            webserviceProxy.callWebservice();
        }
        else
        {
            // Without a network check, metadata is not refreshed, and the parts come straight from
            // the data holder's entry.
            determineIssuePartsToBeUpdated();

            if (upToDateIssue.hasPartsToBeDownloaded())
            {
                if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0)
                {
                    showForcefulUpdateDialog();
                }
                else
                {
                    showUpdateDialog();
                }
            }
            else
            {
                if (issueUpdateManagerCallbackWeakReference.get() != null)
                {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }
        }
    }

    /**
     * Returns true whenever the server issueTimestamp is newer; displayNotification is set outside
     * the try, so that value does not depend on whether the save succeeds.
     */
    public boolean refreshLocalIssueData(final Issue onDeviceIssue)
    {
        boolean displayNotification = false;

        this.onDeviceIssue = onDeviceIssue;

        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        // Replace older issue data with the newer one.
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp)
        {
            long oldIssueTimestamp = onDeviceIssue.issueTimestamp;
            long oldCoverTimestamp = onDeviceIssue.coverTimestamp;
            String oldPdfUrl = onDeviceIssue.pdfURL;
            long oldPdfTimestamp = onDeviceIssue.pdfTimestamp;
            long oldEnrichmentTimestamp = onDeviceIssue.enrichmentTimestamp;
            long oldReflowTimestamp = onDeviceIssue.reflowTimestamp;
            boolean oldIsSupplement = onDeviceIssue.isSupplement;
            String oldIssueParentContentId = onDeviceIssue.parentContentId;

            try
            {
                // All server fields are copied through a JSON round trip. The per-part timestamps,
                // PDF URL, cover timestamp, supplement flag and parent id are then restored, so
                // they keep describing the files on disk.
                onDeviceIssue.fillObjectFromJSON(upToDateIssue.parseToJSON());

                // Keep old values without modifying them.
                onDeviceIssue.pdfTimestamp = oldPdfTimestamp;
                onDeviceIssue.pdfURL = oldPdfUrl;
                onDeviceIssue.coverTimestamp = oldCoverTimestamp;
                onDeviceIssue.enrichmentTimestamp = oldEnrichmentTimestamp;
                onDeviceIssue.reflowTimestamp = oldReflowTimestamp;
                onDeviceIssue.isSupplement = oldIsSupplement;
                onDeviceIssue.parentContentId = oldIssueParentContentId;

                // Keep issueTimestamp to it's previous value, so that it triggers an update for PDF/Enrichment assets when the issue re-gets opened.
                if (shouldUpdatePdf() || (upToDateIssue.enrichmentTimestamp > oldEnrichmentTimestamp) || (upToDateIssue.reflowTimestamp > oldReflowTimestamp))
                {
                    onDeviceIssue.issueTimestamp = oldIssueTimestamp;
                }

                String localStoragePath = onDeviceIssue.getLocalStoragePath();
                String infoFileName = onDeviceIssue.contentId + ".json";
                // Saved encrypted as "<contentId>.json" under the issue's own storage path.
                GenericFileUtils.saveEncryptedDataInExternalStorage(localStoragePath, infoFileName, onDeviceIssue.parseToJSON().toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            displayNotification = true;
        }

        return displayNotification;
    }

    /**
     * Replaces the weak reference; passing null makes all later reports no-ops.
     */
    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback)
    {
        this.issueUpdateManagerCallbackWeakReference = new WeakReference<>(issueUpdateManagerCallback);
    }
}
