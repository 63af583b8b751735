/*
 * Shows the reader menu as a full-screen dialog and routes each menu action to the reader.
 * newInstance stores the menu flags in the arguments bundle. onCreate sets the dialog style and
 * fetches the shared events manager and data holder. onCreateView inflates the menu layout, and
 * onActivityCreated reads the flags back, looks up the activity, parent layout and view
 * controller, and attaches the callback to the menu view. The callback's fields are only set once
 * onActivityCreated has run. Most actions open another dialog fragment or change reader state,
 * then dismiss this menu.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

/**
 * This Fragment hosts the View, {@link ReaderMenuView}, that gives access to search, table of contents, railway,
 * bookmarks and reader display options. The "search" and "table of contents" options are displayed only if they
 * are enabled. This Fragment is hosted by the {@link ReaderActivity}.
 */
public class ReaderMenuFragment extends DialogFragment {

    /**
     * Holds all possible configuration (search, index and table of contents) for the menu view during
     * instantiation.
     */
    public static class ReaderMenuOptions {
        /**
         * newInstance copies these flags into the arguments. isSearchEnabled and
         * hasTableOfContents decide which icons the menu view shows, while documentHasIndexes
         * decides which search screen the search button opens.
         */
        public boolean isSearchEnabled;
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
    }

    /**
     * Keys for the arguments bundle, used only by newInstance and onActivityCreated.
     */
    private static final String SEARCH_ENABLED = "search_enabled";
    private static final String HAS_INDEXES = "has_indexes";
    private static final String HAS_TABLE_OF_CONTENTS = "has_table_of_contents";
    /**
     * Keys in the default shared preferences, written whenever reader options are confirmed and
     * visible to other classes in this package.
     */
    static final String TWIN_VIEW_PREF_NAME = "twin_view_activated";
    static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
    static final String SINGLE_PAGE_PREF_NAME = "single_page_activated";
    
    /**
     * Obtained once in onActivityCreated and reused for every confirmation of the reader options.
     */
    private SharedPreferences.Editor preferencesEditor;
    private ReaderActivity readerActivity;
    private ReaderParentLayout readerParentLayout;
    private ReaderViewController readerViewController;
    private ReaderMenuView readerMenuView;
    private ReaderDataHolder readerDataHolder;
    private ReaderEventsManager readerEventsManager;
    /**
     * Copied from the arguments so onSearchButtonClicked can choose a search screen without
     * rereading the bundle.
     */
    private boolean documentHasIndexes;

    public ReaderMenuFragment() {}

    /**
     * Creates a new instance of {@link ReaderMenuFragment} with bundle arguments
     * (the {@link ReaderMenuOptions} customizing the menu display).
     * @param readerMenuOptions the boolean flags (search and table of contents) that dictates which icons
     *                          are to be displayed in the menu.
     * @return a new {@link ReaderMenuFragment} instance with bundle arguments.
     */
    public static ReaderMenuFragment newInstance(ReaderMenuOptions readerMenuOptions) {
        // The options go into the arguments rather than the constructor, because the framework
        // recreates fragments through the empty constructor and restores only their arguments.
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(SEARCH_ENABLED, readerMenuOptions.isSearchEnabled);
        arguments.putBoolean(HAS_INDEXES, readerMenuOptions.documentHasIndexes);
        arguments.putBoolean(HAS_TABLE_OF_CONTENTS, readerMenuOptions.hasTableOfContents);
        readerMenuFragment.setArguments(arguments);
        return readerMenuFragment;
    }

    /**
     * Callback used to interact with the {@link ReaderMenuView} and open the different views
     * as modal dialog.
     */
    private ReaderMenuView.ReaderMenuViewCallback readerMenuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {
        @Override
        public void onBookmarksButtonClicked() {
            // The bookmarks dialog is shown on the activity's fragment manager, so it stays up
            // after this menu is dismissed.
            ReaderBookmarksFragment.newInstance().show(getActivity().getSupportFragmentManager(), "reader_bookmarks_fragment");
            dismiss();
        }

        @Override
        public void onCloseMenuButtonClicked() {
            dismiss();
        }

        @Override
        public void onHomeButtonClicked() {
            readerActivity.finishActivity();
        }

        @Override
        public void onRailwayButtonClicked() {
            RailwayFragment.newInstance().show(getActivity().getSupportFragmentManager(), "reader_railway_fragment");
            dismiss();
        }

        @Override
        public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions) {
            // Night mode is changed only when the chosen value differs from the controller's
            // current state.
            if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
                readerViewController.setNightModeActivated(readerOptions.isNightModeActivated, true);
            }

