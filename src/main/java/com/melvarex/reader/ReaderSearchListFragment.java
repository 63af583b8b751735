/*
 * Shows a full-screen dialog that lists every snippet found for a keyword from an issue's index
 * file, so the user can jump to a page. A retained ListSearchDataHolder fragment parses the index
 * on a background AsyncTask into a keyword list and a keyword → page index → snippet map. When
 * parsing ends, the worker posts a WorkerEvent that this fragment receives on the main thread and
 * then binds. The user picks a suggested keyword and may narrow it with filter text that must
 * contain that keyword; both strings are stored in the default SharedPreferences and restored when
 * the dialog next opens. Tapping a result opens the page, starts a paged search over all result
 * pages and closes the dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.events.WorkerEvent;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSearchListFragment extends AppCompatDialogFragment {

    /**
     * Preference key for the last filter text, which is restored into the search field.
     */
    static final String FILTERED_KEYWORD_PREF_NAME = "filtered_keyword";
    /**
     * Preference key for the last chosen keyword, used to look up results on reopen.
     */
    static final String SUGGESTED_KEYWORD_PREF_NAME = "suggested_keyword";

    private ReaderSearchListView readerSearchListView;
    private ListSearchDataHolder listSearchDataHolder;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Key into resultsMap; set only by picking a suggestion or by restoring from preferences.
     */
    private String selectedSuggestion;
    /**
     * Text that each snippet must contain to be listed; it equals or extends selectedSuggestion.
     */
    private String filteredSuggestion;
    /**
     * Reused list that is cleared and refilled for each search; positions in it match the rows
     * shown, which onResultClickedAtIndex relies on.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> adaptersList;
    private ReaderViewController readerViewController;
    private ReaderDataHolder readerDataHolder;
    private ReaderSearchListView.ReaderSearchListViewCallback readerSearchListViewCallback =
            new ReaderSearchListView.ReaderSearchListViewCallback() {

        private List<Integer> getSearchResultPages() {
            // A LinkedHashSet drops repeated pages and sorting makes them ascending, e.g. result
            // pages 7, 3, 7, 1 become [1, 3, 7].
            Set<Integer> searchResultPages = new LinkedHashSet<>();
            for (ReaderSearchListItemView.ReaderSearchListItemViewAdapter itemViewAdapter : adaptersList) {
                searchResultPages.add(itemViewAdapter.pageNumber);
            }
            List<Integer> searchResultPagesList = new ArrayList<>(searchResultPages);
            Collections.sort(searchResultPagesList);

            return searchResultPagesList;
        }

        @Override
        public void onKeywordFilterChanged(String keywordFilter) {
            // An empty filter clears the list but keeps the saved preferences.
            if (Utils.isEmptyString(keywordFilter)) {
                readerSearchListView.clearResults();
                return;
            }

            // The filter is applied only if it contains the chosen keyword, ignoring case: with
            // "mars" chosen, "Mars rover" is accepted, while "rover" is ignored and the earlier
            // results stay.
            if (!keywordFilter.toLowerCase().contains(selectedSuggestion.toLowerCase())) {
                return;
            }

            filteredSuggestion = keywordFilter;
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);

            preferencesEditor
                    .putString(FILTERED_KEYWORD_PREF_NAME, filteredSuggestion)
                    .apply();
        }

        @Override
        public void onKeywordSuggestionSelected(String keyword) {
            // Picking a suggestion resets the filter to the keyword itself, so every snippet for
            // it qualifies.
            selectedSuggestion = keyword;
            filteredSuggestion = keyword;
            fillViewWithSearchResultForKeyword(selectedSuggestion, selectedSuggestion);

            preferencesEditor.putString(SUGGESTED_KEYWORD_PREF_NAME, selectedSuggestion).apply();
        }

        @Override
        public void onResultClickedAtIndex(int index) {
            // The index is a position in adaptersList because the view was bound to that same
            // list.
            readerViewController.goToPage(adaptersList.get(index).pageNumber);

            // Assumes the host activity is a ReaderActivity.
            ReaderActivity readerActivity = (ReaderActivity) getActivity();
            readerActivity.getReaderRootView().setReaderSearchViewVisibleWithFocus(true, false);
            // The paged search looks only for the filter text and only in the pages that currently
            // have results.
            readerActivity.getReaderSearchViewController().launchPagedSearchForKeywordsInPages(
                    Collections.singletonList(filteredSuggestion),
                    getSearchResultPages());
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(filteredSuggestion);

            dismiss();
        }

        @Override
        public void onSearchTextCleared() {
            readerSearchListView.clearResults();
            // Both keys are removed so bindDataToView restores nothing on the next open.
            preferencesEditor.remove(SUGGESTED_KEYWORD_PREF_NAME).apply();
            preferencesEditor.remove(FILTERED_KEYWORD_PREF_NAME).apply();
        }
    };

    /**
     * Runs both directly and after the parse-done event. A saved search is restored only when a
     * keyword was saved and the search field is empty, so text the user has already typed is not
     * overwritten.
     */
    private void bindDataToView() {
        readerSearchListView.bindAutoCompleteData(listSearchDataHolder.keywords);

        selectedSuggestion = userPrefs.getString(SUGGESTED_KEYWORD_PREF_NAME, "");
        filteredSuggestion = userPrefs.getString(FILTERED_KEYWORD_PREF_NAME, "");
        if (!Utils.isEmptyString(selectedSuggestion)
                && readerSearchListView.isAutoCompleteTextViewEmpty()) {
            readerSearchListView.setSearchKeyword(filteredSuggestion);
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
        }
    }

    /**
     * Results are looked up by exact keyword, since resultsMap is a TreeMap keyed on the raw
     * keyword string. If the keyword has no entry, the method returns after clearing the list
     * without calling bindSearchResults.
     */
    private void fillViewWithSearchResultForKeyword(String keyword, String filteredKeyword) {
        if (!adaptersList.isEmpty()) {
            adaptersList.clear();
        }

        Map<Integer, List<String>> resultInPagesMap = listSearchDataHolder.resultsMap.get(keyword);
        if (resultInPagesMap == null) {
            return;
        }

        for (Map.Entry<Integer, List<String>> pageNumberResultEntry : resultInPagesMap.entrySet()) {
            int pageNumber = pageNumberResultEntry.getKey();

            for (String result : pageNumberResultEntry.getValue()) {
                ReaderSearchListItemView.ReaderSearchListItemViewAdapter readerSearchListItemViewAdapter =
                    new ReaderSearchListItemView.ReaderSearchListItemViewAdapter();

                // Page numbers here are zero-based, because the worker subtracted 1 when it parsed
                // them.
                readerSearchListItemViewAdapter.thumbFilePath = readerDataHolder
                        .getThumbnailPathAtIndex(pageNumber);
                readerSearchListItemViewAdapter.pageNumber = pageNumber;

                try {
                    // Escape every "%" not followed by "s" so that only "%s" is a format specifier
                    String formattedResult =  String.format(result.replaceAll("%(?!s)", "%%"),
                            keyword);
                    // Snippets that lack the filter text after formatting are skipped and get no
                    // row.
                    if (!formattedResult.toLowerCase().contains(filteredKeyword.toLowerCase())) {
                        continue;
                    }
                    readerSearchListItemViewAdapter.context = styleKeywordInText(
                            filteredKeyword, formattedResult);
                } catch (Exception e) {
                    readerSearchListItemViewAdapter.context = new SpannableStringBuilder(result);
                }

                adaptersList.add(readerSearchListItemViewAdapter);
            }
        }

        readerSearchListView.bindSearchResults(adaptersList);
    }

    /**
     * Handles three cases: a parse still running, data already in memory, and nothing loaded yet,
     * in which case a parse is started.
     */
    private void loadDataFromStorage() {
        // A parse still in progress binds through its WorkerEvent when done.
        if (listSearchDataHolder.isLoading()) {
            return;
        }

        if (!listSearchDataHolder.resultsMap.isEmpty()) {
            bindDataToView();
            return;
        }

        // The index file lives in the issue's root folder.
        String metaFilePath = readerDataHolder.getIssueRootPath() + File.separatorChar + "indexes.idx";
        listSearchDataHolder.loadDataFromStorageAtFilePath(metaFilePath);
    }

    public static ReaderSearchListFragment newInstance() {
        return new ReaderSearchListFragment();
    }

    private void startListSearchDataHolder() {
        // A holder kept from an earlier activity instance is found by its tag and reused, so
        // parsed data and a running parse survive recreation.
        listSearchDataHolder = (ListSearchDataHolder) getActivity().getSupportFragmentManager()
                .findFragmentByTag(
                        ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG);

        if (listSearchDataHolder == null) {
            // Otherwise the static instance, with new empty collections, is added;
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved.
            listSearchDataHolder = ListSearchDataHolder.getListSearchDataHolder();
            getActivity().getSupportFragmentManager().beginTransaction().add(listSearchDataHolder,
                    ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    private SpannableStringBuilder styleKeywordInText(String keyword, String text) {
        // Only the first case-insensitive match is styled white and bold; callers check for a
        // match first, because indexOf would give -1 and setSpan would then throw.
        int keywordStartIndex = text.toLowerCase().indexOf(keyword.toLowerCase());
        int keywordEndIndex = keywordStartIndex + keyword.length();

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), keywordStartIndex,
                keywordEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), keywordStartIndex,
                keywordEndIndex,  Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableStringBuilder;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters: the view callback and preferences must exist before loadDataFromStorage,
        // which may call bindDataToView at once, and startListSearchDataHolder must set the holder
        // before it is used.
        super.onActivityCreated(savedInstanceState);

        readerViewController = (ReaderViewController) getActivity()
                .getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        // The root of reader_search_list_layout must be a ReaderSearchListView.
        readerSearchListView = (ReaderSearchListView) getView();
        readerSearchListView.setReaderSearchListViewCallback(readerSearchListViewCallback);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = userPrefs.edit();

        startListSearchDataHolder();
        loadDataFromStorage();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog has no frame and uses a full-screen theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        // Registered here and unregistered in onDestroy, so parse-done events are received for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Starts non-null so the lowercase check in onKeywordFilterChanged cannot fail before a
        // suggestion is picked or restored.
        selectedSuggestion = "";
        adaptersList = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        // The slide animation is set on the dialog window's attributes, not on the fragment.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_search_list_layout, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent event) {
        // Other WorkerEvents share the bus, so only this task's id triggers a bind.
        if (TextUtils.equals(event.getTaskId(), ListSearchDataHolder.LIST_SEARCH_TASK_ID)) {
            bindDataToView();
        }
    }

    /**
     * Fills collections owned by ListSearchDataHolder from a background thread; withKeywords and
     * withResultsMap must be called before execution, because the constructor sets only the file
     * path.
     */
    private static class ListSearchWorker extends AsyncTask<Void, Void, Void> {

        private String filePath;
        private List<String> keywords;
        private Map<String, Map<Integer, List<String>>> resultsMap;

        private ListSearchWorker(String filePath) {
            this.filePath = filePath;
        }

        private ListSearchWorker withKeywords(List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        private ListSearchWorker withResultsMap(Map<String, Map<Integer, List<String>>> resultsMap) {
            this.resultsMap = resultsMap;
            return this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String readContent = GenericFileUtils.readFileFromExternalStorage(filePath);
                JSONObject jObject = new JSONObject(readContent);
                // Top-level names are the keywords; each keyword's value is an object that maps
                // page-number strings to arrays of snippet templates.
                JSONArray searchKeywordsArray = jObject.names();

                for (int i = 0; i < searchKeywordsArray.length(); i ++) {
                    String keyword = searchKeywordsArray.getString(i);
                    keywords.add(keyword);

                    JSONObject keywordPages = jObject.getJSONObject(keyword);
                    JSONArray pageNumbersArray = keywordPages.names();
                    Map<Integer, List<String>> numberResultsInPages = new ArrayMap<>();

                    // A keyword whose object has no names has no pages, and it is still stored,
                    // with an empty map.
                    for (int index = 0; pageNumbersArray != null && index < pageNumbersArray.length(); index ++) {
                        String pageNumber = pageNumbersArray.getString(index);
                        JSONArray resultsArray = keywordPages.getJSONArray(pageNumber);
                        List<String> resultsInPage = new ArrayList<>();

                        for (int resultIndex = 0; resultIndex < resultsArray.length(); resultIndex ++) {
                            resultsInPage.add(resultsArray.getString(resultIndex));
                        }

                        // Page strings are one-based, so "12" is stored under page index 11.
                        int pageIndex = Integer.parseInt(pageNumber) - 1;
                        numberResultsInPages.put(pageIndex, resultsInPage);
                    }

                    resultsMap.put(keyword, numberResultsInPages);
                }

            } catch (JSONException | IOException | NumberFormatException e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, whether or not parsing succeeded.
            EventBus.getDefault().post(new WorkerEvent(ListSearchDataHolder.LIST_SEARCH_TASK_ID));
        }
    }

    /**
     * A view-less fragment retained across configuration changes, which owns the parsed data and
     * the worker that fills it.
     */
    public static class ListSearchDataHolder extends Fragment {

        private static final String LIST_SEARCH_DATA_HOLDER_TAG =
                "list_search_data_holder_fragment";
        private static final String LIST_SEARCH_TASK_ID = "list_search_task";
        /**
         * One static instance is reused across calls to getListSearchDataHolder.
         */
        private static ListSearchDataHolder listSearchDataHolder;
        private List<String> keywords = new ArrayList<>();
        private Map<String, Map<Integer, List<String>>> resultsMap = new TreeMap<>();
        private ListSearchWorker listSearchWorker;

        private boolean isLoading() {
            // True from the time a worker is created until AsyncTask marks it FINISHED, which
            // happens only after onPostExecute has returned.
            return listSearchWorker != null
                    && listSearchWorker.getStatus() != AsyncTask.Status.FINISHED;
        }

        public static ListSearchDataHolder getListSearchDataHolder() {
            if (listSearchDataHolder == null) {
                listSearchDataHolder = new ListSearchDataHolder();
            }

            // Each call swaps in new empty collections, so data loaded earlier is no longer
            // reachable through this holder.
            listSearchDataHolder.keywords = new ArrayList<>();
            listSearchDataHolder.resultsMap = new TreeMap<>();

            return listSearchDataHolder;
        }

        private void loadDataFromStorageAtFilePath(String filePath) {
            if (isLoading()) {
                return;
            }

            // No worker is queued or running here, so the collections can be cleared safely.
            if (!keywords.isEmpty()) {
                keywords.clear();
            }

            if (!resultsMap.isEmpty()) {
                resultsMap.clear();
            }

            listSearchWorker = new ListSearchWorker(filePath).withKeywords(keywords)
                    .withResultsMap(resultsMap);
            // THREAD_POOL_EXECUTOR lets this parse run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            listSearchWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retaining the instance keeps keywords, resultsMap and listSearchWorker alive when
            // the activity is recreated.
            setRetainInstance(true);
        }
    }
}
