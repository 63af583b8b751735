/*
 * Full-screen dialog that lists, adds, opens and removes bookmarks for the issue being read.
 * onCreate fetches the shared BookmarksManager and ReaderDataHolder, and onActivityCreated finds
 * the reader controller fragment, the issue content id and the root ReaderBookmarksView, then
 * fills the list once bookmarks are loaded from storage. Adding or removing a bookmark updates the
 * manager, the view and storage together. In right-to-left reading, page indices are mirrored
 * between the controller and the stored bookmarks.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderBookmarksFragment extends DialogFragment {
    private ReaderBookmarksView readerBookmarksView;

    private ReaderViewController readerViewController;
    private ReaderDataHolder readerDataHolder;
    private BookmarksManager bookmarksManager;
    private String contentId;

    private ReaderBookmarksView.ReaderBookmarksViewCallback readerBookmarksViewCallback = new ReaderBookmarksView.ReaderBookmarksViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String label) {
            if (Utils.isEmptyString(label))
                label = getString(R.string.new_bookmark);
            int currentPageNumber = readerViewController.getCurrentPageIndex();
            // -1 from the controller means no current page, so no bookmark is made.
            if (currentPageNumber == -1)
                return;
            // The index of the current page depends on the reading direction
            // While it stays the same for left to right reading
            // The real page index actually depends on the total number of pages
            // in the magazine when reading right to left
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                currentPageNumber = readerDataHolder.getDocumentPagesCount() - currentPageNumber - 1;
            Bookmark bookmark = new Bookmark(contentId, label, currentPageNumber);
            bookmarksManager.addBookmark(bookmark);
            // The new item is appended to the view, keeping its order in line with the manager's
            // list for this content id, which the index-based callbacks rely on.
            readerBookmarksView.addBookmarksViewAdapterToList(getBookmarkViewAdapter(bookmark));
            bookmarksManager.saveBookmarksData(getContext());
            // Passes a one-based page number, e.g. stored index 16 is reported as 17.
            ReaderEventsManager.getReaderEventsManager().tagBookmarkCreated(++currentPageNumber);
        }

        @Override
        public void onBookmarkClickedAtIndex(int index) {
            // The view index is read against this issue's bookmark list, then mirrored back for
            // right-to-left: stored 16 of 20 pages becomes controller index 3.
            int pageIndex = bookmarksManager.getBookmarksListForContentId(contentId).get(index).pageNumber;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
            readerViewController.goToPage(pageIndex);
            // Closes the dialog once the reader has been sent to the page.
            dismiss();
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int index) {
            // The view index counts only this issue, so the bookmark is taken from this issue's list.
            bookmarksManager.removeBookmark(bookmarksManager.getBookmarksListForContentId(contentId).get(index));
            readerBookmarksView.removeBookmarksViewAdapterAtIndex(index);
            bookmarksManager.saveBookmarksData(getContext());
        }
    };

    private void fillViewAdaptersFromModel() {
        List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> list = new ArrayList<>();
        // Keeps only bookmarks whose content id matches the current issue, in the manager's order.
        for (Bookmark bookmark : bookmarksManager.getBookmarksList()) {
            if (TextUtils.equals(contentId, bookmark.contentId))
                list.add(getBookmarkViewAdapter(bookmark));
        }
        readerBookmarksView.fillViewWithData(list);
    }

    private ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter getBookmarkViewAdapter(Bookmark bookmark) {
        ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter readerBookmarkItemViewAdapter = new ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter();
        readerBookmarkItemViewAdapter.label = bookmark.label;
        readerBookmarkItemViewAdapter.pageNumber = bookmark.pageNumber;
        // The thumbnail is looked up with the stored page number, not with the mirrored reader
        // index.
        readerBookmarkItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);
        return readerBookmarkItemViewAdapter;
    }

    /**
     * Takes no arguments; the issue and the controller are found from the host activity later.
     */
    public static ReaderBookmarksFragment newInstance() {
        return new ReaderBookmarksFragment();
    }



    // Fragment Lifecycle
    // ======================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the host to hold a ReaderViewController in reader_fragment_layout and to be a
        // ReaderActivity; the layout root must be a ReaderBookmarksView.
        readerViewController = (ReaderViewController) getActivity().getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerBookmarksView = (ReaderBookmarksView) getView();
        contentId = ((ReaderActivity)getActivity()).getIssueContentId();
        readerBookmarksView.setReaderBookmarksViewCallback(readerBookmarksViewCallback);
        // The list is filled only when the Runnable runs, after bookmarks are loaded, so the
        // callback is set first to handle taps on it.
        bookmarksManager.loadBookmarksFromStorage(getContext(), new Runnable() {
            @Override
            public void run() {
                fillViewAdaptersFromModel();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // Both are shared singletons, set here so the callbacks and onActivityCreated can use
        // them.
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        // Sets the slide animation on the dialog window before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_bookmarks_layout, container, false);
    }

}
