/*
 * Queues magazine issues for download, fetches each issue's parts through a foreground download
 * service, and saves the queue so it survives restarts. The download chain works on the head of
 * the queue: startDownloadForIssue walks the document, enrichment and reflow parts in that order,
 * and for each part either sends it to DownloadService or installs an already complete temporary
 * file. Results come back as local broadcasts that update per-part byte counters, throttle
 * progress events, and advance or drop the head. A latch counts the selected parts down as
 * IssueSetUpHandler reports each install; when it reaches zero the issue metadata is saved, the
 * head is removed and the next queued issue starts. State changes are announced on the EventBus
 * and in a notification, and the queue is rewritten to encrypted private storage after each
 * change.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.DownloadService;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager extends Fragment
{
	/**
	 * Temporary name of a part while it downloads: for a file named issue.pdf the partial file is
	 * issue.pdf_tmp in the issue folder, and its length decides whether the part still needs
	 * fetching.
	 */
	public static final String TMP_FILE_FORMAT = "%s_tmp";

	/**
	 * Request ids sent to the service with each part; the receiver switches on them to tell which
	 * part a result belongs to, so the values 268, 269 and 270 must stay distinct.
	 */
	private interface RequestIds
	{
		int PDF_REQUEST_ID = 268;
		int ENRICHMENT_REQUEST_ID = 269;
		int REFLOW_REQUEST_ID = PDF_REQUEST_ID + 2;
	}

	/**
	 * Shared instance returned by getDownloadManager; onAttach and onCreate overwrite it with the
	 * fragment that is actually attached.
	 */
	private static DownloadManager downloadManager;
	/**
	 * Elapsed-realtime timestamp of the last progress event sent, used to space events at least
	 * 400 ms apart.
	 */
	private long startTime;
	private DownloadNotificationManager downloadNotificationManager;
	private GenericMagDataHolder genericMagDataHolder;
	private boolean isDownloadRunning;
	/**
	 * Counts outstanding part installs for the current issue; set by configureCountDownLatch
	 * before any part starts and counted down by the set-up callback.
	 */
	private CountDownLatch countDownLatch;
	/**
	 * Last percentage sent, so progress events are posted only when the value rises.
	 */
	private int previousProgress;
	/**
	 * Live download queue: its head is the issue being downloaded or paused, and later entries
	 * wait in order. It is concurrent so the receiver, task callbacks and callers can read it
	 * while it changes.
	 */
	private Queue<Issue> issuesToDownloadQueue;
	/**
	 * Staging queue for issues parsed from the dump file before they are appended to the live
	 * queue.
	 */
	private Queue<Issue> dumpedIssuesQueue;
	private LocalStorageManager localStorageManager;
	/**
	 * Parsed contents of the dump file, kept so that writing the queue replaces only the
	 * issue_queue key and leaves any other keys as loaded.
	 */
	private JSONObject dataDumpJSONObject;
	private static String DATA_DUMP_FILE_NAME = "data_dump";
	private static String QUEUE_JSON_ARRAY_NAME = "issue_queue";

	private IssueSetUpHandler issueSetUpHandler;
	private IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback()
	{
		// Counts one part down and reports success when the last part has installed; for an issue
		// with document and enrichment the latch starts at 2, so only the second install completes
		// the issue. A null latch means no issue was started, and the call is ignored.
		private void reportSuccessAfterAllPartsDownloaded()
		{
			if (countDownLatch == null)
			{
				return;
			}

			countDownLatch.countDown();

			if (countDownLatch.getCount() == 0)
			{
				reportIssueDownloadSuccess();
			}
		}

		@Override
		public void reportPdfInstallationComplete()
		{
			reportSuccessAfterAllPartsDownloaded();
		}

		@Override
		public void reportEnrichmentInstallationComplete()
		{
			reportSuccessAfterAllPartsDownloaded();
		}

		@Override
		public void reportReflowInstallationComplete()
		{
			reportSuccessAfterAllPartsDownloaded();
		}
	};
	/**
	 * Bytes received per part for the current issue, set from progress broadcasts or from the
	 * length of an already complete temp file, and reset to zero when an issue starts.
	 */
	private long downloadedDataOfPdf;
	private long downloadedDataOfEnrichment;
	private long downloadedDataOfReflow;

	public static DownloadManager getDownloadManager()
	{
		if (downloadManager == null)
		{
			downloadManager = new DownloadManager();
		}

		return downloadManager;
	}

	/**
	 * Sums the sizes of the selected parts and returns the received bytes as a whole percentage:
	 * with an 80,000-byte document, a 20,000-byte enrichment and 30,000 bytes received, (30,000 ×
	 * 100) / 100,000 gives 30. Returns 0 when the selected parts have no size, and falls back to
	 * the temp files on disk when no bytes have been counted yet, as after a restart.
	 */
	public int getCurrentlyDownloadingIssueProgress()
	{
		int fileSize = 0;

		if (getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
		{
			fileSize += getCurrentlyDownloadingIssue().pdfSize;
		}

		if (getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT))
		{
			fileSize += getCurrentlyDownloadingIssue().enrichmentSize;
		}

		if (getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
		{
			fileSize += getCurrentlyDownloadingIssue().reflowSize;
		}

		if (fileSize == 0)
		{
			return 0;
		}

		long downloadedSize = downloadedDataOfPdf + downloadedDataOfEnrichment + downloadedDataOfReflow;

		if (downloadedSize == 0)
		{
			return getStoppedDownloadPercentage();
		}
		else
		{
			return (int) ((downloadedSize * 100) / fileSize);
		}
	}

	/**
	 * Estimates progress from the lengths of the three temp files against the sum of all three
	 * part sizes, whether or not each part is selected; a missing file has length 0.
	 */
	public int getStoppedDownloadPercentage()
	{
		Issue issue = getCurrentlyDownloadingIssue();
		File pdfPath = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, issue.pdfName));
		File enrichmentPath = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, issue.enrichmentFileName));
		File reflowPath = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, issue.reflowFileName));
		long totalSizeDownloaded = pdfPath.length() + enrichmentPath.length() + reflowPath.length();
		long fileSize = issue.pdfSize + issue.enrichmentSize + issue.reflowSize;

		return (int) ((totalSizeDownloaded * 100) / fileSize);
	}

	/**
	 * Peeks at the head without removing it; on an empty queue it returns a fresh Issue instead of
	 * null, which the callers in this class screen out with isNil().
	 */
	public Issue getCurrentlyDownloadingIssue()
	{
		Issue issue = issuesToDownloadQueue.peek();

		if (issue == null)
		{
			return new Issue();
		}

		return issue;
	}

	public boolean isDownloadRunning()
	{
		return isDownloadRunning;
	}

	/**
	 * Matches by the issue's equals; returns false before onCreate has created the queue.
	 */
	public boolean isIssueInDownloadQueue(Issue issue)
	{
		if (issuesToDownloadQueue != null)
		{
			return issuesToDownloadQueue.contains(issue);
		}

		return false;
	}

	public void downloadIssue(Issue issueToDownload)
	{
		// Resumes a paused head issue when the very same instance is requested again; the identity
		// check fails on an empty queue because a new Issue comes back. The contains check below
		// then stops it from being queued twice.
		if (!isDownloadRunning && getCurrentlyDownloadingIssue() == issueToDownload)
		{
			startDownloadForIssue(issueToDownload);
		}

		if (issuesToDownloadQueue.contains(issueToDownload))
		{
			return;
		}

		// An empty queue means nothing is downloading, so the issue starts at once, but only with
		// network access; without it the issue is not queued and a toast is shown.
		if (issuesToDownloadQueue.isEmpty())
		{
			boolean isNetworkAvailable = Utils.isNetworkReachable(genericMagDataHolder);

			if (isNetworkAvailable)
			{
				issuesToDownloadQueue.add(issueToDownload);

				startDownloadForIssue(issueToDownload);

			}
			else
			{
				showNoInternetToast();
			}
		}
		else
		{
			// Otherwise the issue waits behind the head and listeners are told it is pending.
			issuesToDownloadQueue.add(issueToDownload);

			IssueDownloadEvent issueDownloadPendingEvent = new IssueDownloadEvent(issueToDownload.contentId, IssueDownloadEvent.DownloadState.PENDING);
			EventBus.getDefault().post(issueDownloadPendingEvent);
		}

		saveDownloadQueueToLocalStorage();
	}

	private void showNoInternetToast()
	{
		// getString needs an attached fragment, so the toast is skipped while detached.
		if (isAdded())
		{
			String errorText = getString(R.string.error_no_network);

			Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG).show();
		}
	}

	private void startDownloadForIssue(Issue issueToDownload)
	{
		// An issue with no document size is not downloaded and goes through cancelDownload, which
		// removes it only if it is queued.
		if (issueToDownload.pdfSize == 0)
		{
			cancelDownload(issueToDownload);

			return;
		}

		downloadedDataOfPdf = 0;
		downloadedDataOfEnrichment = 0;
		downloadedDataOfReflow = 0;
		previousProgress = 0;
		isDownloadRunning = true;

		IssueDownloadEvent startedDownloadEvent = new IssueDownloadEvent(issueToDownload.contentId, IssueDownloadEvent.DownloadState.STARTED);
		EventBus.getDefault().post(startedDownloadEvent);

		File issueFolder = new File(issueToDownload.getLocalStoragePath());

		if (!issueFolder.exists())
		{
			issueFolder.mkdirs();
		}

		// The latch must be set before any part is handled, because parts whose temp file is
		// already complete are installed right below and report to the latch.
		configureCountDownLatch(issueToDownload);

		if (issueToDownload.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
		{
			File pdfFile = new File(issueToDownload.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, URLUtil.guessFileName(issueToDownload.pdfURL, null, null)));

			// A missing or short temp file means the document must be fetched; the method returns
			// so enrichment and reflow start later from onPdfDownloadComplete, keeping one service
			// download at a time. A complete file is installed without downloading, and the flow
			// moves on to the other parts.
			if (!pdfFile.exists() || (pdfFile.exists() && pdfFile.length() < issueToDownload.pdfSize))
			{
				downloadIssueFile(RequestIds.PDF_REQUEST_ID, issueToDownload.pdfURL, issueToDownload.pdfSpareURL, issueToDownload.getLocalStoragePath());
				return;
			}
			else
			{
				downloadedDataOfPdf = pdfFile.length();
				issueSetUpHandler.installPdfOnDevice(issueToDownload);
			}
		}

		if (issueToDownload.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT))
		{
			// A true result means the enrichment was handed to the service, so reflow waits for
			// the enrichment completion broadcast.
			if (launchEnrichmentDownload()) return;
		}

		if (issueToDownload.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
		{
			launchReflowDownload();
		}
	}

	/**
	 * One count per selected part; an issue with document, enrichment and reflow selected starts
	 * at 3.
	 */
	private void configureCountDownLatch(Issue issue)
	{
		int numberOfParts = 0;

		if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
		{
			numberOfParts++;
		}

		if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT))
		{
			numberOfParts++;
		}

		if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
		{
			numberOfParts++;
		}

		countDownLatch = new CountDownLatch(numberOfParts);
	}

	/**
	 * Returns true only when a service download was started; returns false when the queue is empty
	 * or a complete temp file was installed directly, letting the caller go on to reflow.
	 */
	private boolean launchEnrichmentDownload()
	{
		Issue issue = getCurrentlyDownloadingIssue();

		if (issue.isNil())
		{
			return false;
		}

		File enrichmentFile = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, issue.enrichmentFileName));

		if (!enrichmentFile.exists() || (enrichmentFile.exists() && enrichmentFile.length() < issue.enrichmentSize))
		{
			downloadIssueFile(DownloadManager.RequestIds.ENRICHMENT_REQUEST_ID, issue.enrichmentURL, issue.enrichmentSpareURL, issue.getLocalStoragePath());
			return true;
		}
		else
		{
			downloadedDataOfEnrichment = enrichmentFile.length();
			issueSetUpHandler.installEnrichmentOnDevice(issue);
		}

		return false;
	}

	/**
	 * Last part in the chain, so nothing is returned: it either starts the reflow download or
	 * installs an already complete file.
	 */
	private void launchReflowDownload()
	{
		Issue issue = getCurrentlyDownloadingIssue();

		if (issue.isNil())
		{
			return;
		}

		File reflowFile = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, issue.reflowFileName));

		if (!reflowFile.exists() || (reflowFile.exists() && reflowFile.length() < issue.reflowSize))
		{
			downloadIssueFile(DownloadManager.RequestIds.REFLOW_REQUEST_ID, issue.reflowURL, issue.reflowSpareURL, issue.getLocalStoragePath());
		}
		else
		{
			downloadedDataOfReflow = reflowFile.length();
			issueSetUpHandler.installReflowOnDevice(issue);
		}
	}

	/**
	 * Starts DownloadService in the foreground with the target folder, primary and spare URLs and
	 * the request id; the receiver matches results by this request id.
	 */
	private void downloadIssueFile(int request_id, String fileURL, String spareURL, String downloadPath)
	{
		Intent downloadServiceIntent = new Intent(genericMagDataHolder, DownloadService.class);
		downloadServiceIntent.setAction("com.melvarex.pourlascience.action.START_DOWNLOAD");
		downloadServiceIntent.putExtra("download_path", downloadPath);
		downloadServiceIntent.putExtra("file_url", fileURL);
		downloadServiceIntent.putExtra("spare_url", spareURL);
		downloadServiceIntent.putExtra("request_id", request_id);

		ContextCompat.startForegroundService(genericMagDataHolder, downloadServiceIntent);
	}

	/**
	 * Handles local broadcasts on the download_service_event action; the int extra result selects
	 * the branch, and an absent result reads as 0 and is ignored.
	 */
	private BroadcastReceiver downloadEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int action = intent.getIntExtra("result", 0);
			int requestId = intent.getIntExtra("request_id", 0);

			switch (action)
			{
				// part finished
				case 1:
				{
					// Results that arrive after the queue has emptied are dropped.
					if (getCurrentlyDownloadingIssue().isNil())
					{
						return;
					}

					switch (requestId)
					{
						case RequestIds.PDF_REQUEST_ID:
							onPdfDownloadComplete();
							break;
						case RequestIds.ENRICHMENT_REQUEST_ID:
							onEnrichmentDownloadComplete();
							break;
						case RequestIds.REFLOW_REQUEST_ID:
							// Reflow is the last part, so its completion only installs it and
							// starts nothing else.
							issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadingIssue());
							break;
					}

					break;
				}
				// progress update
				case 2:
				{
					// Any progress marks the download as running.
					isDownloadRunning = true;
					// The reported size replaces that part's counter, so it is taken as the part's
					// running total, not a delta.
					long downloadedSize = intent.getLongExtra("downloaded_size", 0);
					switch (requestId)
					{
						case RequestIds.PDF_REQUEST_ID:
						{
							DownloadManager.this.downloadedDataOfPdf = downloadedSize;
							reportIssueDownloadProgress();
						}
						break;
						case RequestIds.ENRICHMENT_REQUEST_ID:
						{
							DownloadManager.this.downloadedDataOfEnrichment = downloadedSize;
							reportIssueDownloadProgress();
						}
						break;
						case RequestIds.REFLOW_REQUEST_ID:
						{
							DownloadManager.this.downloadedDataOfReflow = downloadedSize;
							reportIssueDownloadProgress();
						}
						break;
					}

					break;
				}
				// error
				case 3:
				{
					isDownloadRunning = false;
					Issue currentlyDownloadingIssue = getCurrentlyDownloadingIssue();

					if (currentlyDownloadingIssue.isNil())
					{
						return;
					}

					String currentDownloadedIssueId = currentlyDownloadingIssue.contentId;

					// The failed issue is dropped and the queue saved; listeners get FAILED with
					// the id read before removal.
					issuesToDownloadQueue.poll();

					saveDownloadQueueToLocalStorage();

					IssueDownloadEvent downloadErrorEvent = new IssueDownloadEvent(currentDownloadedIssueId, IssueDownloadEvent.DownloadState.FAILED);
					EventBus.getDefault().post(downloadErrorEvent);
					downloadNotificationManager.cancelNotification();

					showNoInternetToast();

					break;
				}
				// stopped
				case 4:
				{
					// A pause keeps the issue at the head along with its temp files, so
					// continueDownloadForIssue or downloadIssue can restart it; the notification
					// shows how many issues are queued.
					isDownloadRunning = false;

					if (!getCurrentlyDownloadingIssue().isNil())
					{
						saveDownloadQueueToLocalStorage();

						IssueDownloadEvent downloadStopped = new IssueDownloadEvent(getCurrentlyDownloadingIssue().contentId, IssueDownloadEvent.DownloadState.PAUSED);
						EventBus.getDefault().post(downloadStopped);
						downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
					}
					break;
				}
				// cancelled
				case 5:
				{
					isDownloadRunning = false;

					// File cleanup runs off the main thread; the queue advances only in the
					// completion callback, after the files are gone, and then the next issue
					// starts.
					Utils.executeTask(genericMagDataHolder, new TaskDelegate()
					{
						@Override
						public String executeAsynchronously()
						{
							cleanIssueFilesAfterCancellation();
							return null;
						}

						@Override
						public void executeOnCompletion(String result)
						{
							if (getCurrentlyDownloadingIssue().isNil())
							{
								return;
							}

							String currentDownloadedIssueId = getCurrentlyDownloadingIssue().contentId;

							issuesToDownloadQueue.poll();

							IssueDownloadEvent downloadErrorEvent = new IssueDownloadEvent(currentDownloadedIssueId, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED);
							EventBus.getDefault().post(downloadErrorEvent);

							saveDownloadQueueToLocalStorage();

							downloadNotificationManager.cancelNotification();

							continueDownloadsIfAnyLeft();
						}
					});
					break;
				}
			}
		}
	};

	/**
	 * When the storage manager reports the issue as stored, only the temp files in its folder are
	 * deleted so the stored content stays; otherwise the whole issue is deleted.
	 */
	private void cleanIssueFilesAfterCancellation()
	{
		if (localStorageManager.isIssueOnStorage(getCurrentlyDownloadingIssue()))
		{
			localStorageManager.deleteTmpFilesFromFolder(new File(getCurrentlyDownloadingIssue().getLocalStoragePath()));
		}
		else
		{
			localStorageManager.deleteIssue(getCurrentlyDownloadingIssue());
		}
	}

	/**
	 * Starts the new head, if any; callers remove the finished issue first so the same issue is
	 * not restarted.
	 */
	private void continueDownloadsIfAnyLeft()
	{
		if (issuesToDownloadQueue.peek() != null)
		{
			startDownloadForIssue(issuesToDownloadQueue.peek());
		}
	}

	/**
	 * Installs the enrichment, then starts reflow when the issue has one and it is selected.
	 */
	private void onEnrichmentDownloadComplete()
	{
		Issue currentIssue = getCurrentlyDownloadingIssue();

		if (currentIssue.isNil())
		{
			return;
		}

		issueSetUpHandler.installEnrichmentOnDevice(currentIssue);

		if (currentIssue.hasReflow)
		{
			if (currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
			{
				launchReflowDownload();
			}
		}
	}

	private void onPdfDownloadComplete()
	{
		Issue currentIssue = getCurrentlyDownloadingIssue();

		if (currentIssue.isNil())
		{
			return;
		}

		issueSetUpHandler.installPdfOnDevice(currentIssue);

		// The order of the conditions matters: launchEnrichmentDownload runs only when the issue
		// has a selected enrichment, and reflow starts here only if no enrichment download was
		// launched; otherwise it follows from onEnrichmentDownloadComplete.
		boolean enrichmentLaunched = currentIssue.hasEnrichment && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT) && launchEnrichmentDownload();

		if (!enrichmentLaunched && currentIssue.hasReflow && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
		{
			launchReflowDownload();
		}
	}

	private void reportIssueDownloadProgress()
	{
		Issue currentIssue = getCurrentlyDownloadingIssue();

		if (currentIssue.isNil())
		{
			return;
		}

		int progress = getCurrentlyDownloadingIssueProgress();

		// Only rising values pass; previousProgress is reset to 0 whenever an issue starts.
		if (progress <= previousProgress)
		{
			return;
		}

		long now = SystemClock.elapsedRealtime();

		// Throttles events to one per 400 ms, but lets every rise above 95 through so the last
		// percentages are not held back.
		if ((now - startTime > 400) || (progress > 95))
		{
			IssueDownloadEvent issueDownloadProgressEvent = new IssueDownloadEvent(currentIssue.contentId, IssueDownloadEvent.DownloadState.RUNNING);
			issueDownloadProgressEvent.setProgress(progress);
			EventBus.getDefault().post(issueDownloadProgressEvent);
			downloadNotificationManager.showDownloadProgressNotification(currentIssue.contentId, currentIssue.issueName, progress, issuesToDownloadQueue.size());

			previousProgress = progress;
			startTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Runs once all selected parts are installed: the background step writes the issue JSON,
	 * encrypted, as contentId.json in the issue folder and refreshes the stored issues map; the
	 * main step removes the head, announces success, shows the completion notification and starts
	 * the next issue.
	 */
	private void reportIssueDownloadSuccess()
	{
		Utils.executeTask(genericMagDataHolder, new TaskDelegate()
		{
			@Override
			public String executeAsynchronously()
			{
				Issue downloadedIssue = getCurrentlyDownloadingIssue();

				if (downloadedIssue.isNil())
				{
					return null;
				}

				GenericFileUtils.saveEncryptedDataInExternalStorage(downloadedIssue.getLocalStoragePath(), downloadedIssue.contentId + ".json", downloadedIssue.parseToJSON().toString());

				localStorageManager.refreshStoredIssuesMap();

				return null;
			}

			@Override
			public void executeOnCompletion(String result)
			{
				isDownloadRunning = false;
				Issue downloadedIssue = getCurrentlyDownloadingIssue();

				if (downloadedIssue.isNil())
				{
					return;
				}

				String downloadedIssueId = downloadedIssue.contentId;
				String downloadedIssueTitle = downloadedIssue.issueName;

				issuesToDownloadQueue.poll();

				IssueDownloadEvent downloadEndedEvent = new IssueDownloadEvent(downloadedIssueId, IssueDownloadEvent.DownloadState.SUCCESSFUL);
				EventBus.getDefault().post(downloadEndedEvent);

				downloadNotificationManager.showDownloadCompleteNotification(downloadedIssueId, downloadedIssueTitle);

				continueDownloadsIfAnyLeft();

				// Saved after the next issue starts; by then the queue no longer holds the
				// finished issue.
				saveDownloadQueueToLocalStorage();
			}
		});
	}

	/**
	 * Asks the service to stop; the receiver's stopped branch handles a result of 4.
	 */
	public void stopDownload()
	{
		Intent downloadServiceIntent = new Intent(genericMagDataHolder, DownloadService.class);
		downloadServiceIntent.setAction("com.melvarex.pourlascience.action.STOP_DOWNLOAD");
		ContextCompat.startForegroundService(genericMagDataHolder, downloadServiceIntent);
	}

	/**
	 * Restarts a queued issue; parts whose temp files are already complete are installed instead
	 * of downloaded again.
	 */
	public void continueDownloadForIssue(Issue issueToDownload)
	{
		if (issuesToDownloadQueue.contains(issueToDownload))
		{
			startDownloadForIssue(issueToDownload);
		}
	}

	/**
	 * Cancels the head and removes every other queued issue without posting events for them; the
	 * concurrent queue's iterator tolerates removal during the loop.
	 */
	public void cancelAllDownloads()
	{
		Issue currentIssue = issuesToDownloadQueue.peek();

		if (currentIssue == null)
		{
			return;
		}

		cancelDownload(currentIssue);

		for (Issue issue : issuesToDownloadQueue)
		{
			if (!issue.equals(currentIssue))
			{
				issuesToDownloadQueue.remove(issue);
			}
		}
		saveDownloadQueueToLocalStorage();
	}

	public void cancelDownload(Issue issueToCancel)
	{
		// Searches a copy by equals and then uses the queued instance, so an equal but different
		// object from the caller still matches the queue's entry.
		List<Issue> downloadQueueList = new ArrayList<>(issuesToDownloadQueue);
		// An issue that is not queued has nothing to cancel.
		if (!downloadQueueList.contains(issueToCancel))
		{
			return;
		}
		issueToCancel = downloadQueueList.get(downloadQueueList.indexOf(issueToCancel));

		// Only the head can be in progress. If the service is running it is asked to cancel, and
		// the receiver's cancelled branch finishes the job; if not, the files are cleaned here and
		// the head is removed in the same way.
		if (issuesToDownloadQueue.peek().equals(issueToCancel))
		{
			if (isDownloadRunning())
			{
				Intent downloadServiceIntent = new Intent(genericMagDataHolder, DownloadService.class);
				downloadServiceIntent.setAction("com.melvarex.pourlascience.action.CANCEL_DOWNLOAD");
				ContextCompat.startForegroundService(genericMagDataHolder, downloadServiceIntent);
			}
			else
			{
				Utils.executeTask(genericMagDataHolder, new TaskDelegate()
				{
					@Override
					public String executeAsynchronously()
					{
						cleanIssueFilesAfterCancellation();
						return null;
					}

					@Override
					public void executeOnCompletion(String result)
					{
						Issue cancelledIssue = getCurrentlyDownloadingIssue();

						if (cancelledIssue.isNil())
						{
							return;
						}

						String cancelledIssueId = cancelledIssue.contentId;

						issuesToDownloadQueue.remove(cancelledIssue);

						saveDownloadQueueToLocalStorage();

						IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(cancelledIssueId, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED);
						EventBus.getDefault().post(issueDownloadEvent);

						downloadNotificationManager.cancelNotification();

						if (!issuesToDownloadQueue.isEmpty())
						{
							continueDownloadsIfAnyLeft();
						}
					}
				});
			}
		}
		else
		{
			// A waiting issue is removed without any file cleanup, and PENDING_CANCELLED is
			// posted.
			String issueId = issueToCancel.contentId;
			issuesToDownloadQueue.remove(issueToCancel);

			saveDownloadQueueToLocalStorage();

			IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(issueId, IssueDownloadEvent.DownloadState.PENDING_CANCELLED);
			EventBus.getDefault().post(issueDownloadEvent);
		}
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Keeps the static instance pointing at the attached fragment.
		downloadManager = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained so the queue and receiver survive activity recreation; the fields below are set
		// only here, so the queue methods need onCreate to have run.
		setRetainInstance(true);

		downloadManager = this;
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
		dumpedIssuesQueue = new ConcurrentLinkedQueue<>();
		issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
		issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);
		localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

		// The receiver is registered before the saved queue loads, so no service result is missed
		// once downloads resume.
		LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver((downloadEventReceiver),
				new IntentFilter("download_service_event"));

		// The saved queue loads asynchronously and is appended to the live queue when read, after
		// any issue queued in the meantime.
		loadDumpedQueueFromLocalStorage();

		downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
	}

	private void saveDownloadQueueToLocalStorage()
	{
		// Writes an object with the issue_queue array, encrypted, to private storage without
		// blocking.
		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, DATA_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString(), null);
	}

	private void loadDumpedQueueFromLocalStorage()
	{
		GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, DATA_DUMP_FILE_NAME, new ReadFileCallback()
		{
			@Override
			public void onReturnData(String dataDump)
			{
				// An empty or missing dump starts a fresh object; a malformed one is logged and
				// the queue stays as it is.
				if (Utils.isEmptyString(dataDump))
				{
					dataDumpJSONObject = new JSONObject();

					return;
				}

				try
				{
					dataDumpJSONObject = new JSONObject(dataDump);
					fillDownloadQueueFromJSON(dataDumpJSONObject);
					// Parsed issues are appended in their saved order, then the staging queue is
					// cleared.
					issuesToDownloadQueue.addAll(dumpedIssuesQueue);
					dumpedIssuesQueue.clear();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void fillDownloadQueueFromJSON(JSONObject dataDump)
	{
		try
		{
			// A missing key or bad entry throws and is logged, keeping the issues parsed before
			// it.
			JSONArray jsonArray = dataDump.getJSONArray(QUEUE_JSON_ARRAY_NAME);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Issue issue = new Issue();
				issue.fillObjectFromJSON(jsonObject);
				dumpedIssuesQueue.add(issue);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the issue_queue array from the live queue in order and writes it into the loaded
	 * dump object so other keys persist; returns null if a put fails.
	 */
	private JSONObject convertDownloadQueueToJSON()
	{
		try
		{
			JSONArray issuesToDownloadJSONArray = new JSONArray();

			for (Issue issue : issuesToDownloadQueue)
			{
				issuesToDownloadJSONArray.put(issue.parseToJSON());
			}

			if (dataDumpJSONObject == null)
			{
				dataDumpJSONObject = new JSONObject();
			}

			dataDumpJSONObject.put(QUEUE_JSON_ARRAY_NAME, issuesToDownloadJSONArray);

			return dataDumpJSONObject;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onDestroy()
	{
		// A running download is stopped before the receiver is unregistered.
		if (isDownloadRunning)
		{
			stopDownload();
		}
		downloadNotificationManager.cancelNotification();

		LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver((downloadEventReceiver));

		super.onDestroy();
	}

	public List<Issue> getDownloadsList()
	{
		// Returns a snapshot copy, so callers cannot change the queue through it.
		return new ArrayList<>(issuesToDownloadQueue);
	}
}
