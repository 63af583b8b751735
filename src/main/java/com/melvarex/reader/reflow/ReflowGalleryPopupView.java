/*
 * Shows an article's pictures full screen, all drawn in code with no layout file: a pager of
 * pictures, a close text at the top left, the "n/total" position at the top right and the caption
 * at the bottom. Pictures and captions live in two parallel lists. fillGalleryAdapterFromModel
 * only appends to them, and the pager sees the new entries once fillGalleryWithData is called.
 * clearGalleryView empties both lists before another article. showGalleryPopupAtIndex fades the
 * popup in on a chosen picture, and hideGalleryPopup hides it at once. Each page change refreshes
 * the two texts and is passed on to the weakly held callback.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.utils.BitmapWorkerTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of an article's images: a pager of pictures over a dark backdrop, the
 * caption of the shown picture at the bottom, its position at the top right and a close button at
 * the top left. Pictures are added one by one with fillGalleryAdapterFromModel, then shown with
 * fillGalleryWithData.
 */
public class ReflowGalleryPopupView extends ViewGroup {

    /**
     * Told the index of the picture shown after the pager selects another page, whether by a swipe
     * or by setCurrentItem.
     */
    public interface ReflowGalleryPopupViewCallback {
        void onGalleryPageChanged(int newIndex);
    }

    /**
     * Length in milliseconds of the fade-in started by showGalleryPopupAtIndex.
     */
    private static final int ANIMATION_DURATION = 200;

    /**
     * Index i of both lists is the same picture; fillGalleryAdapterFromModel always adds to both,
     * so their sizes stay equal, and updateTextsForPosition reads a caption at any index valid for
     * the paths.
     */
    private final List<String> imagePathList = new ArrayList<>();
    private final List<String> imageCaptionList = new ArrayList<>();

    private ViewPager galleryViewPager;
    private TextView goBackButton;
    private TextView positionTextView;
    private TextView captionTextView;
    private GalleryPagerAdapter galleryPagerAdapter;
    /**
     * Held weakly so the popup does not keep its listener alive; it starts empty, so get() returns
     * null until a callback is set.
     */
    private WeakReference<ReflowGalleryPopupViewCallback> reflowGalleryPopupViewCallbackWeakReference = new WeakReference<>(null);

