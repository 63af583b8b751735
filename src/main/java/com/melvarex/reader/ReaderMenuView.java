/*
 * A reader overlay that places four children itself: a top bar of buttons, a page-preview strip
 * under it, a bookmarks panel against the right edge, and a floating reflow button in the
 * bottom-right corner. Button, cover and list taps are passed to a single ReaderMenuViewCallback
 * held through a weak reference, and are dropped once that reference is empty. The show and hide
 * methods slide children vertically or horizontally with ViewPropertyAnimator and flip visibility
 * when each animation ends. They share three pieces of state: visibleMenuElement, isMenuAnimating
 * and isReflowButtonHiding. initialiseCheminDeFerView has to run before setThumbSelectedAtIndex.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Sizes and positions its children in onMeasure and onLayout and does not use layout params, so
 * any change to the inflated layout's child set needs matching changes in both methods.
 */
public class ReaderMenuView extends ViewGroup
{

    /**
     * Holds the result of the options dialog; isSinglePageActivated stays at its default false
     * when the dialog did not offer the single-page item.
     */
    public static class ReaderOptions
    {
        public boolean isNightModeActivated;
        public boolean isSinglePageActivated;
    }


    /**
     * Each method reports one user action; the index arguments are the list positions passed
     * through unchanged from RecyclerItemClickListener.
     */
    public interface ReaderMenuViewCallback
    {
        void onBookmarkClickedAtIndex(int pageIndex);

        void onBookmarksButtonClicked();
        void onCoverThumbClicked();
        void onExitReaderClicked();
        void onPreviewClickedAtIndex(int pageIndex);
        void onOpenReflowButtonClicked();
        void onPreviousPageButtonClicked();
        void onReaderOptionsConfirmed(ReaderOptions readerOptions);
        void onSearchButtonClicked();
        void onShowCheminDeFerButtonClicked();
        void onToggleOptionsButtonClicked();
    }

    /**
     * Records the last menu state requested through showMenuAnimated, hideMenu and the two
     * set…ShownAnimated methods; the private and public hide helpers for the panels leave it
     * unchanged.
     */
    public enum VisibleMenuElement
    {
        TOP_BAR_ONLY,
        BOOKMARK,
        CHEMIN_DE_FER,
        NONE
    }

    /**
     * Duration in milliseconds for every slide and fade here; hideMenu's 200 ms re-check delay is
     * chosen to be longer than this so a panel's hide animation has finished first.
     */
    static final int ANIMATION_DURATION = 150;

    /**
     * True only between the start and end callbacks of the top bar's slide animation; while it is
     * true, requests to show or hide a panel are ignored.
     */
    private boolean isMenuAnimating = false;
    /**
     * True from the start of a reflow-button hide until it ends, while the button still reports
     * VISIBLE; showReflowButton reads it to restart the fade-in part way through a hide.
     */
    private boolean isReflowButtonHiding = false;

    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    private BookmarksMenuView bookmarksMenuView;
    private CheminDeFerView cheminDeFerView;
    private ImageView openReflowImageView;

    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private ReaderMenuTopBar readerMenuTopBar;
    private VisibleMenuElement visibleMenuElement;

    /**
     * The reference object itself is never null, only its target; initView stores an empty
     * reference so the get() checks in each listener work before setMenuViewCallback is called.
     */
    private WeakReference<ReaderMenuViewCallback> menuViewCallbackWeakReference;

