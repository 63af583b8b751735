package com.melvarex.helpers;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Visitor generating the adapter used to populate the Issue blueprint.
 *
 * Issue Adapters to be used with the IssueCoverView widget can be instantiated with two different mechanisms:
 *   - getBaseAdapterForCoverThumb: provides a minimum of required parameters to populate the cover layer
 *   (download progress, etc) and does not add other overlays on the issue cover thumbnail
 *   - getFullAdapterForCoverThumb: provides all available information and should be used when a list
 *   of all issues is displayed (archives, search results, etc)
 *
 */
public class IssueBinderVisitor {

    private Issue issue;
    private IssueRubric relatedRubric;

    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;

    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;
        relatedRubric = GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId);

        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Returns -1 when no rotated label applies, and a free application never shows one. Free takes
     * precedence over offered when both hold.
     */
    private int getRotatedTextResId() {
        if (AppParameters.IS_APPLICATION_FREE)
            return -1;

        if (issue.isFree)
            return R.string.free;
        if (relatedRubric.getOfferedContentIdsList().contains(issue.contentId))
            return R.string.offered;
        return -1;
    }

    /**
     * @return Configuration adapter for CoverLayerView
     */
    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter adapter = new CoverLayerView.CoverLayerViewAdapter();

        // The cover layer is shown only for queued issues. The current issue shows progress and
        // the others show as waiting. downloadManager is checked for null first.
        if (downloadManager != null && downloadManager.isIssueInDownloadQueue(issue)) {
            adapter.coverLayerVisible = true;
            if (issue.equals(downloadManager.getCurrentlyDownloadingIssue())) {
                adapter.isProgressVisible = true;
                adapter.isWaitingForDownload = false;
                // A stopped download shows the percentage saved when it stopped and is marked
                // paused.
                if (downloadManager.isDownloadRunning()) {
                    adapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
                    adapter.isPaused = false;
                } else {
                    adapter.progress = downloadManager.getStoppedDownloadPercentage();
                    adapter.isPaused = true;
                }
            } else {
                adapter.isProgressVisible = false;
                adapter.isWaitingForDownload = true;
            }
        }

        return adapter;
    }

    /**
     * @return Base configuration parameters for IssueCoverView adapter.
     */
    public IssueCoverView.IssueCoverViewAdapter getBaseAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter adapter = new IssueCoverView.IssueCoverViewAdapter();

        adapter.coverURL = issue.coverURL;
        adapter.coverSpareURL = issue.coverSpareURL;
        adapter.coverTimestamp = issue.coverTimestamp;

        adapter.title = issue.issueName;

        adapter.onStorageIconVisible = secureDataHandler.isIssueOwned(issue);
        // An issue is readable only when it is both owned and present on storage.
        adapter.isIssueReadable = adapter.onStorageIconVisible && localStorageManager.isIssueOnStorage(issue);

        adapter.coverLayerViewAdapter = getAdapterForCoverLayerView();

        return adapter;
    }

    /**
     * @return All possible configuration parameters for IssueCoverView adapter
     */
    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter adapter = getBaseAdapterForCoverThumb();

        adapter.rotatedTextResId = getRotatedTextResId();

        // Free and offered issues show no supplement count. The same tests drive the rotated
        // label, except that here a free application is not skipped.
        adapter.supplementCount = (issue.isFree || relatedRubric.getOfferedContentIdsList().contains(issue.contentId)) ? 0
                : issue.getSupplementsList().size();

        return adapter;
    }

}
