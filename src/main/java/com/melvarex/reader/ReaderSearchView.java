/*
 * Builds the reader's search bar by inflating its own layout, then measuring and placing a back
 * button, a text field, previous and next buttons and a progress bar in one row by hand. The field
 * shows a clear icon while it holds text, and tapping that icon empties it. The keyboard's search
 * action, the back button and the arrow buttons are each reported through a
 * ReaderSearchViewCallback that is held weakly. The owner shows and hides the parts with
 * dismissView, showViewAnimated, setControlButtonsVisible and setProgressBarVisible.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ReaderSearchView extends ViewGroup{

    /**
     * Held weakly, so the owner must keep its own reference to the callback; every listener below
     * reads it with get() and skips the call when it is null.
     */
    private WeakReference<ReaderSearchViewCallback> readerSearchViewCallback;

    private View backButton;
    private View nextButton;
    private View previousButton;
    private AppCompatEditText searchEditText;
    private ProgressBar progressBar;

    public ReaderSearchView(Context context) {
        super(context);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public interface ReaderSearchViewCallback {
        void onExitButtonClicked();
        void onPreviousButtonClicked();
        void onNextButtonClicked();
        void onSearchTextCleared();
        void onSearchConfirmed(String keyword);
    }

    /**
     * Runs from every constructor, after which all child fields are set; the layout is inflated
     * into this view itself, so the ids are found among its own children.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.reader_search_layout, this, true);

        backButton = findViewById(R.id.back_button_image_view);
        backButton.setOnClickListener(onButtonClickListener);

        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(onTouchListener);
        searchEditText.setOnEditorActionListener(onEditorActionListener);

        previousButton = findViewById(R.id.previous_button_image_view);
        previousButton.setOnClickListener(onButtonClickListener);

        nextButton = findViewById(R.id.next_button_image_view);
        nextButton.setOnClickListener(onButtonClickListener);

        progressBar = findViewById(R.id.progress_bar);

        // Starts as an empty reference rather than null, so the listeners' get() checks work
        // before setReaderSearchViewCallback is called.
        readerSearchViewCallback = new WeakReference<>(null);
    }


    /**
     * Clearing the text fires afterTextChanged, which removes the clear icon, but it does not call
     * onSearchTextCleared, which only the icon tap sends. The buttons and the progress bar are
     * hidden too, so a later showing starts with none of them visible.
     */
    public void dismissView() {
        searchEditText.getText().clear();
        setVisibility(GONE);
        previousButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    public String getSearchKeyword() {
        return searchEditText.getText().toString();
    }


    public boolean isReaderSearchViewVisible() {
        return getVisibility() == VISIBLE;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        int backButtonLeft = Utils.convertDpToPx(getContext(), 10);
        // Each child is centred vertically at (height - child height) / 2.
        int backButtonTop = (height - backButton.getMeasuredHeight()) / 2;
        int backButtonRight = backButtonLeft + backButton.getMeasuredWidth();
        int backButtonBottom = backButtonTop + backButton.getMeasuredHeight();
        backButton.layout(backButtonLeft, backButtonTop, backButtonRight, backButtonBottom);

        // The field starts 10 dp after the back button and gets no right margin of its own; the
        // width set in onMeasure leaves the gap before the previous button.
        int searchEditTextLeft = backButtonLeft + backButton.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 10);
        int searchEditTextTop = (height - searchEditText.getMeasuredHeight()) / 2;
        int searchEditTextRight = searchEditTextLeft + searchEditText.getMeasuredWidth();
        int searchEditTextBottom = searchEditTextTop + searchEditText.getMeasuredHeight();
        searchEditText.layout(searchEditTextLeft, searchEditTextTop, searchEditTextRight, searchEditTextBottom);

        // Next and previous are placed from the right edge inward. With a width of 1080 px, 10 dp
        // as 30 px and 30 dp as 90 px, next spans 960–1050 and previous spans 840–930.
        int nextButtonRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
        int nextButtonLeft = nextButtonRight - nextButton.getMeasuredWidth();
        int nextButtonTop = (height - nextButton.getMeasuredHeight()) / 2;
        int nextButtonBottom = nextButtonTop + nextButton.getMeasuredHeight();
        nextButton.layout(nextButtonLeft, nextButtonTop, nextButtonRight, nextButtonBottom);

        int previousButtonRight = nextButtonLeft - Utils.convertDpToPx(getContext(), 10);
        int previousButtonLeft = previousButtonRight - previousButton.getMeasuredWidth();
        int previousButtonTop = (height - previousButton.getMeasuredHeight()) / 2;
        int previousButtonBottom = previousButtonTop + previousButton.getMeasuredHeight();
        previousButton.layout(previousButtonLeft, previousButtonTop, previousButtonRight, previousButtonBottom);

        // The progress bar's right edge is 24 dp in, so in the same example it spans 918–1008,
        // over the place of the two buttons, which the controller hides while the bar shows.
        int progressBarRight = (r - l) - Utils.convertDpToPx(getContext(), 24);
        int progressBarLeft = progressBarRight - progressBar.getMeasuredWidth();
        int progressBarTop = (height - progressBar.getMeasuredHeight()) / 2;
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
        progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With mode UNSPECIFIED the back button takes its natural size. The field's height is
        // measured the same way below.
        backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        previousButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        nextButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        progressBar.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        // The 50 dp covers the five 10 dp gaps: left edge to back, back to field, field to
        // previous, previous to next, and next to right edge. At 3 px per dp, 1080 - (72 + 90 + 90
        // + 150) = 678, so the field spans 132–810 and ends 30 px before previous at 840. The
        // button widths are subtracted even while the buttons are hidden.
        int searchEditTextWidth = width
                - (backButton.getMeasuredWidth()
                    + previousButton.getMeasuredWidth()
                    + nextButton.getMeasuredWidth()
                    + Utils.convertDpToPx(getContext(), 50));
        // Only the width is fixed; the field keeps its natural height, which onLayout centres.
        searchEditText.measure(MeasureSpec.makeMeasureSpec(searchEditTextWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The height comes straight from the spec; the root view measures this bar exactly at the
        // toolbar height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Block the event so it does not affect the background view
        return true;
    }

    public void requestFocusForSearchText() {
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());
    }

    public void setControlButtonsVisible(boolean controlButtonsVisible) {
        if (controlButtonsVisible) {
            previousButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
        } else {
            previousButton.setVisibility(GONE);
            nextButton.setVisibility(GONE);
        }
    }

    public void setProgressBarVisible(boolean progressBarVisible) {
        if (progressBarVisible) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
    }

    public void setReaderSearchViewCallback(ReaderSearchViewCallback callback) {
        readerSearchViewCallback = new WeakReference<>(callback);
    }

    public void setSearchKeyword(String keyword) {
        searchEditText.setText(keyword);
    }

    /**
     * Alpha is set to 0 before the view becomes visible, so no frame shows at an earlier opacity
     * before the fade to 1.
     */
    public void showViewAnimated() {
        setAlpha(0);
        setVisibility(VISIBLE);
        animate().setDuration(ReaderParentLayout.ANIMATION_DURATION).alpha(1);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Both setText and clear pass through here, so the icon always matches whether the field
        // is empty after any change.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    };


    private View.OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger lift acts. getTotalPaddingRight includes the right compound
            // drawable, so a tap at or beyond width minus that value lands on the icon: with a
            // width of 678 and a total right padding of 90, any x from 588 up clears the text.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getX() >= (searchEditText.getWidth() - searchEditText.getTotalPaddingRight())) {
                    searchEditText.getText().clear();
                    if (readerSearchViewCallback.get() != null) {
                        readerSearchViewCallback.get().onSearchTextCleared();
                    }
                    // Returning true consumes the lift so the field does not handle it; other
                    // touches return false and reach the field as usual.
                    return true;
                }
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only action id 3 is handled: the field's current text is passed on, and true marks
            // the action consumed. Any other id returns false for the default handling.
            if (actionId == 3) {
                if (readerSearchViewCallback.get() != null) {
                    readerSearchViewCallback.get().onSearchConfirmed(searchEditText.getText().toString());
                }
                return true;
            }
            return false;
        }
    };

    /**
     * One listener serves all three buttons and tells them apart by view id.
     */
    private OnClickListener onButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // NULL check
            if (readerSearchViewCallback.get() == null)
                return;

            if (view.getId() == R.id.back_button_image_view) {
                readerSearchViewCallback.get().onExitButtonClicked();
            } else if (view.getId() == R.id.previous_button_image_view) {
                readerSearchViewCallback.get().onPreviousButtonClicked();
            } else if (view.getId() == R.id.next_button_image_view) {
                readerSearchViewCallback.get().onNextButtonClicked();
            }
        }
    };
}
