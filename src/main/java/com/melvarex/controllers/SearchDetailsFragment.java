/*
 * Shows a bottom sheet of page thumbnails for one issue, found by content id in
 * GenericMagDataHolder, for the pages passed to newInstance. Tapping a thumbnail opens an
 * ExtractsSlideshowFragment of high-resolution extracts at that position, and the details button
 * hands the issue to OnIssueAction. onViewCreated builds the extract list and the thumbnail
 * adapters in one loop, so a clicked index points at the matching extract. extractList is created
 * in onCreate, which runs before onViewCreated reads it.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.SearchDetailsView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchDetailsFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static String PAGES_LIST = "pages_list";
    private static String CONTENT_ID = "content_id";

    private SearchDetailsView searchDetailsView;
    private Issue selectedIssue;
    /**
     * Kept parallel to the thumbnails shown, and passed whole to the slideshow so it can page
     * through every extract.
     */
    private ArrayList<ExtractsSlideshowFragment.IssueExtract> extractList;
    private List<Integer> pagesList;

    /**
     * Set on the view in onCreateView; both handlers read state that onViewCreated fills in.
     */
    private SearchDetailsView.SearchDetailsViewCallback searchDetailsViewCallback = new SearchDetailsView.SearchDetailsViewCallback() {

        @Override
        public void onDetailsButtonClicked() {
            new OnIssueAction(getActivity()).actionPerformedOnCover(selectedIssue);
        }

        // The index is a position in the shown list, which is also the position in extractList
        // because both are filled in the same order.
        @Override
        public void onItemClickedAtIndex(int index) {

            Bundle extractsSlideshowFragmentBundle = new Bundle();
            extractsSlideshowFragmentBundle.putSerializable("extracts_list",extractList);
            extractsSlideshowFragmentBundle.putInt("extract_position",index);

            // The slideshow is shown through the activity's fragment manager, not this fragment's
            // child manager, so it appears as its own dialog.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ExtractsSlideshowFragment extractsSlideshowFragment = ExtractsSlideshowFragment.newInstance();
            extractsSlideshowFragment.setArguments(extractsSlideshowFragmentBundle);

            extractsSlideshowFragment.show(ft,"extracts_fragment");
        }
    };

    public static SearchDetailsFragment newInstance(String contentId, List<Integer> pages) {

        SearchDetailsFragment fragment = new SearchDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT_ID,contentId);
        // The cast means callers must pass an ArrayList; any other List type throws
        // ClassCastException here.
        bundle.putIntegerArrayList(PAGES_LIST, (ArrayList<Integer>) pages);

        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, while the view may be rebuilt several times.
        extractList = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog d = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The sheet opens fully expanded rather than in the default peek height.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the container id the Material BottomSheetDialog puts its
                // content in.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return d;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root of search_details_layout must be a SearchDetailsView, or this cast fails.
        searchDetailsView = (SearchDetailsView) inflater.inflate(R.layout.search_details_layout,container,false);
        searchDetailsView.setSearchDetailsViewCallback(searchDetailsViewCallback);

        return searchDetailsView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing id falls back to an empty string before the lookup.
        String selectedContentId = getArguments().getString(CONTENT_ID,"");
        pagesList = getArguments().getIntegerArrayList(PAGES_LIST);

        // Clearing stops a recreated view from appending a second copy of each extract.
        if (!extractList.isEmpty()) {
            extractList.clear();
        }

        selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(selectedContentId);

        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdapters = new ArrayList<>();
        for (int pageIndex : pagesList) {

            String HDExtractURL = Utils.getHDThumbUrlForIssueAtPageIndex(selectedIssue, pageIndex);

            // The label is 1-based: pageIndex 4 gives number 5 in the page_number format.
            ExtractsSlideshowFragment.IssueExtract issueExtract = new ExtractsSlideshowFragment.IssueExtract(HDExtractURL, String.format(Locale.getDefault(), getString(R.string.page_number), pageIndex+ 1));
            extractList.add(issueExtract);

            IssueCoverView.IssueCoverViewAdapter adapter = new IssueCoverView.IssueCoverViewAdapter();
            // The grid uses the small thumbnail, while the extract above carries the HD URL for
            // the slideshow.
            adapter.coverURL = Utils.getSmallThumbUrlForIssueAtPageIndex(selectedIssue, pageIndex);
            adapter.title = issueExtract.getLabel();
            coverViewAdapters.add(adapter);
        }

        searchDetailsView.fillViewWithData(coverViewAdapters);
    }
}
