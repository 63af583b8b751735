/*
 * Shows the covers of one rubric, chosen by the id passed to newInstance, by handing a new
 * ContentsGridView to a ContentsListController. onCreate resolves the rubric, onCreateView builds
 * the controller with the rubric's content ids, and the covers are filled in onActivityCreated and
 * again on every DataLoadedEvent. The fragment stays registered on the EventBus from onCreate to
 * onDestroy and forwards download events to the controller on the main thread.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.views.ContentsGridView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentsListFragment extends Fragment {
    // UI components
    private ContentsListController contentsListController;

    // Retained data
    private IssueRubric issueRubric;

    // Factory method
    public static ContentsListFragment newInstance(String rubricId) {

        ContentsListFragment contentsListFragment = new ContentsListFragment();

        Bundle arguments = new Bundle();
        // The id goes through the arguments bundle, so it is still there when the framework
        // recreates the fragment with its no-argument constructor.
        arguments.putString("rubricId", rubricId);
        contentsListFragment.setArguments(arguments);

        return contentsListFragment;

    }

    // Lifecycle methods
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        contentsListController.fillCoverAdaptersWithData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        String rubricId = getArguments().getString("rubricId");
        this.issueRubric = GenericMagDataHolder.getSharedInstance().getRubricById(rubricId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentsGridView gridView = new ContentsGridView(getContext());
        // A new controller is made for each view; its content ids come from the rubric resolved in
        // onCreate.
        contentsListController = new ContentsListController(gridView);
        contentsListController.setContentIdsList(issueRubric.getRelatedContentIdsList());

        return gridView;
    }

    // Event handling
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event) {
        // Newly loaded issue data can extend the loaded prefix, so the whole cover list is
        // rebuilt.
        contentsListController.fillCoverAdaptersWithData();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        contentsListController.refreshCoversListWithEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An analytics tag is sent each time the page resumes.
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();

    }
}
