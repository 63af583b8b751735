/*
 * Builds a search panel with a keyword AutoCompleteTextView above a vertical RecyclerView of
 * result rows, both sized and placed by hand. Typing, picking a suggestion, tapping the clear icon
 * and tapping a result are each passed to a ReaderSearchListViewCallback that is held through a
 * weak reference. The host supplies suggestions through bindAutoCompleteData and results through
 * bindSearchResults. The result list is created once and shared with the RecyclerView adapter, so
 * binding changes it in place and then notifies the adapter. Widgets are wired in onFinishInflate,
 * so the view must be inflated from XML with those child ids before any public method is called.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderSearchListView extends ViewGroup {
    private AutoCompleteTextView autoCompleteTextView;
    private RecyclerView recyclerView;

    /**
     * This is the same list object that the RecyclerView adapter receives; it is only cleared and
     * refilled, never replaced.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    /**
     * Starts as a reference to null, so every get() check is already valid before a callback is
     * set.
     */
    private WeakReference<ReaderSearchListViewCallback> readerSearchListViewCallbackWeakReference;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hides the keyboard first, so it is gone before the host reacts to the chosen
            // keyword.
            Utils.hideKeyboardFromView(getContext(), autoCompleteTextView);
            // The item is a String because bindAutoCompleteData installs an ArrayAdapter<String>.
            String keyword = (String) parent.getItemAtPosition(position);
            if(readerSearchListViewCallbackWeakReference.get() != null){
                readerSearchListViewCallbackWeakReference.get().onKeywordSuggestionSelected(keyword);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including setSearchKeyword's setText and the clear done by the
            // touch listener, so the host sees each of those changes too.
            if(readerSearchListViewCallbackWeakReference.get() != null){
                readerSearchListViewCallbackWeakReference.get().onKeywordFilterChanged(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear icon at the right end only while there is text, which is the area
            // the touch listener treats as a clear tap.
            if (s.length() > 0){
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // a tap on the clear drawable at the right edge empties the field
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts as a clear tap when its raw x is at or past the field's right edge
                // minus its total right padding, which includes the drawable; for example, with
                // right 500 and padding 60, any x of 440 or more clears the field.
                if(event.getRawX() >= (autoCompleteTextView.getRight() - autoCompleteTextView.getTotalPaddingRight())) {
                    autoCompleteTextView.getText().clear();
                    if(readerSearchListViewCallbackWeakReference.get() != null){
                        readerSearchListViewCallbackWeakReference.get().onSearchTextCleared();
                    }
                    // Returning true consumes the release; any other event returns false and
                    // reaches the text view as usual.
                    return true;
                }
            }
            return false;
        }
    };

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(readerSearchListViewCallbackWeakReference.get() != null){
                // The position is the row index in the shared result list, so the host can use it
                // to index the results it bound.
                readerSearchListViewCallbackWeakReference.get().onResultClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public ReaderSearchListView(Context context) {
        super(context);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initializeWidgets(){
        // auto_complete_text_view
        autoCompleteTextView = findViewById(R.id.auto_complete_text_view);
        // With a threshold of 1, suggestions appear after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setOnTouchListener(onTouchListener);
        autoCompleteTextView.addTextChangedListener(textWatcher);
        autoCompleteTextView.setOnItemClickListener(onItemClickListener);

        // Gives the field a white background with rounded corners; PaintDrawable takes the corner
        // radius in pixels.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        paintDrawable.setCornerRadius(3.0f);
        autoCompleteTextView.setBackground(paintDrawable);

        // recycler_view
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getContext(),
                RecyclerView.VERTICAL,
                false
        );

        recyclerView.setLayoutManager(linearLayoutManager);
        // Adds 10dp of equal spacing between result rows.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // The list and the callback reference are created here, so they exist only after
        // inflation.
        readerSearchListItemViewAdaptersList = new ArrayList<>();
        readerSearchListViewCallbackWeakReference = new WeakReference<>(null);

        // The adapter gets the same list instance that bindSearchResults and clearResults later
        // change.
        ReaderSearchListAdapter readerSearchListAdapter = new ReaderSearchListAdapter(readerSearchListItemViewAdaptersList);
        recyclerView.setAdapter(readerSearchListAdapter);
    }

    /**
     * Replaces the suggestion source on each call; each keyword is shown with the platform
     * select_dialog_item row layout.
     */
    public void bindAutoCompleteData(List<String> keywordList){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.select_dialog_item,
                keywordList
        );

        autoCompleteTextView.setAdapter(arrayAdapter);
    }

    public void bindSearchResults(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdapterList){
        // The incoming list is copied into the shared list, so the caller's list is not kept; the
        // whole adapter is then refreshed.
        if(!readerSearchListItemViewAdaptersList.isEmpty()){
            readerSearchListItemViewAdaptersList.clear();
        }

        readerSearchListItemViewAdaptersList.addAll(readerSearchListItemViewAdapterList);
        // getAdapter() is non-null here because initializeWidgets sets the adapter during
        // inflation.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void clearResults(){
        // The size is read before clearing, so the removal notice covers exactly the old rows; for
        // example, 5 rows become notifyItemRangeRemoved(0, 5), and 0 rows give an empty range.
        int elementsToRemove = readerSearchListItemViewAdaptersList.size();
        readerSearchListItemViewAdaptersList.clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, elementsToRemove);
    }

    public boolean isAutoCompleteTextViewEmpty(){
        // Text made only of whitespace counts as empty.
        return autoCompleteTextView.getText().toString().trim().length() == 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeWidgets();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The 15dp margin is used both above the field and as the gap between the field and the
        // list.
        int verticalMargin = Utils.convertDpToPx(getContext(), 15);
        // auto_complete_text_view
        int autoCompleteTextViewLeftBound = (getMeasuredWidth() - autoCompleteTextView.getMeasuredWidth())/2;
        int autoCompleteTextViewRightBound = autoCompleteTextViewLeftBound + autoCompleteTextView.getMeasuredWidth();
        int autoCompleteTextViewTopBound = verticalMargin;
        int autoCompleteTextViewBottomBound = autoCompleteTextViewTopBound + autoCompleteTextView.getMeasuredHeight();

        autoCompleteTextView.layout(
                autoCompleteTextViewLeftBound,
                autoCompleteTextViewTopBound,
                autoCompleteTextViewRightBound,
                autoCompleteTextViewBottomBound
        );

        // recycler_view
        int recyclerViewLeftBound = (getMeasuredWidth() - recyclerView.getMeasuredWidth())/2;
        // Reads the field's bottom after it has been laid out above, so the field must be placed
        // first.
        int recyclerViewTopBound = autoCompleteTextView.getBottom() + verticalMargin;
        int recyclerViewRightBound = recyclerViewLeftBound + recyclerView.getMeasuredWidth();
        int RecyclerViewBottomBound = recyclerViewTopBound + recyclerView.getMeasuredHeight();

        recyclerView.layout(
                recyclerViewLeftBound,
                recyclerViewTopBound,
                recyclerViewRightBound,
                RecyclerViewBottomBound
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode, and the view always takes exactly w by h.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);

        // Content uses 95% of the width, and the field uses 90% of that; for example, 1000 gives
        // 950 for the list and 855 for the field.
        int contentMaxWidth = (View.MeasureSpec.getSize(widthMeasureSpec)*95)/100;

        // auto_complete_text_view
        autoCompleteTextView.measure(
                View.MeasureSpec.makeMeasureSpec((contentMaxWidth*9)/10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // recycler_view
        int headerHeight = autoCompleteTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        int recyclerViewMaxHeight = h - headerHeight;

        recyclerView.measure(
                View.MeasureSpec.makeMeasureSpec(contentMaxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recyclerViewMaxHeight, View.MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(
                w,
                h
        );
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly elsewhere or
     * callbacks stop once it is collected.
     */
    public void setReaderSearchListViewCallback(ReaderSearchListViewCallback readerSearchListViewCallback) {
        this.readerSearchListViewCallbackWeakReference = new WeakReference<>(readerSearchListViewCallback);
    }

    public void setSearchKeyword(String keyword){
        // setText fires the text watcher, so the host also gets onKeywordFilterChanged for this
        // keyword; clearFocus then takes focus off the field.
        autoCompleteTextView.setText(keyword);
        autoCompleteTextView.clearFocus();
    }

    public interface ReaderSearchListViewCallback {
        void onKeywordFilterChanged(String keyword);
        void onKeywordSuggestionSelected(String keyword);
        void onSearchTextCleared();
        void onResultClickedAtIndex(int index);
    }
}
