package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * This View's purpose is to display the list of {@link ReaderBookmarkItemView}. They're added to the list using the "add"
 * {@link ImageView}. Interaction with the View : there is an {@link EditText} holding the title that the user can edit
 * before adding it to the existing list of bookmarks. On the right of this {@link EditText} there is an "add bookmark"
 * button. In addition there is a {@link RecyclerView} which holds the list of bookmarks.
 */
public class ReaderBookmarksView extends ViewGroup {

    /**
     * Every index passed through this interface is a position in the displayed list, where
     * position 0 is the most recently added bookmark.
     */
    public interface ReaderBookmarksViewCallback {
        void onAddBookmarkButtonClicked(String title);
        void onRemoveBookmarkButtonClicked(int bookmarkIndex);
        void onBookmarkClickedAtIndex(int bookmarkIndex);
    }

    private View topPanel;
    private TextView bookmarkPageTextView;
    private EditText bookmarksEditText;
    private ImageView addBookmarksButton;
    private RecyclerView bookmarksRecyclerView;
    private List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList;
    /**
     * The callback is held weakly, so the caller must keep its own strong reference. If the
     * referent is collected, clicks are silently ignored.
     */
    private WeakReference<ReaderBookmarksViewCallback> readerBookmarksViewCallbackWeakReference;

