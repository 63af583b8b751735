/*
 * Hosts a search toolbar (text field, options icon, navigation button) above a ContentSearchView.
 * Each toolbar action goes to one weakly held callback. A search keyboard action sends the
 * trimmed, non-empty phrase and hides the keyboard, and releasing a touch over the field's end
 * drawable requests a clear. onFinishInflate wires the listeners, focuses the field and shows the
 * keyboard. It must run before any other method, since they use the views it finds. onMeasure
 * sizes the text field from the toolbar and icon widths, then measures a second time.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SearchParentLayout extends CoordinatorLayout {

    public interface SearchToolbarCallback {
        void onClearButtonClicked();
        void onSearchAction(String searchPhrase);
        void onOptionsButtonClicked();
        void onBackButtonClicked();
    }

    //// Widget ////

    private Toolbar toolbar;
    private EditText searchEditText;
    private ImageView optionsImageView;
    private ContentSearchView contentSearchView;

    // Callback
    private WeakReference<SearchToolbarCallback> searchToolbarCallbackWeakReference;

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchPhrase = searchEditText.getText().toString().trim();
                // Input of only spaces trims to empty. Returning false here sends no callback and
                // leaves the action to default handling.
                if (Utils.isEmptyString(searchPhrase)) return false;

                if (searchToolbarCallbackWeakReference.get() != null) searchToolbarCallbackWeakReference.get().onSearchAction(searchPhrase);
                // The keyboard is hidden even when no callback is registered.
                Utils.hideKeyboardFromView(getContext(), searchEditText);
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch released over the clear drawable at the end of the field
            if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width())
                    && searchToolbarCallbackWeakReference.get() != null) {
                // Returning true consumes the release so the field does not also treat it as a
                // tap. Other touches return false and get the field's normal handling.
                searchToolbarCallbackWeakReference.get().onClearButtonClicked();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (searchToolbarCallbackWeakReference.get() != null) searchToolbarCallbackWeakReference.get().onOptionsButtonClicked();
        }
    };

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (searchToolbarCallbackWeakReference.get() != null) searchToolbarCallbackWeakReference.get().onBackButtonClicked();
        }
    };

    public SearchParentLayout(Context context) {
        super(context);
    }

    public SearchParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchParentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clearSearchInput() {
        // Clears the text only; the callback is not notified.
        searchEditText.getText().clear();
    }

    public ContentSearchView getContentSearchView() {
        return contentSearchView;
    }

    public String getSearchPhrase() {
        // Trimmed the same way as the phrase sent by the search action.
        return searchEditText.getText().toString().trim();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        searchEditText = (EditText) toolbar.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);
        searchEditText.setOnTouchListener(onTouchListener);

        // The field takes focus with the keyboard open on inflation so the user can type at once.
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());

        optionsImageView = (ImageView) toolbar.findViewById(R.id.search_options);
        optionsImageView.setOnClickListener(optionsClickListener);

        toolbar.setNavigationOnClickListener(onBackButtonClickListener);

        contentSearchView = (ContentSearchView) findViewById(R.id.content_search_view);

        // Starts empty so the listeners can call get() before a callback is set.
        searchToolbarCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the toolbar and options icon measured widths to size the field
        // from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, a 1080px toolbar with a 96px icon, where 80dp is 240px, gives 1080 − 192 −
        // 240 = 648px. Tablets take a further 50dp off.
        int editTextWidth = (toolbar.getMeasuredWidth() - (2 * optionsImageView.getMeasuredWidth()) - Utils.convertDpToPx(getContext(), 80));

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            editTextWidth -= Utils.convertDpToPx(getContext(), 50);
        }

        searchEditText.setMinimumWidth(editTextWidth);
        // Setting the maximum one dp above the minimum pins the field to almost exactly the
        // computed width.
        searchEditText.setMaxWidth(editTextWidth + Utils.convertDpToPx(getContext(), 1));

        // Measure again so the field takes the limits set above in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
        // Held weakly; clicks are dropped once the callback is no longer strongly reachable
        // elsewhere.
        this.searchToolbarCallbackWeakReference = new WeakReference<>(searchToolbarCallback);
    }
}
