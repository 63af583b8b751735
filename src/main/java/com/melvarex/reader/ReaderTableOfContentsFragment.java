/*
 * Shows an issue's table of contents in a full-screen dialog and jumps the reader to a chosen
 * article. onCreate gets the helper singleton and creates the row list. onActivityCreated finds
 * the reader controller fragment and the root view, shows progress, and asks the helper to load
 * contents for the activity's issue id. When non-empty data comes back, themes are flattened into
 * header and article rows and pushed to the view. Tapping an article sends its page to the
 * controller and dismisses the dialog. The host activity must be a ReaderActivity with a
 * ReaderViewController in reader_fragment_layout.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsFragment extends DialogFragment {
    private ReaderViewController readerViewController;
    private ReaderTableOfContentsView readerTableOfContentsView;
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;
    private IssueTableContentsHelper issueTableContentsHelper;

    private ReaderTableOfContentsView.ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback = new ReaderTableOfContentsView.ReaderTableOfContentsViewCallback() {
        @Override
        public void onArticleClickedAtIndex(int index) {
            // forward to ReaderViewController
            readerViewController.goToPage(readerTableOfContentsItemViewAdapterList.get(index).pageNumber);
            dismiss();
        }
    };

    /**
     * Rebuilds the list from scratch. Each non-default theme gets a header row before its
     * articles, while default-theme articles have none; for example, a default theme with two
     * articles followed by theme X with one gives a1, a2, header X, a3.
     */
    private void fillViewAdaptersFromModel(){
        if(!readerTableOfContentsItemViewAdapterList.isEmpty()){
            readerTableOfContentsItemViewAdapterList.clear();
        }

        for(IssueTableOfContentsTheme issueTableOfContentsTheme:issueTableContentsHelper.getIssueTableOfContentsThemeList()){
            // fill header if needed
            if(!issueTableOfContentsTheme.isDefaultTheme()){
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                readerTableOfContentsItemViewAdapter.isHeader = true;
                readerTableOfContentsItemViewAdapter.theme = issueTableOfContentsTheme.themeTitle;
                readerTableOfContentsItemViewAdapterList.add(readerTableOfContentsItemViewAdapter);
            }

            // fill list with articles
            for(IssueTableOfContentsTheme.ArticleEntry articleEntry:issueTableOfContentsTheme.getArticlesList()){
                ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                readerTableOfContentsItemViewAdapter.isHeader = false;
                // Pages come in one-based and are stored zero-based for goToPage; for example,
                // page 12 becomes 11.
                readerTableOfContentsItemViewAdapter.pageNumber = articleEntry.page - 1;
                readerTableOfContentsItemViewAdapter.title = articleEntry.title;
                readerTableOfContentsItemViewAdapter.description = articleEntry.description;
                readerTableOfContentsItemViewAdapterList.add(readerTableOfContentsItemViewAdapter);
            }
        }

        // The view receives the same list instance that this method fills.
        readerTableOfContentsView.fillViewWithData(readerTableOfContentsItemViewAdapterList);
    }

    /**
     * Attaches an empty arguments bundle; no parameters are passed in.
     */
    public static ReaderTableOfContentsFragment newInstance() {
        ReaderTableOfContentsFragment readerTableOfContentsFragment = new ReaderTableOfContentsFragment();
        Bundle args = new Bundle();
        readerTableOfContentsFragment.setArguments(args);

        return readerTableOfContentsFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Finds the controller by container id; the cast fails if another fragment occupies
        // reader_fragment_layout.
        readerViewController = (ReaderViewController) getActivity().getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        // The root view must be a ReaderTableOfContentsView, as inflated in onCreateView.
        readerTableOfContentsView = (ReaderTableOfContentsView) getView();
        readerTableOfContentsView.setReaderTableOfContentsViewCallback(readerTableOfContentsViewCallback);
        readerTableOfContentsView.setProgressVisible(true);

        // load table of content
        String contentId = ((ReaderActivity)getActivity()).getIssueContentId();
        // readData is only checked for being non-empty; the rows come from the helper's theme
        // list. If the data is empty, the progress indicator stays visible.
        issueTableContentsHelper.loadTableOfContentsForContentId(contentId, new ReadFileCallback() {
            @Override
            public void onReturnData(String readData) {
                if(!Utils.isEmptyString(readData)){
                    fillViewAdaptersFromModel();
                    readerTableOfContentsView.setProgressVisible(false);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no frame and a full-screen theme; onCreateDialog then reads this theme through
        // getTheme().
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
        readerTableOfContentsItemViewAdapterList = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        Window window = dialog.getWindow();

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Sets the slide animation style on the dialog window's layout attributes.
        layoutParams.windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_table_of_contents_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves no state of its own; a new fragment builds a fresh list in onCreate and reloads
        // the contents.
        super.onSaveInstanceState(outState);
    }
}
