/*
 * A toolbar with two states. The normal state has the stored title, primary colour, no navigation
 * icon unless always kept, and an optional delete button. The selection state has no title, a back
 * arrow, a dark background and a menu with delete-all, select-all and deselect-all. Callers set
 * the title and flags, register the weakly held delegate and back callback, then call
 * setUpInitialMenu to install the listeners built in initView. Tapping delete enters the selection
 * state and tells the delegate. The navigation button returns to the normal state when the delete
 * flag is set, and otherwise calls the back callback.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;

public class ToolbarWidget extends Toolbar {

    /*************************************************************************************
     *                                     MEMBER VARIABLES
     *************************************************************************************/
    private boolean                                 backButtonAlwaysVisible;
    /**
     * Starts as an empty reference from initView, so a back press before a callback is set does
     * nothing.
     */
    private WeakReference<BackPressedCallback>      backPressedCallbackWeakReference;
    /**
     * Decides whether the delete button is inflated and whether the navigation click leaves
     * selection mode or calls back.
     */
    private boolean                                 isDeleteButtonVisible;
    /**
     * Reapplied each time the normal state is restored, so it should be set before
     * setUpInitialMenu.
     */
    private String                                  toolbarTitle;

    private View.OnClickListener                             onClickListener;
    private OnMenuItemClickListener                          onMenuItemClickListener;
    private WeakReference<ToolbarWidgetDelegate>             toolbarWidgetDelegateWeakReference;

    /*************************************************************************************
     *                                     CONSTRUCTOR(S)
     *************************************************************************************/
    public ToolbarWidget(Context context) {
        super(context);
        // Only builds the listeners; they are attached by setUpInitialMenu.
        initView();
    }

    public ToolbarWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ToolbarWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /*************************************************************************************
     *                                     PUBLIC METHODS
     *************************************************************************************/
    public void hideDeletionMenu() {
        // Removes every item, the delete button included, and does not tell the delegate, unlike
        // leaving through the navigation button.
        getMenu().clear();
        setTitle(toolbarTitle);

        if (!backButtonAlwaysVisible) {
            // A null icon hides the navigation button in the normal state unless the back button
            // is kept.
            setNavigationIcon(null);
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setBackButtonAlwaysVisible(boolean backButtonAlwaysVisible) {
        this.backButtonAlwaysVisible = backButtonAlwaysVisible;
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setDeleteButtonVisible(boolean deleteButtonVisible) {
        isDeleteButtonVisible = deleteButtonVisible;
    }

    /**
     * The item exists only while the selection menu is inflated, so this is a no-op otherwise.
     * With 3 selected, the title is R.string.menu_delete_all formatted with 3.
     */
    public void setDeleteMenuTitle(int itemsSelected) {
        MenuItem actionDeleteAll = getMenu().findItem(R.id.action_delete_all);
        if (actionDeleteAll != null) {
            actionDeleteAll.setTitle(getResources().getString(
                R.string.menu_delete_all,
                itemsSelected
            ));
        }
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    public void setToolbarWidgetDelegate(ToolbarWidgetDelegate toolbarWidgetDelegate) {
        toolbarWidgetDelegateWeakReference = new WeakReference<>(toolbarWidgetDelegate);
    }

    /**
     * Without this call neither the menu listener nor the navigation listener is installed.
     */
    public void setUpInitialMenu() {
        getMenu().clear();
        setTitle(toolbarTitle);
        setOnMenuItemClickListener(onMenuItemClickListener);
        setNavigationOnClickListener(onClickListener);

        if (!backButtonAlwaysVisible) {
            setNavigationIcon(null);
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * Unlike the private showDeletionMenu, this public entry does not call onDeleteMenuVisible.
     */
    public void showDeletionMenu(int itemsSelected) {
        configureDeletionMenu(itemsSelected);
    }

    /**
     * Clears the menu first, so the delete button is the only item when the flag is set.
     */
    public void showDeletionMenuButton() {
        getMenu().clear();

        if (isDeleteButtonVisible) {
            inflateMenu(R.menu.toolbar_delete_menu);
        }
    }

    /*************************************************************************************
     *                                     PRIVATE METHODS
     *************************************************************************************/
    private void configureDeletionMenu(int itemsSelected) {
        // findItem below assumes toolbar_delete_activated_menu contains action_delete_all.
        setTitle(null);
        getMenu().clear();
        inflateMenu(R.menu.toolbar_delete_activated_menu);
        setNavigationIcon(R.drawable.ic_arrow_back);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

        MenuItem actionDeleteAll = getMenu().findItem(R.id.action_delete_all);
        actionDeleteAll.setTitle(getResources().getString(R.string.menu_delete_all, itemsSelected));
    }

    private void initView() {
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves selection mode, puts the delete button back and reports false to the
                // delegate.
                if (isDeleteButtonVisible) {
                    getMenu().clear();

                    if (!backButtonAlwaysVisible) {
                        setNavigationIcon(null);
                    }

                    setTitle(toolbarTitle);
                    inflateMenu(R.menu.toolbar_delete_menu);
                    setBackgroundColor(ContextCompat.getColor(getContext(), R.color
                        .colorPrimary));

                    if (toolbarWidgetDelegateWeakReference.get() != null) {
                        toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(false);
                    }
                }
                else {
                    if (backPressedCallbackWeakReference.get() != null) {
                        backPressedCallbackWeakReference.get().onBackButtonPressed();
                    }
                }
            }
        };

        onMenuItemClickListener = new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no delegate every item is unhandled, including delete, which then does not
                // switch state.
                if (toolbarWidgetDelegateWeakReference.get() == null) return false;

                int id = item.getItemId();

                // Selection starts with a count of 0.
                if (id == R.id.action_delete) {
                    showDeletionMenu();
                    return true;
                }
                else if (id == R.id.action_delete_all) {
                    toolbarWidgetDelegateWeakReference.get().onDeleteAllButtonClicked();
                    return true;
                }
                else if (id == R.id.action_select_all) {
                    toolbarWidgetDelegateWeakReference.get().onSelectAllButtonClicked();
                    return true;
                }
                else if (id == R.id.action_deselect_all) {
                    toolbarWidgetDelegateWeakReference.get().onDeselectAllButtonClicked();
                    return true;
                }
                return false;
            }
        };

        // Empty references let the listeners call get() before any setter runs.
        backPressedCallbackWeakReference = new WeakReference<>(null);
        toolbarWidgetDelegateWeakReference = new WeakReference<>(null);
    }

    private void showDeletionMenu() {
        configureDeletionMenu(0);

        if (toolbarWidgetDelegateWeakReference.get() != null) {
            toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(true);
        }
    }

    /*************************************************************************************
     *                                     INTERNAL METHODS
     *************************************************************************************/
    public interface ToolbarWidgetDelegate {
        /**
         * Every delete-mode action and each change of visibility goes through this delegate.
         */
        void onDeleteAllButtonClicked();
        void onDeleteMenuVisible(boolean isDeleteMenuVisible);
        void onDeselectAllButtonClicked();
        void onSelectAllButtonClicked();
    }
}
