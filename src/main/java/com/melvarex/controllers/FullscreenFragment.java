/*
 * Shows another fragment inside a full-screen dialog with a title bar and a back control. The
 * caller hands over the child and its title through setChildFragment before showing;
 * onCreateDialog places the child into content_layout through the child fragment manager, and
 * onCreateView inflates the layout, sets the title and attaches a back callback that dismisses the
 * dialog. The title is saved in instance state and read back on recreation, while childFragment is
 * not, so after recreation it is null and no child transaction is committed.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.pourlascience.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;

import java.util.Objects;

public class FullscreenFragment extends AppCompatDialogFragment {
    private Fragment childFragment;
    private String fragmentTitle;

    /**
     * Back dismisses the whole dialog rather than popping the child back stack.
     */
    private BackPressedCallback backPressedCallback = new BackPressedCallback() {
        @Override
        public void onBackButtonPressed() {
            dismiss();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title area and the FullScreenDialogTheme style.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // commit is asynchronous, so the replace runs after onCreateView has inflated the layout
        // that holds content_layout.
        if (childFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, childFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // requireNonNull throws if the fragment has no context at this point.
        return new Dialog(Objects.requireNonNull(getContext()), getTheme());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the title saved in onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            fragmentTitle = savedInstanceState.getString("fragmentTitle");
        }
        // Inflate the layout for this fragment
        FullscreenFragmentLayout fragmentLayout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        fragmentLayout.setBackPressedCallback(backPressedCallback);
        fragmentLayout.setTitle(fragmentTitle);
        return fragmentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTitle", fragmentTitle);
    }

    /**
     * Must be called before show, since onCreateDialog and onCreateView read these fields.
     */
    public void setChildFragment(Fragment childFragment, String title) {
        this.childFragment = childFragment;
        fragmentTitle = title;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
    }
}
