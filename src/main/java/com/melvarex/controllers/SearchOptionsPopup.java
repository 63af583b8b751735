/*
 * Dialog fragment that lets the user pick search options. The starting options travel as an int
 * array in the fragment arguments. onCreateView inflates the popup view and hooks its button
 * callback, and onActivityCreated, which runs after it, pushes the stored options into that view.
 * Confirm forwards the chosen options to the registered callback if it is still reachable and then
 * dismisses, while cancel only dismisses. show adds the fragment with a state-loss-tolerant
 * commit.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.pourlascience.R;
import com.melvarex.views.search.SearchOptionsPopupView;

import java.lang.ref.WeakReference;

public class SearchOptionsPopup extends AppCompatDialogFragment {

    public interface SearchOptionsPopupCallback {
        void onSearchOptionsSelected(int[] searchOptions);
    }

    private static final String SEARCH_OPTIONS = "search_options";

    private SearchOptionsPopupView searchOptionsPopupView;
    /**
     * Weakly held, so the popup does not keep the callback's owner alive. It is set only through
     * the setter and kept in neither the arguments nor saved state, so after the fragment is
     * recreated confirm only dismisses.
     */
    private WeakReference<SearchOptionsPopupCallback> searchOptionsPopupCallbackWeakReference;

    public static SearchOptionsPopup newInstance(int[] searchOptions) {
        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle args = new Bundle();
        args.putIntArray(SEARCH_OPTIONS, searchOptions);
        searchOptionsPopup.setArguments(args);
        return searchOptionsPopup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on onCreateView having already assigned searchOptionsPopupView, which the
        // fragment lifecycle order provides.
        int[] searchOptions = getArguments().getIntArray(SEARCH_OPTIONS);
        searchOptionsPopupView.setSearchOptions(searchOptions);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why the
        // title is removed here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_options_popup_layout, container);
        searchOptionsPopupView = ((SearchOptionsPopupView) view.findViewById(R.id.popup_view));
        searchOptionsPopupView.setSearchOptionsPopupViewCallback(searchOptionsPopupViewCallback);
        return view;
    }

    private SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback =
            new SearchOptionsPopupView.SearchOptionsPopupViewCallback() {
                @Override
                public void onCancelButtonClicked() {
                    dismiss();
                }

                @Override
                public void onConfirmButtonClicked(int[] searchOptions) {
                    if (searchOptionsPopupCallbackWeakReference != null
                            && searchOptionsPopupCallbackWeakReference.get() != null) {
                        searchOptionsPopupCallbackWeakReference.get().onSearchOptionsSelected(searchOptions);
                    }
                    dismiss();
                }
            };

    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback searchOptionsPopupCallback) {
        searchOptionsPopupCallbackWeakReference = new WeakReference<>(searchOptionsPopupCallback);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
