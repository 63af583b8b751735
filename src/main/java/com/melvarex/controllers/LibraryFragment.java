/*
 * Shows the user's stored and in-progress issues as a grid of covers, with a deletion mode, a
 * disk-space summary and an empty-state view built from a featured issue. onCreate registers on
 * the EventBus and grabs the shared managers, onCreateView inflates the layout and wires the view
 * callbacks, and onActivityCreated fills the grid and restores any saved selection.
 * issuesArrayList and issueCoverViewAdaptersList are rebuilt together by refreshCoverAdapters, so
 * grid position i always stands for issue i. Deletions run as a background task; its WorkerEvent,
 * plus download and unlock events, trigger a rebuild on the main thread.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.pourlascience.BackButtonDelegate;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.library.EmptyLibraryView;
import com.melvarex.views.library.LibraryView;
import com.melvarex.views.widget.ToolbarWidget;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment {

    /**
     * Bundle keys used by onSaveInstanceState and onActivityCreated to carry deletion mode and its
     * selected grid positions across recreation.
     */
    public static final String SELECTED_INDEXES_ARRAY = "indexArray";
    public static final String DELETION_MODE_ACTIVATED = "deletionModeActivated";

    /**
     * Shared by the deletion task launch and onWorkerEventReceived, which refreshes the library
     * only for worker events carrying this id.
     */
    public static final String REFRESH_LIBRARY_TASK_ID = "refresh_library_task";

    /**
     * Grid order of issues, replaced wholesale by refreshCoverAdapters; selection indexes and
     * cover clicks index into it.
     */
    private List<Issue> issuesArrayList;
    /**
     * Created in onCreateView and cleared and refilled in place by addAdaptersToList, parallel to
     * issuesArrayList.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;
    private GenericMagDataHolder genericMagDataHolder;

    private LibraryView libraryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the @Subscribe handlers below live as long
        // as the fragment instance.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_layout, container, false);

        ToolbarWidget toolbar = (ToolbarWidget)view.findViewById(R.id.toolbar);
        toolbar.setToolbarTitle(getString(R.string.my_editions));
        toolbar.setUpInitialMenu();

        // Clearing the scroll flags pins the toolbar on tablets and in portrait; only phones in
        // landscape keep whatever scroll behaviour the layout declares.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        libraryView = (LibraryView) view.findViewById(R.id.library_view);
        libraryView.setToolbarWidget(toolbar);
        libraryView.seDeletionGridViewCallback(deletionGridViewCallback);
        libraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);

        // Must exist before onActivityCreated calls refreshCoverAdapters, which fills it.
        issueCoverViewAdaptersList = new ArrayList<>();
        return view;
    }

    /**
     * 获取最新(alaune)+(preview)的issue
     */
    private Issue getALaUneIssue() {
        // A fresh Issue is the result when no overview entry matches; the caller tests it with
        // isNil.
        Issue issue = new Issue();

        // The loop does not break, so when several A_LA_UNE entries exist the last one wins.
        for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if (entry.entryType == OverviewEntry.EntryType.A_LA_UNE) {
                ALaUneEntry aLaUneEntry = (ALaUneEntry) entry;
                issue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
            }
        }
        // Fallback: the first RUBRIC_PREVIEW entry's first displayed content id.
        if (issue.isNil()) {
            for (OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
                if (entry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                    RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) entry;
                    issue = genericMagDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(0));
                    break;
                }
            }
        }
        return issue;
    }

    /**
     * The empty-library button hands navigation to MainActivity's overview screen.
     */
    private EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback = new EmptyLibraryView.EmptyLibraryViewCallback() {
        @Override
        public void onButtonClicked() {
            ((MainActivity)getActivity()).showOverview();
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a featured issue the empty view shows its cover; otherwise the plain default empty
        // view is used.
        Issue aLAUniIssue = getALaUneIssue();
        if (aLAUniIssue.isNil()) {
            libraryView.showDefaultEmptyView(false);
        } else {
            libraryView.showDefaultEmptyView(true);
            libraryView.setEmptyLibraryCoverUrl(aLAUniIssue.coverURL, aLAUniIssue.coverSpareURL, aLAUniIssue.coverTimestamp);
        }

        showDiskInformation();
        // Rebuilds the grid before the selection is restored below, so the restored positions
        // apply to the freshly ordered list.
        refreshCoverAdapters();

        ((MainActivity)getActivity()).setBackButtonDelegate(backButtonDelegate);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(DELETION_MODE_ACTIVATED)) {
                // Positions are reapplied as saved, which relies on the rebuilt list keeping the
                // same order as before recreation.
                int[] indexArray = savedInstanceState.getIntArray(SELECTED_INDEXES_ARRAY);
                libraryView.setSelectedIndexList(indexArray);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are always written, but the index array is read back only when the saved
        // flag is true.
        outState.putBoolean(DELETION_MODE_ACTIVATED, libraryView.isDeletionModeActivated());
        outState.putIntArray(SELECTED_INDEXES_ARRAY, libraryView.getSelectedIndexArray());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    /**
     * One callback is shared by every cover's layer; both buttons act on the download manager's
     * current download, not on the issue of the tapped cover, and each is guarded so restart only
     * runs when idle and stop only when running.
     */
    private CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }

        @Override
        public void onStopDownloadButtonClicked() {
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }
    };

    private DeletionGridView.DeletionGridViewCallback deletionGridViewCallback = new DeletionGridView.DeletionGridViewCallback() {

        @Override
        public void onCoverClickedAtIndex(Integer index) {
            // Only issues already on storage open; taps on covers still downloading do nothing.
            Issue issue = issuesArrayList.get(index);
            if (localStorageManager.isIssueOnStorage(issue)) {
                new ReadIssueAction(getContext()).execute(issue);
            }
        }

        @Override
        public void onDeleteButtonClicked(final List<Integer> indexList) {

            // An empty selection shows no dialog at all.
            if (indexList.isEmpty()) {
                return;
            }
            MaterialDialog.MaterialDialogBuilder materialDialogBuilder =
                    new MaterialDialog.MaterialDialogBuilder(getContext())
                            .withTitle(getString(R.string.deletion_popup_title))

                            // We use the plurals "confirm_deletion_message" from strings.xml, and pass the items count as first parameter.
                            .withMessage(getResources().getQuantityString(R.plurals.confirm_deletion_message, indexList.size(), indexList.size()));

            // Nothing is deleted until the user confirms; cancelling just dismisses the dialog.
            materialDialogBuilder.setPositiveButton(R.string.delete, new Runnable() {
                @Override
                public void run() {
                    // Captured on the main thread at confirmation, before the work moves to the
                    // background task.
                    final int deletedIssueCount = indexList.size();
                    // Copied on the main thread because refreshCoverAdapters may replace
                    // issuesArrayList while the task is running.
                    final List<Issue> confirmedIssuesList = new ArrayList<>(issuesArrayList);
                    // Runs off the main thread; the library is rebuilt once a WorkerEvent with
                    // this task id arrives in onWorkerEventReceived.
                    WorkerFragment.getWorkerFragment().launchBackgroundTask(REFRESH_LIBRARY_TASK_ID, new Runnable() {
                        @Override
                        public void run() {
                            // Each deleted issue's page-number entry, keyed by its content id, is
                            // removed from "user_prefs"; all removals are applied once after the
                            // loop.
                            SharedPreferences.Editor editor =
                                    genericMagDataHolder.getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit();
                            // The indexes refer to issuesArrayList as it was when the dialog was
                            // confirmed. Indexes past its end are skipped.
                            for (int issueIndex: indexList) {
                                if (issueIndex < confirmedIssuesList.size()) {
                                    deleteIssue(confirmedIssuesList.get(issueIndex));
                                    editor.remove(getString(R.string.page_number_preference_name, confirmedIssuesList.get(issueIndex).contentId));
                                }
                            }
                            editor.apply();
                            // At least one here, since empty index lists returned before the
                            // dialog was built, so the stored-issues map is refreshed after each
                            // confirmed deletion.
                            if (deletedIssueCount > 0) {
                                localStorageManager.refreshStoredIssuesMap();
                            }
                        }

                        private void deleteIssue(Issue issue) {
                            // Issues still queued are cancelled through the download manager
                            // instead of being deleted from storage, and send no analytics tag.
                            if (downloadManager.isIssueInDownloadQueue(issue)) {
                                downloadManager.cancelDownload(issue);
                            } else {
                                /* Send deletion tag */
                                AnalyticTag deletionTag = AnalyticTag.newInstance("édition_supprimée");
                                // Issues the user does not own are reported under the preview
                                // deletion tag instead of the edition one.
                                if (!secureDataHandler.isIssueOwned(issue)) {
                                    deletionTag = AnalyticTag.newInstance("preview_supprimée");
                                }
                                deletionTag.addParameter("code", issue.idForPublisher);
                                deletionTag.addParameter("contentId", issue.contentId);
                                AnalyticsManager.getAnalyticsManagerInstance().sendTag(deletionTag);
                                localStorageManager.deleteIssue(issue);
                            }
                        }
                    });
                }
            });
            materialDialogBuilder.setNegativeButton(R.string.cancel);
            MaterialDialog materialDialog = materialDialogBuilder.build();
            materialDialog.showDialog();
        }
    };

    private BackButtonDelegate backButtonDelegate = new BackButtonDelegate() {
        @Override
        public boolean onBackButtonPressedEventHandled() {
            if (libraryView.isDeletionModeActivated()) {
                libraryView.resetView();
                return true;
            }
                return false;
        }
    };

    /**
     * Builds the grid list as downloads first, in the download manager's order, then stored issues
     * newest download first, skipping any already present by equals. Example: downloads [C],
     * stored A (t=5), C (t=7), B (t=9) sort to [B, C, A], giving [C, B, A].
     */
    private void refreshCoverAdapters() {
        List<Issue> downloadingIssueList = downloadManager.getDownloadsList();
        List<Issue> onStorageIssuesList = localStorageManager.getOnStorageIssuesList();

        // reverseOrder over an ascending timestamp comparison yields descending download time.
        Collections.sort(onStorageIssuesList, Collections.reverseOrder(new Comparator<Issue>() {
            @Override
            public int compare(Issue o1, Issue o2) {
                return Long.compare(localStorageManager.getDownloadTimestampForIssue(o1), localStorageManager.getDownloadTimestampForIssue(o2));
            }
        }));

        // Make sure downloadingIssues are on the top of issuesArrayList
        issuesArrayList = new ArrayList<>();
        issuesArrayList.addAll(downloadingIssueList);
        for (Issue issue: onStorageIssuesList) {
            if (!issuesArrayList.contains(issue)) {
                issuesArrayList.add(issue);
            }
        }

        addAdaptersToList(issuesArrayList);
        // Adapters are built in the same order as issuesArrayList, keeping grid positions aligned
        // with issues.
        libraryView.fillContentsGridViewWithData(issueCoverViewAdaptersList);
        /* Send local storage size informations */
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("nb_éditions_téléchargées", Integer.toString(issuesArrayList.size()));
    }

    private void addAdaptersToList(List<Issue> issuesList) {
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        for (Issue issue: issuesList) {
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = getIssueBinderVisitor(issue);
            issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }
    }

    @NonNull
    private IssueCoverView.IssueCoverViewAdapter getIssueBinderVisitor(Issue issue) {
        IssueBinderVisitor visitor = new IssueBinderVisitor(issue);
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter  = visitor.getBaseAdapterForCoverThumb();
        issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        // Every cover here is already in the library, so the storage icon is hidden; the rotated
        // label is -1 for owned issues and the preview string otherwise.
        issueCoverViewAdapter.onStorageIconVisible = false;

        if (secureDataHandler.isIssueOwned(issue)) {
            issueCoverViewAdapter.rotatedTextResId = -1;
        } else {
            issueCoverViewAdapter.rotatedTextResId = R.string.preview;
        }
        return issueCoverViewAdapter;
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // Pending-cancelled events leave the library untouched.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.PENDING_CANCELLED) {
            return;
        }

        // Progress updates patch a single cover in place through the visitor instead of rebuilding
        // the whole grid.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.RUNNING) {
            int issueIndex = getIssueIndexByContentId(issuesArrayList, event.getIssueContentId());
            IssueCoverView coverView = libraryView.getCoverViewAtIndex(issueIndex);
            DownloadEventVisitor visitor = new DownloadEventVisitor(event);
            visitor.visit(coverView);
        }
        else {
            // A cancelled download rebuilds the grid and leaves deletion mode, dropping any
            // selection.
            if (event.getDownloadState() == IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED) {
                refreshCoverAdapters();
                libraryView.resetView();
            } else {
                // Other states keep the current selection: positions are read before the rebuild
                // and reapplied only if deletion mode is still on.
                int[] indexArray = libraryView.getSelectedIndexArray();
                refreshCoverAdapters();
                if (libraryView.isDeletionModeActivated()) {
                    libraryView.setSelectedIndexList(indexArray);
                }
            }
        }
        // Disk figures are refreshed after every state handled here, including progress updates.
        showDiskInformation();
    }

    /* Refreshes the library once content has been unlocked. */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        refreshAndResetLibraryView();
    }

    /* Refreshes the library when the background refresh task has finished. */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent event) {
        // Worker events from other task ids are ignored.
        if (TextUtils.equals(event.getTaskId(), REFRESH_LIBRARY_TASK_ID)) {
            refreshAndResetLibraryView();
        }
    }

    /**
     * Rebuilds the grid, exits deletion mode, then updates the disk figures; used for unlocks and
     * finished deletion tasks.
     */
    private void refreshAndResetLibraryView() {
        refreshCoverAdapters();
        libraryView.resetView();
        showDiskInformation();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showDiskInformation() {
        // Total and available internal memory, both taken from Utils at call time.
        libraryView.setDiskSpaceInformation(Utils.getTotalInternalMemorySize(), Utils.getAvailableInternalMemorySize());
    }


    /**
     * Linear scan returning the first position whose contentId matches, or -1 when none does;
     * TextUtils.equals also treats two nulls as a match.
     */
    private int getIssueIndexByContentId(List<Issue> issuesList, String contentId) {
        for (int index = 0; index < issuesList.size(); index++) {
            if (TextUtils.equals(issuesList.get(index).contentId, contentId)) {
                return index;
            }
        }
        return -1;
    }
}
