/*
 * Shows a menu of links taken from the shared data holder and opens whatever each link's action
 * asks for. onCreateView inflates the layout and gives plusSectionView the click callback.
 * onActivityCreated then fills the view with adapters built from the link list. A click goes
 * through showDetailViewByIndex, which either hands the action straight to UIActionManager or
 * builds a child fragment for addChildFragment. addChildFragment puts that fragment in the side
 * detail pane when one is visible, and otherwise shows it in a full-screen dialog.
 * currentMenuIndex records the last link opened as a child fragment and survives recreation
 * through the saved state bundle.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.views.plus.PlusLinkView;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class PlusSectionFragment extends Fragment {

    private PlusSectionView plusSectionView;
    private List<PlusSectionLink> plusSectionLinkList;
    /**
     * -1 means no link has been opened as a child fragment yet; onActivityCreated checks for this
     * value to decide whether to open the first link by itself.
     */
    private int currentMenuIndex = -1;

    private void addChildFragment(Fragment childFragment, String title, String tag) {
        // With a visible detail pane, the child replaces the content of R.id.menu_detail_layout,
        // and the transaction is put on the back stack so Back returns to the child shown before.
        if (plusSectionView.isDetailViewVisible()) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.menu_detail_layout, childFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            // Only the first character is upper-cased and the rest lower-cased, e.g. "MES FAVORIS"
            // becomes "Mes favoris". An empty title stays empty.
            if (!title.isEmpty()) title = Character.toUpperCase(title.charAt(0)) + title.substring(1).toLowerCase();

            // Without a detail pane, the child is wrapped in a FullscreenFragment dialog with the
            // reformatted title, shown by the activity's fragment manager under the given tag.
            FullscreenFragment fullscreenFragment = new FullscreenFragment();
            fullscreenFragment.setChildFragment(childFragment, title);
            fullscreenFragment.show(getActivity().getSupportFragmentManager(), tag);
        }
    }

    /**
     * Only an empty list is guarded against, so index must otherwise lie within
     * plusSectionLinkList. Cases that open a child fragment store index in currentMenuIndex.
     * Bookmarks and reset data go to UIActionManager and leave it unchanged. Action types not
     * listed here do nothing.
     */
    private void showDetailViewByIndex(final int index) {

        if (plusSectionLinkList.isEmpty()) {
            return;
        }

        PlusSectionLink plusSectionLink = plusSectionLinkList.get(index);

        switch (plusSectionLinkList.get(index).action.getActionType()) {
            case OPEN_EDITOR_SUBSCRIPTION:
                EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
                addChildFragment(editorSubscriptionFragment, plusSectionLink.title, "editor_subscription_fragment");
                currentMenuIndex = index;
                break;
            case OPEN_BOOKMARKS_VIEW:
                UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW));
                break;
            case OPEN_SETTINGS_VIEW:
                SettingsFragment settingsFragment = new SettingsFragment();
                addChildFragment(settingsFragment, plusSectionLink.title, "settings_fragment");
                currentMenuIndex = index;
                break;
            case OPEN_BACKUP_VIEW:
                BackupFragment backupFragment = new BackupFragment();
                addChildFragment(backupFragment, plusSectionLink.title, "backup_fragment");
                currentMenuIndex = index;
                break;
            case OPEN_SUPPORT_VIEW:
                SupportFragment supportFragment = new SupportFragment();
                // Support and internal web pages both take their target address from the link
                // action's "action_url" parameter.
                supportFragment.setURL(plusSectionLinkList.get(index).action.getParameterValue("action_url"));
                addChildFragment(supportFragment, plusSectionLink.title, "support_fragment");
                currentMenuIndex = index;
                break;
            case OPEN_WEB_PAGE_INTERNALLY:
                WebFragment webFragment = WebFragment.newInstance(plusSectionLinkList.get(index).action.getParameterValue("action_url"));
                addChildFragment(webFragment, plusSectionLink.title, "web_fragment");
                currentMenuIndex = index;
                break;
            case OPEN_CREDITS_VIEW:
                AboutFragment aboutFragment = new AboutFragment();
                addChildFragment(aboutFragment, plusSectionLink.title, "about_fragment");
                currentMenuIndex = index;
                break;
            case RESET_DATA:
                UIActionManager.performUIAction(getContext(), new UIAction(UIAction.UIActionType.RESET_DATA));
                break;
        }

    }

    private PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = new PlusSectionView.PlusSectionViewCallback() {
        @Override
        public void onMenuItemClickedAtIndex(int menuIndex) {
            // A click is skipped only when the detail pane is visible and already shows this same
            // link. In full-screen mode, clicking the same link again opens it again.
            if (!plusSectionView.isDetailViewVisible() || currentMenuIndex != menuIndex) {
                showDetailViewByIndex(menuIndex);
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This needs plusSectionView, which is only assigned in onCreateView, so it must run after
        // that method.
        plusSectionLinkList = GenericMagDataHolder.getSharedInstance().getPlusSectionLinkList();

        List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapterList = new ArrayList<>();

        for (PlusSectionLink plusSectionLink : plusSectionLinkList) {
            PlusLinkView.PlusLinkViewAdapter plusLinkViewAdapter = new PlusLinkView.PlusLinkViewAdapter();
            plusLinkViewAdapter.title = plusSectionLink.title;
            plusLinkViewAdapter.description = plusSectionLink.description;
            plusLinkViewAdapter.iconURL = plusSectionLink.iconUrl;
            plusLinkViewAdapterList.add(plusLinkViewAdapter);
        }
        plusSectionView.fillViewWithData(plusLinkViewAdapterList);

        // On first creation with a detail pane, link 0 is opened so the pane has content. If
        // onCreate restored a non-negative index, this step is skipped.
        if (plusSectionView.isDetailViewVisible() && currentMenuIndex == -1) {
            showDetailViewByIndex(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the index written by onSaveInstanceState under "currentMenuIndex".
        if (savedInstanceState != null) {
            currentMenuIndex = savedInstanceState.getInt("currentMenuIndex");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.plus_section_layout, container, false);

        // On tablets, or in portrait, the toolbar's scroll flags are cleared so it stays fixed. On
        // a phone in landscape, the flags from the layout are kept.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        plusSectionView = rootView.findViewById(R.id.plus_section_layout);
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentMenuIndex", currentMenuIndex);
    }
}
