package com.melvarex.controllers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.PlusSectionLink;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;


import java.time.Duration;
import java.util.List;

/**
 * What the screen tests share: MainActivity started as the splash starts it, with the server data
 * loaded, and the taps a user makes on its tabs and on the More tab's links.
 */
final class MainScreenSupport {

    private MainScreenSupport() {
    }

    /** Opens MainActivity on the home tab and waits for the server's data. */
    static MainActivity startMainActivity() throws Exception {
        return ScreenTaps.startMainActivity().get();
    }

    /** Taps the bottom tab whose title is the given string. */
    static void selectTab(MainActivity mainActivity, int titleResId) {
        ScreenTaps.tapTab(mainActivity, titleResId);
    }

    /**
     * Taps the More tab, then its link with the given title, and returns the screen the link
     * opened in a full-screen dialog under the given tag.
     */
    static <T extends Fragment> T openMoreLink(MainActivity mainActivity, String linkTitle, String tag, Class<T> screenClass) {
        selectTab(mainActivity, R.string.more);
        tapMoreLink(mainActivity, linkTitle);
        return screenIn(mainActivity, tag, screenClass);
    }

    /** Taps the link with the given title in the More tab's list. */
    static void tapMoreLink(MainActivity mainActivity, String linkTitle) {
        RecyclerView menuList = mainActivity.findViewById(R.id.menu_list);
        List<PlusSectionLink> links = GenericMagDataHolder.getSharedInstance().getPlusSectionLinkList();
        int position = -1;
        for (int index = 0; index < links.size(); index++) {
            if (links.get(index).title.equals(linkTitle)) {
                position = index;
            }
        }
        menuList.scrollToPosition(position);
        menuList.measure(View.MeasureSpec.makeMeasureSpec(menuList.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(menuList.getHeight(), View.MeasureSpec.EXACTLY));
        menuList.layout(menuList.getLeft(), menuList.getTop(), menuList.getRight(), menuList.getBottom());
        View linkView = menuList.findViewHolderForAdapterPosition(position).itemView;
        tapInRecycler(menuList, linkView);
    }

    /** Taps an item of a list as a finger would (the lists watch touches, not clicks). */
    static void tapInRecycler(RecyclerView recyclerView, View itemView) {
        // Time passes between two taps, or the second one would be a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenTaps.tapItem(recyclerView, recyclerView.getChildAdapterPosition(itemView));
    }

    /** The screen shown inside the full-screen dialog with the given tag. */
    static <T extends Fragment> T screenIn(MainActivity mainActivity, String tag, Class<T> screenClass) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = (DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialogFragment);
        Fragment screen = dialogFragment.getChildFragmentManager().findFragmentById(R.id.content_layout);
        assertNotNull("no screen in " + tag, screen);
        return screenClass.cast(screen);
    }
}
