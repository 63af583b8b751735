/*
 * Lays out and drives a bookmarks panel: a rounded header holding a page label, a text field and
 * an add button, above a vertical list of bookmark rows. Child views are looked up once inflation
 * finishes, so the inflated layout must contain every id used here. onMeasure sizes the children
 * from the space the parent offers, and onLayout places them from those measured sizes. The row
 * list is shared with the recycler adapter, so it is edited in place and the adapter is notified
 * after each change. Button clicks are forwarded to a weakly held callback and do nothing until
 * one is set.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.ReaderBookmarkItemView.ReaderBookmarkViewAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.RecyclerItemClickListener.OnRecycledItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarksMenuView extends ViewGroup
{
    private TextView bookmarkPageTextView;
    private EditText bookmarksEditText;
    private ImageView addBookmarksButton;
    private RecyclerView bookmarksRecyclerView;
    private View topBack;

    /**
     * Backing list handed to the adapter at creation; it is only edited in place and never
     * reassigned, so the adapter keeps reading the same list.
     */
    private List<ReaderBookmarkViewAdapter> readerBookmarkViewAdapterList;
    private ReaderBookmarksAdapter readerBookmarksAdapter;
    /**
     * Weak so the view does not keep the callback's owner alive; it starts as a reference to null
     * so the click listeners can call get() before any callback is set.
     */
    private WeakReference<BookmarksMenuViewCallback> bookmarksMenuViewCallbackWeakReference;

    public interface BookmarksMenuViewCallback
    {
        void onAddBookmarkButtonClicked(String label);

        void onRemoveBookmarkButtonClicked(int pageNumber);
    }

    public BookmarksMenuView(Context context)
    {
        super(context);
    }

    public BookmarksMenuView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public BookmarksMenuView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
    }

    /**
     * Runs from onFinishInflate, when findViewById can see the inflated children; every view field
     * used by measure, layout and the listeners is set here. The two click listeners are field
     * initializers, so they already exist when this runs.
     */
    private void initializeWidgets()
    {
        topBack = findViewById(R.id.bookmarks_menu_top_back);
        PaintDrawable topBackDrawable = new PaintDrawable();
        topBackDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        // The radius is in pixels, not dp, so the rounding looks smaller on denser screens.
        topBackDrawable.setCornerRadius(6);
        topBack.setBackground(topBackDrawable);


        bookmarkPageTextView = findViewById(R.id.bookmark_page_text_view);
        bookmarksEditText = findViewById(R.id.bookmark_edit_text);
        PaintDrawable editTextDrawable = new PaintDrawable();
        editTextDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        editTextDrawable.setCornerRadius(3);
        bookmarksEditText.setBackground(editTextDrawable);
        bookmarksEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
        addBookmarksButton = findViewById(R.id.add_bookmark_button);
        addBookmarksButton.setOnClickListener(onClickListener);

        bookmarksRecyclerView = findViewById(R.id.bookmarks_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        bookmarksRecyclerView.setLayoutManager(layoutManager);
        // A 10 dp gap between rows, converted to pixels for the decoration.
        bookmarksRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

        readerBookmarkViewAdapterList = new ArrayList<>();

        bookmarksMenuViewCallbackWeakReference = new WeakReference<>(null);

        readerBookmarksAdapter = new ReaderBookmarksAdapter(readerBookmarkViewAdapterList, deleteBookmarkClickListener);
        bookmarksRecyclerView.setAdapter(readerBookmarksAdapter);
    }

    public void addBookmarksViewAdapterToList(ReaderBookmarkViewAdapter adapter)
    {
        // The newest bookmark goes last, as the manager appends it, so a row's position is its
        // index in the manager's list for this issue.
        readerBookmarkViewAdapterList.add(adapter);
        readerBookmarksAdapter.notifyItemInserted(readerBookmarkViewAdapterList.size() - 1);
    }

    /**
     * The new rows are copied into the shared backing list rather than assigned, so the adapter's
     * reference stays valid; the caller's list is not kept.
     */
    public void fillViewWithData(List<ReaderBookmarkViewAdapter> newReaderBookmarkViewAdapters)
    {
        if(!readerBookmarkViewAdapterList.isEmpty())
        {
            readerBookmarkViewAdapterList.clear();
        }

        readerBookmarkViewAdapterList.addAll(newReaderBookmarkViewAdapters);
        readerBookmarksAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        initializeWidgets();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // 2.5% of the full width. Because onMeasure makes the header and list 95% of the width, a
        // 2.5% left margin leaves the same 2.5% on the right; with a 400 px width this is 10 px.
        int topPadding = (int) (getMeasuredWidth() * 2.5 / 100);

        topBack.layout(topPadding,
                       topPadding,
                       topPadding + topBack.getMeasuredWidth(),
                       topPadding + topBack.getMeasuredHeight());

        // 15% of the header height. For a 400 px width: the header is 380 wide and 380 * 35 / 100
        // = 133 high, so this is 133 * 15 / 100 = 19 after integer division.
        int innerPadding = topBack.getMeasuredHeight() * 15 / 100;

        bookmarkPageTextView.layout(topBack.getLeft() + innerPadding,
                                    topBack.getTop() + innerPadding / 2,
                                    topBack.getLeft() + innerPadding + bookmarkPageTextView.getMeasuredWidth(),
                                    topBack.getTop() + innerPadding + bookmarkPageTextView.getMeasuredHeight());

        // The right edge is the header's centre plus half the field's measured width, and the top
        // and bottom are 2/5 and 3/7 of sums of edges, so the drawn box need not match the
        // measured size.
        bookmarksEditText.layout(topBack.getLeft() + innerPadding,
                                 (topBack.getBottom() + bookmarkPageTextView.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2 / 5,
                                 (topBack.getLeft() + topBack.getRight() + bookmarksEditText.getMeasuredWidth()) / 2,
                                 (topBack.getBottom() + bookmarkPageTextView.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3 / 7);

        // The button reuses the field's top and bottom expressions so both sit on one row; it is
        // right-aligned with an extra 10 dp inset beyond the side margin.
        addBookmarksButton.layout(getMeasuredWidth() - addBookmarksButton.getMeasuredWidth() - topPadding - Utils.convertDpToPx(getContext(), 10),
                                  (topBack.getBottom() + bookmarkPageTextView.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2 / 5,
                                  getMeasuredWidth() - topPadding - Utils.convertDpToPx(getContext(), 10),
                                  (topBack.getBottom() + bookmarkPageTextView.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3 / 7);

        // The list starts one margin below the header and shares the header's left edge and width.
        bookmarksRecyclerView.layout(topPadding,
                                     topBack.getBottom() + topPadding,
                                     topPadding + bookmarksRecyclerView.getMeasuredWidth(),
                                     topBack.getBottom() + bookmarksRecyclerView.getMeasuredHeight() - topPadding * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view always claims the full size its parent offers; the header and list use 95% of
        // that width.
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);
        int myWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        // The header height is 35% of the content width, and the list's height below reuses the
        // same expression.
        topBack.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(myWidth * 35 / 100, MeasureSpec.EXACTLY));

        // The label is measured at its natural size.
        bookmarkPageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                     MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The field's width is the content width divided by GenericConst.GOLDEN_RATIO; its height
        // is its natural height.
        bookmarksEditText.measure(MeasureSpec.makeMeasureSpec((int) (myWidth / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A square button whose side equals the field's measured height, so the field must be
        // measured first.
        addBookmarksButton.measure(MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // The list gets the height left below the header.
        bookmarksRecyclerView.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(myHeight - myWidth * 35 / 100, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Returning true consumes every touch that reaches this view, so touches on empty parts of the
     * panel are not passed on to its parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        return true;
    }

    /**
     * Sends the typed text, then clears the field and hides the keyboard; with no live callback
     * nothing happens and the text stays.
     */
    private OnClickListener onClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(bookmarksMenuViewCallbackWeakReference.get() != null)
            {
                bookmarksMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());
                bookmarksEditText.setText("");
                Utils.hideKeyboardFromView(getContext(), bookmarksEditText);
            }
        }
    };

    private OnClickListener deleteBookmarkClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The position comes from the string form of the tag stored on the clicked view under
            // R.string.view_tag_key; it is parsed before the callback check, so a missing tag
            // throws NullPointerException and a non-numeric one NumberFormatException.
            int position = Integer.parseInt(v.getTag(R.string.view_tag_key).toString());

            if(bookmarksMenuViewCallbackWeakReference.get() != null)
            {
                bookmarksMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(position);
            }
        }
    };

    /**
     * After removal, notifyItemRangeChanged from the index rebinds the rows that shifted up, so
     * anything they bound from their old position is refreshed.
     */
    public void removeBookmarksViewAdapterAtIndex(int index)
    {
        readerBookmarkViewAdapterList.remove(index);
        readerBookmarksAdapter.notifyItemRemoved(index);
        readerBookmarksAdapter.notifyItemRangeChanged(index, readerBookmarkViewAdapterList.size());
    }

    /**
     * Each call adds another touch listener; listeners from earlier calls stay attached.
     */
    public void setBookmarkItemClickListener(OnRecycledItemClickListener listener)
    {
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), listener);
        bookmarksRecyclerView.addOnItemTouchListener(recyclerItemClickListener);
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly for clicks to
     * keep arriving.
     */
    public void setBookmarksMenuViewCallback(BookmarksMenuViewCallback bookmarksMenuViewCallback)
    {
        bookmarksMenuViewCallbackWeakReference = new WeakReference<>(bookmarksMenuViewCallback);
    }
}
