/*
 * Shows the saved bookmarks in a grid, grouped under one header per issue, and lets the user open
 * or delete them. loadBookmarks asks BookmarksManager to load from storage and then calls
 * refreshAdapters. refreshAdapters drops bookmarks whose issue is no longer on local storage,
 * saves if any were dropped, and builds a flat list of header and bookmark cells for
 * BookmarksView. Clicks arrive as positions in that flat list and are mapped back to bookmark
 * positions by subtracting the headers before them. Bookmarks are loaded in onViewCreated and
 * again on every onResume.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BookmarksFragment extends Fragment {

    // UI components
    private BookmarksView bookmarksView;

    // Data structures
    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksManager bookmarksManager;

    // Callbacks
    private BookmarksView.BookmarksViewCallback bookmarksViewCallback = new BookmarksView.BookmarksViewCallback() {
        // Converts a grid position into a bookmarks-list position, or returns -1 for a header.
        // Every header up to rawIndex is counted. For the flat list [H, B0, B1, H, B2], rawIndex 4
        // has two headers at or before it, so it maps to 2.
        private int getBookmarkRealIndex(int rawIndex) {
            boolean isSectionHeader = bookmarksView.getBookmarkItemViewAdapterList().get(rawIndex).isHeader;

            if (isSectionHeader) {
                return -1;
            }

            int sectionHeaderCounter = 0;
            for (int i = 0; i <= rawIndex; i++) {
                if (bookmarksView.getBookmarkItemViewAdapterList().get(i).isHeader) {
                    sectionHeaderCounter ++;
                }
            }

            return rawIndex - sectionHeaderCounter;

        }

        @Override
        public void onBookmarkClickedAtIndex(int rawIndex) {
            int realIndex = getBookmarkRealIndex(rawIndex);

            if (realIndex == -1) {
                return;
            }

            Bookmark bookmark = bookmarksManager.getBookmarksList().get(realIndex);
            // The issue is looked up by the bookmark's content id and opened at the stored
            // zero-based page.
            Issue issue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            new ReadIssueAction(getContext()).execute(issue, bookmark.pageNumber);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int rawIndex) {
            int realIndex = getBookmarkRealIndex(rawIndex);

            if (realIndex == -1) {
                return;
            }

            // The grid is rebuilt straight away so grid positions match the shortened list before
            // the change is written to storage.
            bookmarksManager.removeBookmarkAtPosition(realIndex);
            refreshAdapters();

            bookmarksManager.saveBookmarksData(getContext());
        }
    };

    // Helper methods
    private String getThumbFilePathAtIndex(String issueStoragePath, int thumbIndex) {

        // Thumbnails sit in a thumbCache folder inside the issue's storage path, one .bin file per
        // page index; for example, page 3 gives <path>/thumbCache/3.bin. Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%s/thumbCache/%d.bin", issueStoragePath, thumbIndex);

    }

    private void loadBookmarks() {
        // The grid is rebuilt in the completion runnable, not after this call returns.
        bookmarksManager.loadBookmarksFromStorage(getContext(), new Runnable() {
            @Override
            public void run() {
                refreshAdapters();
            }
        });
    }

    private boolean performBookmarksCleanup() {
        // An explicit iterator lets bookmarks be removed from the manager's list while walking it,
        // without a ConcurrentModificationException.
        Iterator<Bookmark> iterator = bookmarksManager.getBookmarksList().iterator();
        boolean bookmarkRemoved = false;

        while (iterator.hasNext()) {
            Bookmark each = iterator.next();
            Issue issue = genericMagDataHolder.getIssueByContentId(each.contentId);

            if (!LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
                iterator.remove();
                bookmarkRemoved = true;
            }
        }

        return bookmarkRemoved;
    }

    private void refreshAdapters() {
        List<BookmarkItemView.BookmarkItemViewAdapter> adaptersList = new ArrayList<>();
        String previousContentId = "";
        // Cleanup runs before the cells are built, so no header or cell points at an issue that is
        // no longer stored.
        boolean needsToBeSaved = performBookmarksCleanup();

        if (needsToBeSaved) {
            bookmarksManager.saveBookmarksData(getActivity());
        }

        // Fill bookmarks with content
        for (int i = 0; i < bookmarksManager.getBookmarksList().size(); i++) {
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(i);
            BookmarkItemView.BookmarkItemViewAdapter adapter = new BookmarkItemView.BookmarkItemViewAdapter();
            Issue currentIssue = genericMagDataHolder.getIssueByContentId(bookmark.contentId);

            // When the content id changes, a header cell is added and i is decremented, so the
            // same bookmark is processed again on the next pass and now gets its own cell.
            // Bookmarks A1, A2, B1 give header A, A1, A2, header B, B1. A header is added at each
            // change of content id, so an A bookmark placed after B would get a second A header.
            if (TextUtils.equals(previousContentId, bookmark.contentId)) {
                // The current and the previous bookmarks belong to the same issue, so we just add a simple cell
                adapter.isHeader = false;
                adapter.thumbFilePath = getThumbFilePathAtIndex(currentIssue.getLocalStoragePath(), bookmark.pageNumber);
                adapter.label = bookmark.label;
                // Page numbers are shown one-based; the thumbnail lookup above uses the stored
                // zero-based page.
                adapter.pageNumber = bookmark.pageNumber + 1;
            } else {
                // The current and the previous bookmarks are not the same, it means we add a header.
                adapter.isHeader = true;
                // The header uses the thumbnail of page 0 as the issue's picture.
                adapter.thumbFilePath = getThumbFilePathAtIndex(currentIssue.getLocalStoragePath(), 0);
                adapter.label = currentIssue.issueName;
                previousContentId = bookmark.contentId;
                i --;
            }

            adaptersList.add(adapter);
        }

        // Set adapter to the gridview
        bookmarksView.fillContentsGridViewWithData(adaptersList);

    }

    // Lifecycle methods
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bookmarksView = (BookmarksView)inflater.inflate(R.layout.bookmarks_layout, container, false);

        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        return bookmarksView;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadBookmarks();

        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager is assigned before the first load; onResume later reloads through the same
        // instance.
        bookmarksManager = BookmarksManager.getBookmarksManager();
        loadBookmarks();

    }
}