            // Twin view is set on both the controller and the parent layout so the two stay in
            // step.
            if (readerOptions.isTwinViewActivated != readerViewController.isTwinViewEnabled()) {
                readerViewController.setTwinViewEnabled(readerOptions.isTwinViewActivated);
                readerParentLayout.setTwinViewEnabled(readerOptions.isTwinViewActivated);
            }

            // When single page mode is unavailable, the choice is not applied. For example, in
            // portrait the toggle is skipped, but the preference below is still written with the
            // chosen value. The previous page stack is cleared only when the mode actually
            // changes.
            if (isSinglePageModeAvailable()) {
                if (readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated()) {
                    readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
                    readerDataHolder.clearPreviousPageStack();
                }
            }

            // All three preferences are written on every confirmation, even unchanged ones.
            // apply() commits them asynchronously.
            preferencesEditor.putBoolean(NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated);
            preferencesEditor.putBoolean(TWIN_VIEW_PREF_NAME, readerOptions.isTwinViewActivated);
            preferencesEditor.putBoolean(SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated);
            preferencesEditor.apply();

            // Only the single page and night mode choices are reported to the events manager; twin
            // view is not.
            readerEventsManager.tagReaderOptions(readerOptions.isSinglePageActivated,
                    readerOptions.isNightModeActivated);

            dismiss();
        }

        @Override
        public void onSearchButtonClicked() {
            // With indexes, the search list dialog opens. Without them, the parent layout's own
            // search view is opened with animation.
            if (documentHasIndexes) {
                ReaderSearchListFragment.newInstance().show(getActivity().getSupportFragmentManager(), "reader_search_list_fragment");
            } else {
                readerActivity.getReaderParentLayout().openReaderSearchViewAnimated(true);
            }

            dismiss();
        }

        @Override
        public void onTableOfContentsButtonClicked() {
            ReaderTableOfContentsFragment.newInstance().show(getActivity().getSupportFragmentManager(), "reader_table_of_contents_fragment");
            dismiss();
        }

        @Override
        public void onToggleOptionsButtonClicked() {
            // Current values are read from the controller each time, and availability is checked
            // at click time, so a rotation since the menu opened is taken into account.
            readerMenuView.displayReaderOptionsDialog(readerViewController.isNightModeActivated(),
                    readerViewController.isTwinViewEnabled(),
                    isSinglePageModeAvailable(),
                    readerViewController.isSinglePageInLandscapeActivated());
        }

        /**
         * Returns true if the user can activate the single page mode; meaning the controller allows it
         * AND the user is in landscape orientation.
         *
         * @return true if constraints are met.
         */
        private boolean isSinglePageModeAvailable() {
            // Both conditions must hold. If the controller allows single page mode but the device
            // is in portrait, this returns false.
            return readerViewController.isSinglePageModeAvailable() &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a ReaderActivity. The controller is the fragment currently placed in
        // the reader_fragment_layout container.
        readerActivity = (ReaderActivity) getActivity();
        readerParentLayout = readerActivity.getReaderParentLayout();
        readerViewController = (ReaderViewController) getActivity().getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        // Missing keys fall back to false, hiding search and the table of contents and choosing
        // the search view over the list.
        boolean isSearchEnabled = getArguments().getBoolean(SEARCH_ENABLED, false);
        documentHasIndexes = getArguments().getBoolean(HAS_INDEXES, false);
        boolean documentHasTableOfContents = getArguments().getBoolean(HAS_TABLE_OF_CONTENTS, false);
        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // getView returns the root inflated in onCreateView, which this code expects to be a
        // ReaderMenuView.
        readerMenuView = (ReaderMenuView)getView();
        ReaderMenuView.ReaderMenuViewAdapter readerMenuViewAdapter = new ReaderMenuView.ReaderMenuViewAdapter();
        readerMenuViewAdapter.isSearchEnabled = isSearchEnabled;
        readerMenuViewAdapter.isTableOfContentsEnabled = documentHasTableOfContents;
        readerMenuView.fillViewWithData(readerMenuViewAdapter);
        readerMenuView.setMenuViewCallback(readerMenuViewCallback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme set here is what getTheme returns in onCreateDialog.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // These shared instances are fetched early so they are ready before any callback fires.
        readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = new Dialog(requireContext(), getTheme());
        // The slide animation is set on the window attributes before the dialog is shown.
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog, not the container, receives the inflated view.
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }
}