    /**
     * One listener shared by the six top-bar buttons and the reflow button; it dispatches on the
     * clicked view's id, and any unknown id falls through to the default branch and does nothing.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // When the callback has been garbage collected, the click is dropped silently and does
            // not throw.
            if(menuViewCallbackWeakReference.get() == null)
            {
                return;
            }
            switch (v.getId())
            {
                case R.id.exit_reader_image_view:
                {
                    menuViewCallbackWeakReference.get().onExitReaderClicked();
                    break;
                }
                case R.id.previous_page_image_view:
                {
                    menuViewCallbackWeakReference.get().onPreviousPageButtonClicked();
                    break;
                }
                case R.id.search_image_view:
                {
                    menuViewCallbackWeakReference.get().onSearchButtonClicked();
                    break;
                }
                case R.id.bookmarks_image_view:
                {
                    menuViewCallbackWeakReference.get().onBookmarksButtonClicked();
                    break;
                }
                case R.id.show_chemin_de_fer_image_view:
                {
                    menuViewCallbackWeakReference.get().onShowCheminDeFerButtonClicked();
                    break;
                }
                case R.id.toggle_options_image_view:
                {
                    menuViewCallbackWeakReference.get().onToggleOptionsButtonClicked();
                    break;
                }
                case R.id.open_reflow_image_view:
                {
                    menuViewCallbackWeakReference.get().onOpenReflowButtonClicked();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Attached to the preview strip's cover thumbnail in initialiseCheminDeFerView; it does
     * nothing until that method has been called.
     */
    private View.OnClickListener onCoverThumbClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if(menuViewCallbackWeakReference.get() != null)
            {
                menuViewCallbackWeakReference.get().onCoverThumbClicked();
            }
        }
    };

    /**
     * Installed on the bookmarks panel in initView; long presses are ignored, and a tap's list
     * position is forwarded as the bookmark index.
     */
    private RecyclerItemClickListener.OnRecycledItemClickListener onBookmarkItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
    {
        @Override
        public void onItemLongClick(View v, int position)
        {

        }

        @Override
        public void onItemClick(View v, int position)
        {
            if(menuViewCallbackWeakReference.get() != null)
            {
                menuViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }
    };

    /**
     * Registered on the preview strip's RecyclerView in initialiseCheminDeFerView; a tap's adapter
     * position becomes the page index sent to the callback.
     */
    private RecyclerItemClickListener.OnRecycledItemClickListener onPreviewItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
    {
        @Override
        public void onItemLongClick(View v, int position)
        {

        }

        @Override
        public void onItemClick(View v, int position)
        {
            if(menuViewCallbackWeakReference.get() != null)
            {
                menuViewCallbackWeakReference.get().onPreviewClickedAtIndex(position);
            }
        }
    };

    /**
     * Every constructor ends in initView, so the children and listeners exist whichever
     * constructor the framework or caller uses.
     */
    public ReaderMenuView(Context context)
    {
        super(context);
        initView();
    }

    public ReaderMenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ReaderMenuView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Slides the bookmarks panel up by its own height, then clears it in the end callback. The
     * panel stays VISIBLE for the whole 150 ms, so isBookmarksViewShown keeps returning true until
     * the animation has finished, and hideMenu's re-check depends on this.
     */
    private void hideBookmarksView()
    {
        bookmarksMenuView.animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(-bookmarksMenuView.getHeight())
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Setting visibility to GONE only at the end lets the slide remain
                        // visible; the button is reset to its "off" selection state and icon at
                        // the same moment.
                        bookmarksMenuView.setVisibility(GONE);
                        readerMenuTopBar.bookmarksImageView.setSelected(false);
                        readerMenuTopBar.bookmarksImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_bookmarks_off));
                        Utils.hideKeyboardFromView(getContext(), bookmarksMenuView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
    }

    /**
     * Inflates reader_menu_layout straight into this view (attachToRoot true), so findViewById on
     * this view finds the top bar, preview strip, bookmarks panel and reflow button, and then
     * wires their listeners.
     */
    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.reader_menu_layout, this, true);

        readerMenuTopBar = findViewById(R.id.top_bar);
        // The top bar exposes its buttons as fields; all six share onButtonClickListener, which
        // tells them apart by view id.
        readerMenuTopBar.exitReaderImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.previousPageImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.searchImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.bookmarksImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.showCheminDeFerImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.toggleOptionsImageView.setOnClickListener(onButtonClickListener);

        visibleMenuElement = VisibleMenuElement.NONE;

        // A boolean resource that is read again in onMeasure; on devices where it is true, the
        // home label in the top bar is shown.
        if(getResources().getBoolean(R.bool.deviceIsATablet)==true){
            readerMenuTopBar.homeTextView.setVisibility(View.VISIBLE);
        }
        else{
            readerMenuTopBar.homeTextView.setVisibility(View.GONE);
        }

        cheminDeFerView = findViewById(R.id.chemin_de_fer_layout);

        bookmarksMenuView = findViewById(R.id.bookmarks_menu_panel);
        bookmarksMenuView.setBookmarkItemClickListener(onBookmarkItemClickListener);

        // The reflow button is a direct child of this view, not part of the top bar, which is why
        // it is found here and placed separately in onLayout.
        openReflowImageView = findViewById(R.id.open_reflow_image_view);
        openReflowImageView.setOnClickListener(onButtonClickListener);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        menuViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Makes the bookmarks panel visible and switches the bar button to its "on" state in both
     * paths. The animated path starts the panel one panel height above its slot; for example, a
     * height of 900 px starts it at -900 and slides it to 0 over 150 ms. Before the first layout,
     * getHeight() is 0 and the slide covers no distance.
     */
    private void showBookmarksViewAnimated(boolean isAnimated)
    {
        if(!isAnimated)
        {
            bookmarksMenuView.setVisibility(VISIBLE);
            readerMenuTopBar.bookmarksImageView.setSelected(true);
            readerMenuTopBar.bookmarksImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_bookmarks_on));
            // Resets any offset left over from an earlier hide, which ends with the panel at
            // -height.
            bookmarksMenuView.setTranslationY(0);
        }
        else
        {
            bookmarksMenuView.setVisibility(VISIBLE);
            readerMenuTopBar.bookmarksImageView.setSelected(true);
            readerMenuTopBar.bookmarksImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_bookmarks_on));
            bookmarksMenuView.setTranslationY(-bookmarksMenuView.getHeight());
            bookmarksMenuView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationY(0)
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            // The reflow button starts fading out as soon as the panel begins to
                            // slide in.
                            hideReflowButton();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            bookmarksMenuView.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }

    /**
     * Mirrors showBookmarksViewAnimated for the preview strip: it is made visible, its bar button
     * is marked "on", and the animated path slides it down from -height to 0 and hides the reflow
     * button at the start.
     */
    private void showCheminDeFerViewAnimated(boolean isAnimated)
    {
        if(!isAnimated)
        {
            cheminDeFerView.setVisibility(VISIBLE);
            readerMenuTopBar.showCheminDeFerImageView.setSelected(true);
            readerMenuTopBar.showCheminDeFerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_chemin_de_fer_on));
            // Puts the strip back at its resting position after a hide, which leaves it translated
            // by -height.
            cheminDeFerView.setTranslationY(0);
        }
        else
        {
            cheminDeFerView.setVisibility(VISIBLE);
            readerMenuTopBar.showCheminDeFerImageView.setSelected(true);
            readerMenuTopBar.showCheminDeFerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_chemin_de_fer_on));

            cheminDeFerView.setTranslationY(-cheminDeFerView.getHeight());
            cheminDeFerView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationY(0)
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            hideReflowButton();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            cheminDeFerView.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }

    /**
     * Runs only when the button is not VISIBLE or is part way through a hide. The button is placed
     * 200 px to the right (raw pixels, not dp) at alpha 0, then slides to 0 at alpha 1. Starting
     * this animation on the view's shared animator replaces the hide listener, so
     * isReflowButtonHiding is cleared here directly.
     */
    private void showReflowButton()
    {
        if(openReflowImageView.getVisibility() != VISIBLE || isReflowButtonHiding)
        {
            isReflowButtonHiding = false;
            openReflowImageView.setVisibility(VISIBLE);
            openReflowImageView.setTranslationX(200);
            openReflowImageView.setAlpha(0);
            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(0)
                    .alpha(1)
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }

    /**
     * Forwards the page position and offset unchanged to the preview strip so that it scrolls to
     * centre that page.
     */
    public void centerPreviewAtPosition(int pagePosition, float positionOffset)
    {
        cheminDeFerView.centerCheminDeFerAtPosition(pagePosition, positionOffset);
    }

    /**
     * Builds a one- or two-item multi-choice list: night mode is always at index 0, and
     * single-page mode is at index 1 only when showSinglePageOption is true. For example, (true,
     * false, x) gives items [night] and checked [true]. Confirming then reports night mode on and
     * single page false.
     */
    public void displayReaderOptionsDialog(boolean isNightModeActivated, boolean showSinglePageOption, boolean isSinglePageActivated)
    {
        CharSequence[] items = new CharSequence[1];
        boolean[] checkedItems = new boolean[1];

        if(showSinglePageOption)
        {
            items = new CharSequence[2];
            items[1] = getContext().getString(R.string.single_page_mode);
            checkedItems = new boolean[2];
            checkedItems[1] = isSinglePageActivated;
        }
        items[0] = getContext().getString(R.string.night_mode);
        checkedItems[0] = isNightModeActivated;

        // Anonymous listeners can only capture effectively final locals, and checkedItems may be
        // reassigned above. This alias points to the same array the dialog shows, so toggles made
        // in the dialog are recorded in it.
        final boolean[] finalCheckedItems = checkedItems;

        new AlertDialog.Builder(getContext(), R.style.ReaderDialogTheme)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getContext().getString(R.string.reader_settings))
                .setMultiChoiceItems(
                        items,
                        checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener()
                        {
                            public void onClick(DialogInterface dialog, int item, boolean isChecked)
                            {
                                finalCheckedItems[item] = isChecked;
                            }
                        }
                )
                .setPositiveButton(
                        getContext().getString(R.string.validate),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                ReaderOptions readerOptions = new ReaderOptions();
                                // Index 0 is always night mode, whatever the array length.
                                readerOptions.isNightModeActivated = finalCheckedItems[0];

                                // A length of 2 means the single-page item was offered; otherwise
                                // isSinglePageActivated keeps its default of false.
                                if(finalCheckedItems.length == 2)
                                {
                                    readerOptions.isSinglePageActivated = finalCheckedItems[1];
                                }

                                if(menuViewCallbackWeakReference.get() != null)
                                {
                                    menuViewCallbackWeakReference.get().onReaderOptionsConfirmed(readerOptions);
                                }
                            }
                        }
                )
                .setNegativeButton(
                        getContext().getString(R.string.cancel),
                        null
                )
                .create().show();
    }

    public BookmarksMenuView getBookmarksMenuView()
    {
        return bookmarksMenuView;
    }

    public VisibleMenuElement getVisibleMenuElement()
    {
        return visibleMenuElement;
    }

    /**
     * Slides the strip up by its own height and, once the animation ends, sets it GONE and
     * switches its bar button to "off"; it does not change visibleMenuElement or the reflow
     * button.
     */
    public void hideCheminDeFerView()
    {
        cheminDeFerView.animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(-cheminDeFerView.getHeight())
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        cheminDeFerView.setVisibility(GONE);
                        readerMenuTopBar.showCheminDeFerImageView.setSelected(false);
                        readerMenuTopBar.showCheminDeFerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.reader_menu_open_chemin_de_fer_off));
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
    }

    /**
     * Sets the state to NONE first, then closes one open panel at a time, bookmarks before the
     * preview strip. After each panel hide it calls itself again 200 ms later, when the 150 ms
     * slide has set the panel GONE. With both panels open, the top bar starts its own slide after
     * about 400 ms. Only when no panel is visible does the bar slide up and become GONE.
     */
    public void hideMenu()
    {
        visibleMenuElement = VisibleMenuElement.NONE;
        if(isBookmarksViewShown())
        {
            hideBookmarksView();
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideMenu();
                }
            }, 200);
        }
        else if(isCheminDeFerViewShown())
        {
            hideCheminDeFerView();
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideMenu();
                }
            }, 200);
        }
        else
        {
            // Starting from translation 0 means the slide begins at the bar's resting position
            // even if an earlier show animation left it part way.
            readerMenuTopBar.setTranslationY(0);
            readerMenuTopBar.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationY(-readerMenuTopBar.getHeight())
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            // Keeps panel toggles blocked while the bar is leaving; the flag is
                            // cleared in the end callback after visibility is set to GONE.
                            isMenuAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            readerMenuTopBar.setVisibility(GONE);
                            isMenuAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }

    /**
     * Runs only when the button is VISIBLE: it slides 200 px right while fading to alpha 0, then
     * sets GONE and clears the hiding flag when the animation ends. The panel show animations and
     * setReflowButtonShownAnimated(false) both call it.
     */
    public void hideReflowButton()
    {
        if(openReflowImageView.getVisibility() == VISIBLE)
        {
            isReflowButtonHiding = true;
            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(200)
                    .alpha(0)
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            openReflowImageView.setVisibility(GONE);
                            isReflowButtonHiding = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }

    /**
     * Creates the preview adapter, which setThumbSelectedAtIndex later uses, so it must run first.
     * The right-to-left flag goes to both the adapter and the strip's seek bar so they run in the
     * same direction. It also registers the item-tap listener and the cover-thumbnail click.
     */
    public void initialiseCheminDeFerView(List<String> pageFilePathList, boolean rightToLeftLayout, boolean showSinglePage)
    {
        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(getContext(), pageFilePathList, rightToLeftLayout, showSinglePage);
        cheminDeFerView.setSeekBarInverted(rightToLeftLayout);
        cheminDeFerView.recyclerView.setAdapter(pdfPreviewPagerAdapter);
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onPreviewItemClickListener);
        cheminDeFerView.recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        cheminDeFerView.coverThumbImageView.setOnClickListener(onCoverThumbClickListener);
    }

    /**
     * Based on visibility, so it still returns true during a hide animation until the end callback
     * sets GONE.
     */
    public boolean isBookmarksViewShown()
    {
        return bookmarksMenuView.getVisibility() == VISIBLE;
    }

    public boolean isCheminDeFerViewShown()
    {
        return cheminDeFerView.getVisibility() == VISIBLE;
    }

    public boolean isMenuVisible()
    {
        return readerMenuTopBar.getVisibility() == VISIBLE;
    }

    /**
     * Moves the bounds to this view's own coordinates: right becomes the width and bottom the
     * height, and left and top become 0.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        right = right - left;
        bottom = bottom - top;
        left = 0;
        top = 0;

        // TopBar
        int topBarLeft = left;
        int topBarTop = top;
        int topBarRight = right;
        int topBarBottom = topBarTop + readerMenuTopBar.getMeasuredHeight();

        readerMenuTopBar.layout(topBarLeft, topBarTop, topBarRight, topBarBottom);

        // CheminDeFer
        int pdfPreviewLeft = left;
        // getBottom() reads the value that the top bar's layout call just above has set, so the
        // top bar must be laid out before the strip and the panel.
        int pdfPreviewTop = readerMenuTopBar.getBottom();
        int pdfPreviewRight = right;
        int pdfPreviewBottom = pdfPreviewTop + cheminDeFerView.getMeasuredHeight();

        cheminDeFerView.layout(pdfPreviewLeft, pdfPreviewTop, pdfPreviewRight, pdfPreviewBottom);

        // Bookmarks
        int bookmarksLeft = right - bookmarksMenuView.getMeasuredWidth();
        int bookmarksTop = readerMenuTopBar.getBottom();
        int bookmarksRight = right;
        int bookmarksBottom = bookmarksTop + bookmarksMenuView.getMeasuredHeight();

        bookmarksMenuView.layout(bookmarksLeft, bookmarksTop, bookmarksRight, bookmarksBottom);

        // Reflow button
        int reflowButtonRight = right - Utils.convertDpToPx(getContext(), 15);
        int reflowButtonLeft = reflowButtonRight - openReflowImageView.getMeasuredWidth();
        int reflowButtonBottom = bottom - Utils.convertDpToPx(getContext(), 15);
        int reflowButtonTop = reflowButtonBottom - openReflowImageView.getMeasuredHeight();

        openReflowImageView.layout(reflowButtonLeft, reflowButtonTop, reflowButtonRight, reflowButtonBottom);
    }

    /**
     * Takes the sizes of both specs whatever their mode. The top bar is measured first because the
     * preview-strip height on phones in landscape and the bookmarks-panel height subtract its
     * measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // TopBar
        int topBarWidthSpec = MeasureSpec.makeMeasureSpec(
                parentWidth,
                MeasureSpec.EXACTLY
        );

        // The bar height comes from the toolbar_height dimension, so it is the same on every
        // device and in every orientation.
        int topBarHeightSpec = MeasureSpec.makeMeasureSpec(
                (int) getResources().getDimension(R.dimen.toolbar_height),
                MeasureSpec.EXACTLY
        );

        readerMenuTopBar.measure(topBarWidthSpec, topBarHeightSpec);

        // Chemin de fer
        int pdfPreviewWidthSpec = MeasureSpec.makeMeasureSpec(
                parentWidth,
                MeasureSpec.EXACTLY
        );

        int pdfPreviewHeightSpec;

        // The default preview height is the parent height divided by GOLDEN_RATIO; only the two
        // branches below change it.
        int previewOrientedHeight = (int) (parentHeight / GenericConst.GOLDEN_RATIO);

        if(getResources().getBoolean(R.bool.deviceIsATablet))
        {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // On tablets in portrait, a fixed fraction is used: a parent height of 2000 px
                // gives (int)(2000 × 0.381966…) = 763.
                previewOrientedHeight = (int) (parentHeight * 0.381966011231047);
            }
        }
        else
        {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // On phones in landscape, the strip fills everything below the bar: 1080 − 168 =
                // 912 for a 168 px bar.
                previewOrientedHeight = parentHeight - readerMenuTopBar.getMeasuredHeight();
            }
        }

        pdfPreviewHeightSpec = MeasureSpec.makeMeasureSpec(
                previewOrientedHeight,
                MeasureSpec.EXACTLY
        );

        cheminDeFerView.measure(pdfPreviewWidthSpec, pdfPreviewHeightSpec);

        // Bookmark
        int bookmarksWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth * 8 / 10, MeasureSpec.EXACTLY);

        if(getResources().getBoolean(R.bool.deviceIsATablet))
        {

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // On tablets, the panel takes 2/3 of the width in portrait and 2/5 in landscape,
                // for example 1600 × 2 / 5 = 640.
                bookmarksWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth * 2 / 3, MeasureSpec.EXACTLY);

            }
            else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                bookmarksWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth * 2 / 5, MeasureSpec.EXACTLY);
            }
        }
        else
        {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {

            }
            else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // On phones in landscape, the panel takes half of the width.
                bookmarksWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth / 2, MeasureSpec.EXACTLY);
            }
        }


        // The panel fills the whole height below the top bar, which matches the top edge onLayout
        // gives it.
        int bookmarksHeightSpec = MeasureSpec.makeMeasureSpec(
                parentHeight - readerMenuTopBar.getMeasuredHeight(),
                MeasureSpec.EXACTLY
        );

        bookmarksMenuView.measure(bookmarksWidthSpec, bookmarksHeightSpec);

        // Reflow button
        int reflowButtonSpec = MeasureSpec.makeMeasureSpec(
                Utils.convertDpToPx(getContext(), 56),
                MeasureSpec.EXACTLY
        );

        openReflowImageView.measure(reflowButtonSpec, reflowButtonSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Does nothing while the top bar is animating. Showing sets the state to BOOKMARK and closes
     * the preview strip if it is open; otherwise it hides the reflow button directly. Hiding only
     * slides the panel away and leaves visibleMenuElement and the reflow button unchanged.
     */
    public void setBookmarksViewShownAnimated(boolean isShown, boolean isAnimated)
    {
        if(!isMenuAnimating)
        {
            if(isShown)
            {
                showBookmarksViewAnimated(isAnimated);
                visibleMenuElement = VisibleMenuElement.BOOKMARK;

                if(isCheminDeFerViewShown())
                {
                    hideCheminDeFerView();
                }
                else
                {
                    setReflowButtonShownAnimated(false);
                }
            }
            else
            {
                hideBookmarksView();
            }
        }
    }

    /**
     * Mirror of setBookmarksViewShownAnimated: it is ignored while the bar animates, showing sets
     * CHEMIN_DE_FER and closes the bookmarks panel if it is open (otherwise it hides the reflow
     * button), and hiding leaves the state unchanged.
     */
    public void setCheminDeFerViewShownAnimated(boolean isShown, boolean isAnimated)
    {
        if(!isMenuAnimating)
        {
            if(isShown)
            {
                showCheminDeFerViewAnimated(isAnimated);
                visibleMenuElement = VisibleMenuElement.CHEMIN_DE_FER;

                if(isBookmarksViewShown())
                {
                    hideBookmarksView();
                }
                else
                {
                    setReflowButtonShownAnimated(false);
                }
            }
            else
            {
                hideCheminDeFerView();
            }
        }
    }

    public void setCoverThumbFilePath(String thumbFilePath)
    {
        cheminDeFerView.setCoverThumbFilePath(thumbFilePath);
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly elsewhere;
     * otherwise events stop arriving once it is collected.
     */
    public void setMenuViewCallback(ReaderMenuViewCallback menuViewCallback)
    {
        this.menuViewCallbackWeakReference = new WeakReference<>(menuViewCallback);
    }

    public void setPreviousPageButtonVisible(boolean isVisible)
    {
        readerMenuTopBar.setPreviousPageImageViewShown(isVisible);
    }

    /**
     * Both directions are always animated; each helper returns early when the button is already in
     * the requested state.
     */
    public void setReflowButtonShownAnimated(boolean isShown)
    {
        if(isShown)
        {
            showReflowButton();
        }
        else
        {
            hideReflowButton();
        }
    }

    public void setSearchButtonVisible(boolean isVisible)
    {
        readerMenuTopBar.setSearchButtonVisible(isVisible);
    }

    /**
     * Stores the selection in the adapter so that views bound later show it, then marks the
     * preview views that currently exist; a null result for an index is skipped. This method only
     * sets views to selected and clears no previous selection. The adapter is null until
     * initialiseCheminDeFerView has run.
     */
    public void setThumbSelectedAtIndex(List<Integer> pageNumberList)
    {
        pdfPreviewPagerAdapter.setSelectedThumbAtIndexes(pageNumberList);
        for(Integer pageNumber : pageNumberList)
        {
            PDFPreviewView pdfPreviewView = cheminDeFerView.getPDFPreviewViewAtIndex(pageNumber);
            if(pdfPreviewView != null)
            {
                pdfPreviewView.setPreviewSelected(true);
            }
        }
    }

    /**
     * Sets the state to TOP_BAR_ONLY at once, even in the animated path, before the bar has
     * appeared.
     */
    public void showMenuAnimated(boolean isAnimated)
    {
        visibleMenuElement = VisibleMenuElement.TOP_BAR_ONLY;
        if(!isAnimated)
        {
            // The non-animated path sets visibility and puts the bar back at its resting position.
            readerMenuTopBar.setVisibility(VISIBLE);
            readerMenuTopBar.setTranslationY(0);
        }
        else
        {
            // Starts the bar one bar height above its slot; for example, a 168 px bar starts at
            // -168 and slides to 0.
            readerMenuTopBar.setTranslationY(-readerMenuTopBar.getHeight());
            readerMenuTopBar.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationY(0)
                    .setInterpolator(accelerateDecelerateInterpolator)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            // Visibility is switched on only when the animation actually starts,
                            // and isMenuAnimating then blocks panel toggles for the 150 ms until
                            // the end callback clears it.
                            readerMenuTopBar.setVisibility(VISIBLE);
                            isMenuAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            isMenuAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
        }
    }
}