    public ReflowGalleryPopupView(Context context) {
        super(context);
        initView();
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Builds each page on demand as a bare ImageView for one path; the page object is the view
     * itself, which isViewFromObject checks by identity.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imagePathList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // The picture list is rebuilt for every article, so every page is rebuilt with it.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Decoded off the main thread, at most at the size of the screen.
            new BitmapWorkerTask(imageView, getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels).execute(imagePathList.get(position));
            // The view serves as both the page and its key.
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the ImageView that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * initView adds it to the pager.
     */
    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The texts are updated before the callback, so a callback that reads the popup finds
            // them current.
            updateTextsForPosition(position);
            if (reflowGalleryPopupViewCallbackWeakReference.get() != null) {
                reflowGalleryPopupViewCallbackWeakReference.get().onGalleryPageChanged(position);
            }
        }
    };

    /**
     * The popup starts hidden, over a black backdrop with alpha 230 out of 255; the children get
     * no placement rules because onMeasure and onLayout position them by hand.
     */
    private void initView() {
        setBackgroundColor(Color.argb(230, 0, 0, 0));
        setVisibility(GONE);

        galleryViewPager = new ViewPager(getContext());
        // Android saves view state only for views with an id, and a pager built in code has none
        // until one is set.
        galleryViewPager.setId(View.generateViewId());
        galleryPagerAdapter = new GalleryPagerAdapter();
        galleryViewPager.setAdapter(galleryPagerAdapter);
        galleryViewPager.addOnPageChangeListener(onPageChangeListener);
        addView(galleryViewPager);

        goBackButton = new TextView(getContext());
        goBackButton.setText(R.string.close);
        goBackButton.setTextColor(Color.WHITE);
        goBackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // One 10 dp padding, converted to pixels, is shared by all three texts.
        int padding = Utils.convertDpToPx(getContext(), 10);
        goBackButton.setPadding(padding, padding, padding, padding);
        addView(goBackButton);

        positionTextView = new TextView(getContext());
        positionTextView.setTextColor(Color.WHITE);
        positionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        positionTextView.setPadding(padding, padding, padding, padding);
        addView(positionTextView);

        captionTextView = new TextView(getContext());
        captionTextView.setTextColor(Color.WHITE);
        captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        captionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        captionTextView.setPadding(padding, padding, padding, padding);
        addView(captionTextView);
    }

    /**
     * A position outside the list, such as the -1 from clearGalleryView, blanks both texts;
     * otherwise position 2 of 5 shows "3/5", and a null caption shows as empty.
     */
    private void updateTextsForPosition(int position) {
        if (position < 0 || position >= imagePathList.size()) {
            positionTextView.setText("");
            captionTextView.setText("");
            return;
        }
        positionTextView.setText(String.format("%d/%d", position + 1, imagePathList.size()));
        String caption = imageCaptionList.get(position);
        captionTextView.setText(caption == null ? "" : caption);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this notification drops every page the pager
     * had built.
     */
    public void clearGalleryView() {
        imagePathList.clear();
        imageCaptionList.clear();
        galleryPagerAdapter.notifyDataSetChanged();
        updateTextsForPosition(-1);
    }

    /**
     * Appends only; the pager keeps its old count until fillGalleryWithData calls
     * notifyDataSetChanged.
     */
    public void fillGalleryAdapterFromModel(String imagePath, String caption) {
        imagePathList.add(imagePath);
        imageCaptionList.add(caption);
    }

    /**
     * The texts are set here directly rather than left to onPageSelected, which is only sent when
     * the selected item changes; with an empty list they are blanked.
     */
    public void fillGalleryWithData() {
        galleryPagerAdapter.notifyDataSetChanged();
        galleryViewPager.setCurrentItem(0, false);
        updateTextsForPosition(galleryViewPager.getCurrentItem());
    }

    /**
     * The popup sets no click listener on the close text, so the caller attaches the action that
     * closes it.
     */
    public View getGoBackButtonView() {
        return goBackButton;
    }

    /**
     * Cancelling first stops a running fade-in from going on after the view is gone.
     */
    public void hideGalleryPopup() {
        animate().cancel();
        setVisibility(GONE);
    }

    /**
     * The pager fills the band between the height of the close text and the top of the caption,
     * and the position text is right-aligned in the top row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        galleryViewPager.layout(0, goBackButton.getMeasuredHeight(), width, height - captionTextView.getMeasuredHeight());
        goBackButton.layout(0, 0, goBackButton.getMeasuredWidth(), goBackButton.getMeasuredHeight());
        positionTextView.layout(width - positionTextView.getMeasuredWidth(), 0, width, positionTextView.getMeasuredHeight());
        captionTextView.layout(0, height - captionTextView.getMeasuredHeight(), width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The popup takes the offered sizes as its own, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The close and position texts take their natural size; the caption spans the full width
        // and is at most a quarter of the height.
        goBackButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        positionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        captionTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / 4, MeasureSpec.AT_MOST));
        // The pictures take the height left between the top bar and the caption.
        int pagerHeight = Math.max(0, height - goBackButton.getMeasuredHeight() - captionTextView.getMeasuredHeight());
        // With a height of 1800 px, a 120 px close text and a 300 px caption, the pager gets
        // exactly 1380 px; the max keeps it from going negative on a very short popup.
        galleryViewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * Consuming every touch also means a tap on the backdrop does not close the popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The popup covers the article, so touches must not reach the views beneath it.
        return true;
    }

    /**
     * Replaces any previous callback; passing null removes it.
     */
    public void setReflowGalleryPopupViewCallback(ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback) {
        reflowGalleryPopupViewCallbackWeakReference = new WeakReference<>(reflowGalleryPopupViewCallback);
    }

    public void showGalleryPopup() {
        showGalleryPopupAtIndex(0);
    }

    /**
     * An index outside the list leaves the pager on its current picture instead of failing; for
     * example, index 5 with 3 pictures keeps the current one.
     */
    public void showGalleryPopupAtIndex(int index) {
        if (index >= 0 && index < imagePathList.size()) {
            galleryViewPager.setCurrentItem(index, false);
        }
        updateTextsForPosition(galleryViewPager.getCurrentItem());
        // Alpha is set to 0 before the view is made visible, so the fade starts from transparent
        // rather than flashing the full popup for a frame.
        setAlpha(0f);
        setVisibility(VISIBLE);
        // The animator starts on its own with the next frame; hideGalleryPopup cancels it.
        animate().alpha(1f).setDuration(ANIMATION_DURATION);
    }
}
