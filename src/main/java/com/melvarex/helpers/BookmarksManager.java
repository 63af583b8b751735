/*
 * Keeps one in-memory list of bookmarks shared by the whole app and persists it as an encrypted
 * JSON array. loadBookmarksFromStorage reads the file asynchronously and rebuilds the list sorted
 * by content id. The add and remove methods change memory only, until saveBookmarksData writes the
 * whole list back. Load and save both pick the file name from the current sign-in state, so
 * bookmarks saved under one account are not seen under another.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager {
    private static BookmarksManager bookmarksManager = null;
    /**
     * getBookmarksList hands out this very list, so changes made by callers alter the stored
     * bookmarks too.
     */
    private List<Bookmark> bookmarksList = new ArrayList<>();

    /**
     * private constructor to avoid client applications from using constructor
     */
    private BookmarksManager() {
    }

    /**
     * Clears the list, then refills it; if an entry fails to parse, the entries read before it
     * stay in the list and the sort is skipped.
     */
    private void fillBookmarksListFromJSON(JSONArray jsonArray) {

        if (!bookmarksList.isEmpty()) {
            bookmarksList.clear();
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject nodeJSONObject = jsonArray.getJSONObject(i);

                Bookmark nodeBookmarksObject = new Bookmark();
                nodeBookmarksObject.fillObjectFromJSON(nodeJSONObject);
                bookmarksList.add(nodeBookmarksObject);
            }

            // sort the list by content id
            Collections.sort(bookmarksList, new Comparator<Bookmark>() {
                @Override
                public int compare(final Bookmark object1, final Bookmark object2) {
                    // Plain String order, not numeric: ids "10" and "9" sort with "10" first.
                    return object1.contentId.compareTo(object2.contentId);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private String getBookmarksFileName() {
        CorporateData cd = SecureDataHandler.getSecureDataHandler().getCorporateData();
        String bookmarksFileName;
        CorporateData.CorporateAccount currentlySignedInAccount = cd.getSignedInCorporateAccount();
        // With session protection on and an account signed in, each login gets its own file named
        // from the MD5 of the lowercased login, so logins differing only in case share a file;
        // otherwise every user shares "bookmarks".
        if (cd.isSessionProtectionEnabled() && currentlySignedInAccount.isAccountSignedIn()) {
            bookmarksFileName = String.format("bookmarks_%s", Utils.md5(currentlySignedInAccount.getCorporateLogin().toLowerCase()));
        } else
            bookmarksFileName = "bookmarks";
        return bookmarksFileName;
    }

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }

        return bookmarksManager;
    }

    private JSONArray storeBookmarksListToJSONObject() {
        JSONArray bookmarksJSONArray = new JSONArray();
        for (Bookmark bookmarks : bookmarksList) {
            bookmarksJSONArray.put(bookmarks.parseToJSON());
        }
        return bookmarksJSONArray;
    }

    /**
     * Appends without sorting; the sorted order returns only after the next load.
     */
    public void addBookmark(Bookmark bookmark) {
        bookmarksList.add(bookmark);
    }

    public void clearAllBookmarks() {
        if (!bookmarksList.isEmpty()) {
            bookmarksList.clear();
        }
    }

    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    public List<Bookmark> getBookmarksListForContentId(String contentId) {
        List<Bookmark> listOfBookmarksForContentId = new ArrayList<>();

        for (Bookmark bookmark : bookmarksList) {
            // TextUtils.equals treats two nulls as equal, so a null contentId matches bookmarks
            // whose contentId is null.
            if (TextUtils.equals(contentId, bookmark.contentId)) {
                listOfBookmarksForContentId.add(bookmark);
            }
        }

        return listOfBookmarksForContentId;
    }

    /**
     * The file name is fixed when this is called, before the read finishes; executeOnCompletion
     * must not be null, since it is run directly.
     */
    public void loadBookmarksFromStorage(Context ctx, final Runnable executeOnCompletion) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(ctx, getBookmarksFileName(), new ReadFileCallback() {
            @Override
            public void onReturnData(String bookmarksDataJSONString) {
                try {
                    // An empty file clears the list; a parse error leaves the list untouched and
                    // never runs executeOnCompletion.
                    if (Utils.isEmptyString(bookmarksDataJSONString)) {
                        clearAllBookmarks();
                        executeOnCompletion.run();
                        return;
                    }
                    JSONArray jsonArray = new JSONArray(bookmarksDataJSONString);
                    fillBookmarksListFromJSON(jsonArray);
                    executeOnCompletion.run();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The position indexes the full list, not a list from getBookmarksListForContentId; an index
     * outside 0 to size-1 throws.
     */
    public void removeBookmarkAtPosition(int selectedItemPosition) {
        bookmarksList.remove(selectedItemPosition);
    }

    /**
     * Removes this very bookmark from the full list. It is found by identity, since
     * Bookmark.equals compares labels alone.
     */
    public void removeBookmark(Bookmark bookmark) {
        for (int position = 0; position < bookmarksList.size(); position++) {
            if (bookmarksList.get(position) == bookmark) {
                bookmarksList.remove(position);
                return;
            }
        }
    }

    public void saveBookmarksData(Context context) {
        // The JSON is built now, so changes made after this call are not in the saved data, and
        // the null callback means no completion is reported.
        String bookmarksData = storeBookmarksListToJSONObject().toString();
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, getBookmarksFileName(), bookmarksData, null);
    }

}
