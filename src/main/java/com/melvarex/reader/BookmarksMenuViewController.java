/*
 * Connects the bookmarks panel to the shared bookmark store and the reader state. The constructor
 * registers this object's callback with the panel. An addition turns the current page into a
 * Bookmark, stores and saves it, appends a row and sends an analytics tag; a removal deletes the
 * bookmark from the store and from the panel by the same position. configureBookmarksManager loads
 * saved bookmarks and, once loading completes, rebuilds the panel's rows from the bookmarks whose
 * content id matches the open issue.
 */
package com.melvarex.reader;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Bookmark;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.BookmarksMenuView.BookmarksMenuViewCallback;
import com.melvarex.reader.ReaderBookmarkItemView.ReaderBookmarkViewAdapter;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class BookmarksMenuViewController
{
    private BookmarksMenuView bookmarksMenuView;
    private BookmarksManager bookmarksManager;
    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;

    private String idForPublisher;

    /**
     * Held in a field because the panel keeps only a weak reference to it; this controller's
     * lifetime keeps it alive.
     */
    private BookmarksMenuViewCallback bookmarksMenuViewCallback = new BookmarksMenuViewCallback()
    {
        @Override
        public void onAddBookmarkButtonClicked(String label)
        {
            // An empty label falls back to the localized default bookmark name.
            if(Utils.isEmptyString(label))
            {
                label = bookmarksMenuView.getContext().getString(R.string.new_bookmark);
            }

            int currentPageIndex = readerViewController.getCurrentPageIndex();

            // -1 means there is no current page, so nothing is stored or shown.
            if(currentPageIndex == -1)
            {
                return;
            }

            if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
            {
                // Right-to-left issues are stored by their left-to-right index: with 100 pages,
                // index 0 becomes 99 and index 99 becomes 0.
                currentPageIndex = readerDataHolder.getDocumentPagesCount() - currentPageIndex - 1;
            }

            Bookmark bookmark = new Bookmark(readerDataHolder.getIssueContentId(), label, currentPageIndex);

            bookmarksManager.addBookmark(bookmark);
            bookmarksMenuView.addBookmarksViewAdapterToList(getBookmarkViewAdapter(bookmark));

            bookmarksManager.saveBookmarksData(bookmarksMenuView.getContext());

            // The page sent is the stored index, so it is the mirrored one for right-to-left
            // issues.
            AnalyticTag tag = AnalyticTag.newInstance("favori_ajouté");
            tag.addParameter("code", idForPublisher);
            tag.addParameter("contentId" , bookmark.contentId);
            tag.addParameter("page", Integer.toString(currentPageIndex));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);

        }

        @Override
        public void onRemoveBookmarkButtonClicked(int pageNumber)
        {
            // The value is a row position, which indexes the manager's list for this issue, not
            // its list of every issue.
            bookmarksManager.removeBookmark(bookmarksManager.getBookmarksListForContentId(readerDataHolder.getIssueContentId()).get(pageNumber));
            // The row is removed at the same position as the bookmark so the panel's rows and the
            // issue's bookmarks stay aligned.
            bookmarksMenuView.removeBookmarksViewAdapterAtIndex(pageNumber);

            bookmarksManager.saveBookmarksData(bookmarksMenuView.getContext());
        }
    };

    public BookmarksMenuViewController(BookmarksMenuView bookmarksMenuView)
    {
        this.bookmarksMenuView = bookmarksMenuView;
        bookmarksManager = BookmarksManager.getBookmarksManager();
        this.bookmarksMenuView.setBookmarksMenuViewCallback(bookmarksMenuViewCallback);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        readerViewController = ReaderViewController.getReaderViewControllerInstance();
    }

    /**
     * Keeps only the open issue's bookmarks, in the store's order, and replaces every row in the
     * panel with them.
     */
    private void fillBookmarkViewAdaptersFromModel()
    {
        List<ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList = new ArrayList<>();

        for (Bookmark bookmark: bookmarksManager.getBookmarksList())
        {
            if(TextUtils.equals(readerDataHolder.getIssueContentId(), bookmark.contentId))
            {
                readerBookmarkViewAdapterList.add(getBookmarkViewAdapter(bookmark));
            }
        }

        bookmarksMenuView.fillViewWithData(readerBookmarkViewAdapterList);
    }

    @NonNull
    private ReaderBookmarkViewAdapter getBookmarkViewAdapter(Bookmark bookmark)
    {
        ReaderBookmarkViewAdapter viewAdapter = new ReaderBookmarkViewAdapter();
        viewAdapter.label = bookmark.label;
        viewAdapter.pageNumber = bookmark.pageNumber;
        // The thumbnail is looked up with the stored page index, which for right-to-left issues is
        // the mirrored one.
        viewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);

        return viewAdapter;
    }

    /**
     * Rows are filled only in the completion runnable, so the panel shows bookmarks once loading
     * has finished.
     */
    public void configureBookmarksManager()
    {
        bookmarksManager = BookmarksManager.getBookmarksManager();
        bookmarksManager.loadBookmarksFromStorage(bookmarksMenuView.getContext(), new Runnable()
        {
            @Override
            public void run()
            {
                fillBookmarkViewAdaptersFromModel();
            }
        });
    }

    public void setIdForPublisher(String idForPublisher)
    {
        this.idForPublisher = idForPublisher;
    }
}