    /**
     * Callback called when the "add" button is clicked. The text in the {@link EditText} is transmitted to the
     * callback, then the field is cleared and the keyboard hidden.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no live callback the click does nothing, and the typed title stays in the
            // field.
            if (readerBookmarksViewCallbackWeakReference.get() != null) {
                readerBookmarksViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());
                bookmarksEditText.setText("");
                Utils.hideKeyboardFromView(getContext(), bookmarksEditText);
            }
        }
    };

    /**
     * Reads the bookmark index from the view tag and asks the callback to remove it.
     */
    private OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag under R.string.view_tag_key must hold the row index in a form whose
            // toString() parses as an int. Anything else throws NumberFormatException.
            int readerBookmarkIndex = Integer.parseInt(view.getTag(R.string.view_tag_key).toString());
            // An index at or past the current size is dropped rather than forwarded.
            if (readerBookmarkIndex >= readerBookmarkItemViewAdapterList.size()) {
                return;
            }
            if (readerBookmarksViewCallbackWeakReference.get() != null) {
                readerBookmarksViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(readerBookmarkIndex);
            }
        }
    };

    /**
     * Forwards the clicked position to the callback in order to go to the corresponding page.
     */
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (readerBookmarksViewCallbackWeakReference.get() != null) {
                readerBookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public ReaderBookmarksView(Context context) {
        super(context);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the child views and initializes the list of adapters and the callback.
     */
    private void initializeWidgets() {
        topPanel = findViewById(R.id.bookmarks_menu_top_panel);
        // PaintDrawable corner radii are in pixels, not dp. Each view gets its own drawable
        // instance.
        PaintDrawable backgroundDrawable = new PaintDrawable();
        backgroundDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        backgroundDrawable.setCornerRadius(6);
        topPanel.setBackground(backgroundDrawable);

        bookmarkPageTextView = (TextView) findViewById(R.id.bookmark_page_text_view);
        bookmarksEditText = (EditText) findViewById(R.id.bookmark_edit_text);
        backgroundDrawable = new PaintDrawable();
        backgroundDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        backgroundDrawable.setCornerRadius(3);
        bookmarksEditText.setBackground(backgroundDrawable);
        bookmarksEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        addBookmarksButton = (ImageView) findViewById(R.id.add_bookmark_button);
        addBookmarksButton.setOnClickListener(onClickListener);

        bookmarksRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        // Taps are turned into positions by this touch listener. Long clicks are ignored further
        // up.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        bookmarksRecyclerView.addOnItemTouchListener(recyclerItemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        bookmarksRecyclerView.setLayoutManager(layoutManager);
        bookmarksRecyclerView.addItemDecoration(
                new EqualSpacingItemDecoration(
                        Utils.convertDpToPx(getContext(), 10),
                        1));

        // The adapter keeps this exact list instance. Later updates must mutate it, never reassign
        // it, or the RecyclerView stops seeing changes.
        readerBookmarkItemViewAdapterList = new ArrayList<>();

        ReaderBookmarksAdapter adapter = new ReaderBookmarksAdapter(readerBookmarkItemViewAdapterList, deleteBookmarkClickListener);

        bookmarksRecyclerView.setAdapter(adapter);

        // This starts as an empty reference so listeners can call get() before any callback is
        // set.
        readerBookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Adds the {@link ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter} to the adapter list and notifies the change to the
     * {@link RecyclerView} holder.
     *
     * @param readerBookmarkItemViewAdapter the {@link ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter} to add at the
     * top of the list.
     */
    public void addBookmarksViewAdapterToList(ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter readerBookmarkItemViewAdapter) {
        // Inserting at 0 keeps the newest bookmark on top and shifts every existing index up by
        // one.
        readerBookmarkItemViewAdapterList.add(0, readerBookmarkItemViewAdapter);
        bookmarksRecyclerView.getAdapter().notifyItemInserted(0);
        // All rows are rebound so position-dependent state follows the shift.
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(0, readerBookmarkItemViewAdapterList.size());
    }

    /**
     * Fills the {@link ReaderBookmarksView} {@link ReaderBookmarksAdapter} with data and notifies the
     * change to the {@link RecyclerView} holder.
     * @param readerBookmarkViewAdapterList the adapters replacing the current content of the list.
     */
    public void fillViewWithData(List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkViewAdapterList) {
        // The list is refilled in place because the adapter shares it. An empty input leaves an
        // empty list.
        if (!readerBookmarkItemViewAdapterList.isEmpty()) {
            readerBookmarkItemViewAdapterList.clear();
        }
        readerBookmarkItemViewAdapterList.addAll(readerBookmarkViewAdapterList);
        bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation. Every field used by onMeasure, onLayout and the
        // public methods is null until this runs.
        initializeWidgets();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A 15dp inset used between the panel edge, its children and the rows inside it.
        int deltaMargin = Utils.convertDpToPx(getContext(), 15);

        // The top panel is centred horizontally, 15dp below the top edge.
        left = (getMeasuredWidth() - topPanel.getMeasuredWidth()) / 2;
        right = left + topPanel.getMeasuredWidth();
        top = deltaMargin;
        bottom = top + topPanel.getMeasuredHeight();
        topPanel.layout(left, top, right, bottom);

        left = topPanel.getLeft() + deltaMargin;
        top = topPanel.getTop() + deltaMargin;
        right = left + bookmarkPageTextView.getMeasuredWidth();
        bottom = top + bookmarkPageTextView.getMeasuredHeight();
        bookmarkPageTextView.layout(left, top, right, bottom);

        left = bookmarkPageTextView.getLeft();
        // The edit text sits one margin below the page label, left-aligned with it.
        top = bookmarkPageTextView.getBottom() + deltaMargin;
        right = left + bookmarksEditText.getMeasuredWidth();
        bottom = top + bookmarksEditText.getMeasuredHeight();
        bookmarksEditText.layout(left, top, right, bottom);

        // The add button is right-aligned inside the panel and top-aligned with the edit text.
        right = topPanel.getRight() - deltaMargin;
        left = right - addBookmarksButton.getMeasuredWidth();
        top = bookmarksEditText.getTop();
        bottom = top + addBookmarksButton.getMeasuredHeight();
        addBookmarksButton.layout(left, top, right, bottom);

        left = (getMeasuredWidth() - bookmarksRecyclerView.getMeasuredWidth()) / 2;
        // The gap is half the margin, in whole pixels. For example, 15dp at 3x density is 45px,
        // giving 22px.
        top = topPanel.getBottom() + deltaMargin / 2;
        right = left + bookmarksRecyclerView.getMeasuredWidth();
        bottom = top + bookmarksRecyclerView.getMeasuredHeight();
        bookmarksRecyclerView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full size offered by the parent is used whatever the spec mode, so wrap_content
        // behaves like match_parent.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The panel takes 95% of the width. For example, 1080px gives 1026px. The recycler uses
        // the same width so both centre identically.
        int topPanelWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        bookmarkPageTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The edit text must be measured before the button and the panel, because both depend on
        // its height. The 100dp reserved leaves room for the insets and the square button.
        bookmarksEditText.measure(
                MeasureSpec.makeMeasureSpec(
                        topPanelWidth - Utils.convertDpToPx(getContext(), 100),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The button is a square whose side is the edit text height.
        addBookmarksButton.measure(
                MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(),
                        MeasureSpec.EXACTLY));

        // The extra 45dp is three 15dp margins: above the label, between label and field, and
        // below the field.
        int topPanelHeight = bookmarkPageTextView.getMeasuredHeight() +
                bookmarksEditText.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 45);

        topPanel.measure(
                MeasureSpec.makeMeasureSpec(topPanelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(topPanelHeight, MeasureSpec.EXACTLY));

        // The recycler takes the height left after the panel and 30dp of spacing. For example,
        // 1920 - (400 + 90) = 1430px at 3x density.
        bookmarksRecyclerView.measure(
                MeasureSpec.makeMeasureSpec(topPanelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        height -
                                (topPanel.getMeasuredHeight() +
                                        Utils.convertDpToPx(getContext(), 30)),
                        MeasureSpec.EXACTLY));

        setMeasuredDimension(
                width,
                height);
    }

    /**
     * Removes the {@link ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter} from the adapter list and notifies the change to the
     * {@link RecyclerView} holder.
     *
     * @param index the actual index of the view to remove to allow animation.
     */
    public void removeBookmarksViewAdapterAtIndex(int index) {
        // The index must be within 0..size-1, otherwise remove() throws IndexOutOfBoundsException.
        readerBookmarkItemViewAdapterList.remove(index);
        bookmarksRecyclerView.getAdapter().notifyItemRemoved(index);
        // Rows after the removed one move down by one, so they are rebound to refresh their
        // indices.
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(index, readerBookmarkItemViewAdapterList.size());
    }

    /**
     * Only a weak reference is kept; see the field comment.
     */
    public void setReaderBookmarksViewCallback(ReaderBookmarksViewCallback readerBookmarksViewCallback) {
        this.readerBookmarksViewCallbackWeakReference = new WeakReference<>(readerBookmarksViewCallback);
    }
}
