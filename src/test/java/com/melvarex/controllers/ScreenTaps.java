package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What the screen tests share: the app started from MainActivity with its server data loaded, and
 * the taps a user makes (a bottom tab, an item of a list).
 */
final class ScreenTaps {

    /** MainActivity on the home tab, once the overview and the rubric contents are loaded. */
    static ActivityController<MainActivity> startMainActivity() throws Exception {
        KioskTestSupport.setDeviceId();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        KioskTestSupport.waitUntil("server data", () ->
                !genericMagDataHolder.getIssueByContentId("PLS-580").isNil()
                        && genericMagDataHolder.getRubricById("pls").getIssueCount() > 0
                        && !genericMagDataHolder.getRssFeedList().isEmpty());
        return controller;
    }

    /** Taps the bottom tab with this title, and returns the screen it shows. */
    static Fragment tapTab(MainActivity activity, int titleId) {
        BottomNavigationView bottomNavigationView = activity.findViewById(R.id.bottom_navigation);
        String title = activity.getString(titleId);
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            MenuItem item = bottomNavigationView.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                bottomNavigationView.findViewById(item.getItemId()).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Taps the item at this adapter position, as a finger does (down, then up at its centre). */
    static void tapItem(RecyclerView recyclerView, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View item = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list item that shows this text. */
    static void tapItemShowing(View root, String text) {
        View view = findText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        RecyclerView recyclerView = (RecyclerView) view.getParent();
        tapItem(recyclerView, recyclerView.getChildAdapterPosition(view));
    }

    /** Taps a toolbar's menu item, as its button or the overflow menu does. */
    static void tapMenuItem(Toolbar toolbar, int itemId) {
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first shown text with these words (the view, or its nearest clickable parent). */
    static void tapText(View root, String text) {
        tapText(root, text, 0);
    }

    /** Taps the shown text with these words that comes at this place (0 for the first). */
    static void tapText(View root, String text, int occurrence) {
        View view = findAll(root, shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText())).get(occurrence);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown TextView under the root whose text is this one, or null. */
    static TextView findText(View root, String text) {
        List<View> found = findAll(root, shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText()));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** The first shown view of this type under the root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        List<View> found = findAll(root, type::isInstance);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    private static List<View> findAll(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (test.test(root)) {
                found.add(root);
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }
}
