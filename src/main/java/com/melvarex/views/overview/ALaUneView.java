/*
 * A custom ViewGroup that inflates a fixed set of children and sizes and places them itself: an
 * animated background, a cover image with an overlay and an optional corner triangle, a title, a
 * cover name and three buttons. The configuration orientation selects either a landscape or a
 * portrait measure-and-layout pair. onMeasure stores the width, the chosen measure method measures
 * the children and overwrites measuredViewHeight, and onLayout reads those measured sizes and both
 * shared fields, so each layout depends on the measure pass before it. fillViewWithData loads the
 * cover through Glide, starts the background animation, shows or hides the triangle and sets the
 * texts. A tap on the details button is passed to a weakly held callback, with the view's tag as
 * the issue id.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;

import java.lang.ref.WeakReference;

public class ALaUneView extends ViewGroup {

  private AnimatedBackgroundView animatedBackgroundView;
  private ImageView coverImageView;
  private CoverLayerView coverLayerView;
  private TextView coverNameTextView;
  private TextView detailsButtonTextView;
  private TextView mainActionButtonTextView;
  /**
   * Set in onMeasure and overwritten by the orientation-specific measure method; the layout
   * methods read it later, so it must stay in step with the last measure pass.
   */
  private int measuredViewHeight;
  /**
   * Taken from the width spec in onMeasure and used by every measure and layout step as the
   * available width.
   */
  private int measuredViewWidth;
  private TextView previewButtonTextView;
  private TextView titleTextView;
  private TriangleView triangleView;
  /**
   * The callback is held weakly, so this view does not keep it alive. The reference is created
   * around null in initView, which lets get() be checked before any callback is set.
   */
  private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference;

  /**
   * Does nothing while no callback is set or after it has been collected. Otherwise it reads the
   * tag stored on this view under view_tag_key, converts it with toString, and passes it as the
   * issue id.
   */
  private OnClickListener onClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      if (null == aLaUneViewCallbackWeakReference.get()) return;
      String issueId = getTag(R.string.view_tag_key).toString();
      aLaUneViewCallbackWeakReference.get().onDetailsButtonPressed(issueId);
    }
  };

  /**
   * Every constructor calls initView, so the child fields are filled however the view is created.
   */
  public ALaUneView(Context context) {
    super(context);
    initView();
  }

  public ALaUneView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public ALaUneView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * The layout is inflated with attachToRoot true, so its children become children of this
   * ViewGroup and can be found by id. Only the details button gets a listener here; the other two
   * buttons are exposed through getters.
   */
  private void initView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.overview_a_la_une_layout, this, true);
    animatedBackgroundView = (AnimatedBackgroundView) findViewById(R.id.animated_background_view);
    titleTextView = (TextView) findViewById(R.id.title_text_view);
    coverImageView = (ImageView) findViewById(R.id.cover_image_view);
    triangleView = (TriangleView) findViewById(R.id.triangle_view);
    coverNameTextView = (TextView) findViewById(R.id.cover_text_view);
    previewButtonTextView = (TextView) findViewById(R.id.preview_button);
    mainActionButtonTextView = (TextView) findViewById(R.id.main_action_button);
    detailsButtonTextView = (TextView) findViewById(R.id.details_button);
    detailsButtonTextView.setOnClickListener(onClickListener);
    coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
    // The overlay uses the large cover size in both orientations.
    coverLayerView.setCoverSize(CoverSize.LARGE);
    // Starts from a reference to null rather than a null field, so the click listener can call
    // get() safely before setALaUneViewCallback.
    aLaUneViewCallbackWeakReference = new WeakReference<>(null);
  }

  /**
   * Places the cover on the left and a text-and-button column to its right. Every child is
   * positioned from the sizes measured in measureViewsForLandscape.
   */
  private void layoutViewsForLandscape() {
    // A fraction of about 0.382. It sets the cover's right edge as a share of the view width and
    // the text block's anchor as a share of the cover height.
    final double goldenRatio = 0.381966011231047;
    // The cover's right edge is placed at 0.382 of the width. For example, width 1000 and cover
    // width 350 give left = 381 - 350 = 31.
    int coverImageViewLeft = (int) (measuredViewWidth * goldenRatio) - coverImageView.getMeasuredWidth();
    // The cover is centred vertically within the height computed during measure.
    int coverImageViewTop = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
    int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
    int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
    coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

    // The triangle is only measured when it is visible, so it is only laid out then. It sits in
    // the cover's top-right corner.
    if (triangleView.getVisibility() == View.VISIBLE) {
      int triangleViewLeft = coverImageView.getRight() - triangleView.getMeasuredWidth();
      int triangleViewTop = coverImageView.getTop();
      int triangleViewRight = triangleViewLeft + triangleView.getMeasuredWidth();
      int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
      triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
    }

    // The overlay takes exactly the cover's bounds, matching the size it was measured to.
    coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

    // The same formula as in measureViewsForLandscape. The 50dp is the sum of the 15dp, 25dp and
    // 10dp gaps used below. A visible preview button adds its height plus one more 10dp gap.
    int contentsHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight();
    contentsHeight += Utils.convertDpToPx(getContext(), 50);
    if (previewButtonTextView.getVisibility() == View.VISIBLE) {
      contentsHeight += previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
    }

    // The text column starts one twentieth of the view width to the right of the cover.
    int titleTextViewLeft = coverImageView.getRight() + measuredViewWidth / 20;
    // Center the text block vertically in the view when it is almost as tall as the cover
    int titleTextViewTop = ((float) contentsHeight / coverImageView.getMeasuredHeight() > 0.9) ? ((measuredViewHeight - contentsHeight) / 2) : (coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * goldenRatio) - contentsHeight / 2);
    int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
    int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
    titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

    int coverNameTextViewLeft = titleTextView.getLeft();
    // A 15dp gap, counted in the 50dp above.
    int coverNameTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
    int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
    int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
    coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

    // The preview button is positioned even when it is not visible. The main button's position
    // below takes this into account, so a hidden preview leaves no gap.
    int previewButtonTextViewLeft = titleTextView.getLeft();
    int previewButtonTextViewTop = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
    int previewButtonTextViewRight = previewButtonTextViewLeft + previewButtonTextView.getMeasuredWidth();
    int previewButtonTextViewBottom = previewButtonTextViewTop + previewButtonTextView.getMeasuredHeight();
    previewButtonTextView.layout(previewButtonTextViewLeft, previewButtonTextViewTop, previewButtonTextViewRight, previewButtonTextViewBottom);

    int mainActionButtonTextViewLeft = titleTextView.getLeft();
    // With the preview shown, the main button sits 10dp below it. Without it, the main button
    // takes the preview's slot, 25dp under the cover name.
    int mainActionButtonTextViewTop = (previewButtonTextView.getVisibility() == View.VISIBLE) ? (previewButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10)) : (coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25));
    int mainActionButtonTextViewRight = mainActionButtonTextViewLeft + mainActionButtonTextView.getMeasuredWidth();
    int mainActionButtonTextViewBottom = mainActionButtonTextViewTop + mainActionButtonTextView.getMeasuredHeight();
    mainActionButtonTextView.layout(mainActionButtonTextViewLeft, mainActionButtonTextViewTop, mainActionButtonTextViewRight, mainActionButtonTextViewBottom);

    int detailsButtonTextViewLeft = titleTextView.getLeft();
    int detailsButtonTextViewTop = mainActionButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
    int detailsButtonTextViewRight = detailsButtonTextViewLeft + detailsButtonTextView.getMeasuredWidth();
    int detailsButtonTextViewBottom = detailsButtonTextViewTop + detailsButtonTextView.getMeasuredHeight();
    detailsButtonTextView.layout(detailsButtonTextViewLeft, detailsButtonTextViewTop, detailsButtonTextViewRight, detailsButtonTextViewBottom);
  }

  /**
   * Centres the title, cover and cover name in a vertical stack with half-height gaps, then places
   * the three buttons in one row under them.
   */
  private void layoutViewsForPortrait() {
    int titleTextViewLeft = (measuredViewWidth - titleTextView.getMeasuredWidth()) / 2;
    // The top margin is half the title's height; measureViewsForPortrait counts the title twice to
    // include it.
    int titleTextViewTop = titleTextView.getMeasuredHeight() / 2;
    int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
    int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
    titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

    int coverImageViewLeft = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
    // The gap below the title is again half its height, so the cover starts at twice the title
    // height.
    int coverImageViewTop = titleTextView.getBottom() + titleTextView.getMeasuredHeight() / 2;
    int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
    int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
    coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

    if (triangleView.getVisibility() == View.VISIBLE) {
      int triangleViewLeft = coverImageView.getRight() - triangleView.getMeasuredWidth();
      int triangleViewTop = coverImageView.getTop();
      int triangleViewRight = triangleViewLeft + triangleView.getMeasuredWidth();
      int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
      triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
    }

    coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

    int coverNameTextViewLeft = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
    // There is a gap of half the cover name's height above it and another below it, before the
    // buttons.
    int coverNameTextViewTop = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
    int coverNameTextViewRight = coverNameTextViewLeft + coverNameTextView.getMeasuredWidth();
    int coverNameTextViewBottom = coverNameTextViewTop + coverNameTextView.getMeasuredHeight();
    coverNameTextView.layout(coverNameTextViewLeft, coverNameTextViewTop, coverNameTextViewRight, coverNameTextViewBottom);

    int mainActionButtonTextViewLeft = (measuredViewWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
    // When the preview is hidden, the main button's right edge is set 5dp left of centre. The
    // details button then starts 10dp after it, so the pair sits symmetrically around the centre.
    // For example, width 1000, button 200 and 5dp = 10px give main 290 to 490 and details 510 to
    // 710.
    if (previewButtonTextView.getVisibility() != View.VISIBLE) {
      mainActionButtonTextViewLeft = measuredViewWidth / 2 - (mainActionButtonTextView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 5));
    }
    int mainActionButtonTextViewTop = coverNameTextView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
    int mainActionButtonTextViewRight = mainActionButtonTextViewLeft + mainActionButtonTextView.getMeasuredWidth();
    int mainActionButtonTextViewBottom = mainActionButtonTextViewTop + mainActionButtonTextView.getMeasuredHeight();
    mainActionButtonTextView.layout(mainActionButtonTextViewLeft, mainActionButtonTextViewTop, mainActionButtonTextViewRight, mainActionButtonTextViewBottom);

    // The preview button sits 10dp to the left of the main button on the same row. It is
    // positioned whether or not it is visible.
    int previewButtonTextViewRight = mainActionButtonTextView.getLeft() - Utils.convertDpToPx(getContext(), 10);
    int previewButtonTextViewLeft = previewButtonTextViewRight - previewButtonTextView.getMeasuredWidth();
    int previewButtonTextViewTop = mainActionButtonTextView.getTop();
    int previewButtonTextViewBottom = previewButtonTextViewTop + previewButtonTextView.getMeasuredHeight();
    previewButtonTextView.layout(previewButtonTextViewLeft, previewButtonTextViewTop, previewButtonTextViewRight, previewButtonTextViewBottom);

    // The details button sits 10dp to the right of the main button, at the same top.
    int detailsButtonTextViewLeft = mainActionButtonTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
    int detailsButtonTextViewRight = detailsButtonTextViewLeft + detailsButtonTextView.getMeasuredWidth();
    int detailsButtonTextViewTop = mainActionButtonTextView.getTop();
    int detailsButtonTextViewBottom = detailsButtonTextViewTop + detailsButtonTextView.getMeasuredHeight();
    detailsButtonTextView.layout(detailsButtonTextViewLeft, detailsButtonTextViewTop, detailsButtonTextViewRight, detailsButtonTextViewBottom);
  }

  /**
   * Takes the widest of the three buttons' measured widths and measures all three again at exactly
   * that width, leaving height unspecified. For example, widths 180, 240 and 200 become 240 each.
   * It must run after the buttons are first measured.
   */
  private void makeButtonsSizeEqual() {
    int buttonTextViewWidth = previewButtonTextView.getMeasuredWidth();
    buttonTextViewWidth = (buttonTextViewWidth < mainActionButtonTextView.getMeasuredWidth()) ? mainActionButtonTextView.getMeasuredWidth() : buttonTextViewWidth;
    buttonTextViewWidth = (buttonTextViewWidth < detailsButtonTextView.getMeasuredWidth()) ? detailsButtonTextView.getMeasuredWidth() : buttonTextViewWidth;

    previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(buttonTextViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(buttonTextViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(buttonTextViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
  }

  /**
   * The title and cover name are limited to half the view width. The cover size comes from the
   * screen's display metrics, not from the width spec.
   */
  private void measureViewsForLandscape() {
    titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // The cover takes 35% of the screen width and 80% of the screen height, or 61% of the height
    // on tablets.
    int coverImageViewWidth = 35 * getResources().getDisplayMetrics().widthPixels / 100;
    int coverImageViewHeight = 80 * getResources().getDisplayMetrics().heightPixels / 100;
    if (getResources().getBoolean(R.bool.deviceIsATablet))
      coverImageViewHeight = 61 * getResources().getDisplayMetrics().heightPixels / 100;

    coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

    if (triangleView.getVisibility() == View.VISIBLE) {
      // The triangle is a square with side 0.382 times the cover width, reduced to 80% on tablets.
      // For example, a cover width of 350 gives 133, or 106 on a tablet.
      int triangleViewHeight = (int) (0.381966011231047 * coverImageView.getMeasuredWidth());
      if (getResources().getBoolean(R.bool.deviceIsATablet))
        triangleViewHeight = 8 * triangleViewHeight / 10;
      triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleViewHeight, MeasureSpec.EXACTLY));
    }

    // The overlay is given the cover's exact size, so layout can place it on the cover's bounds.
    coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

    coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    if (previewButtonTextView.getVisibility() == View.VISIBLE) {
      previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // The same height sum that layoutViewsForLandscape recomputes. If the gaps change in one
    // place, they must change in the other.
    int contentsHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight();
    contentsHeight += Utils.convertDpToPx(getContext(), 50);
    if (previewButtonTextView.getVisibility() == View.VISIBLE) {
      contentsHeight += previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
    }
    // Buttons are widened only after the height sum, since the remeasure changes widths.
    makeButtonsSizeEqual();

    // The view is 1.2 times the taller of the cover and the text block. For example, a cover of
    // 800 and contents of 500 give 960.
    measuredViewHeight = (coverImageView.getMeasuredHeight() > contentsHeight) ? (12 * coverImageView.getMeasuredHeight() / 10) : (12 * contentsHeight / 10);
    // The background fills the whole view in landscape.
    animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
  }

  /**
   * Sizes the children for a single centred column. The cover width is derived from the view
   * width, so the whole view scales with the width it is given.
   */
  private void measureViewsForPortrait() {
    titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // The cover width is the view width divided by GenericConst.GOLDEN_RATIO. Its height is a
    // fixed 1.3556701 times that width.
    int coverImageViewWidth = (int) (measuredViewWidth / GenericConst.GOLDEN_RATIO);
    int coverImageViewHeight = (int) (1.3556701 * coverImageViewWidth);
    coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

    if (triangleView.getVisibility() == View.VISIBLE) {
      int triangleViewHeight = (int) (0.381966011231047 * coverImageView.getMeasuredWidth());
      // On tablets the triangle side is divided again by GenericConst.GOLDEN_RATIO.
      if (getResources().getBoolean(R.bool.deviceIsATablet))
        triangleViewHeight = (int) (triangleViewHeight / GenericConst.GOLDEN_RATIO);
      triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleViewHeight, MeasureSpec.EXACTLY));
    }

    coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

    coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // Unlike the landscape path, the preview button is measured here whatever its visibility, so
    // the width comparison in makeButtonsSizeEqual always uses a fresh value.
    previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    makeButtonsSizeEqual();

    // Matches the portrait layout: a half-title margin plus the title, the cover, a half gap, the
    // cover name and a half gap, then the buttons plus half their height again. Leaving out any
    // term would clip the bottom row.
    measuredViewHeight = titleTextView.getMeasuredHeight() * 2 + coverImageView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() * 2 + 3 * mainActionButtonTextView.getMeasuredHeight() / 2;
    // The background is one button height shorter than the view. It ends at the middle of the
    // button row, so the buttons straddle its lower edge.
    animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - mainActionButtonTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
  }

  /**
   * The load uses the application context, so the Glide request is not bound to an activity's
   * lifecycle. The timestamp signature becomes part of Glide's cache key, so a new timestamp
   * forces a fresh load. The placeholder drawable shows until an image arrives.
   */
  public void fillViewWithData(final ALaUneViewAdapter aLaUneViewAdapter) {
    Glide.with(getContext().getApplicationContext())
        .load(aLaUneViewAdapter.coverUrl)
        .listener(new RequestListener<Drawable>() {
          // On failure, an ImageRequestListener set up with the spare URL and timestamp takes
          // over, and its result tells Glide whether the failure was handled.
          @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return new ImageRequestListener(getContext())
                .withImageView(coverImageView)
                .withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl)
                .withImageTimestamp(aLaUneViewAdapter.coverTimestamp)
                .onLoadFailed(e, model, target, isFirstResource);
          }
          // The bounds outline is set only on API 21 and later, where the call exists. Returning
          // false lets Glide put the drawable into the view as usual.
          @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            return false;
          }
        })
        .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp)))
        .thumbnail(Glide
            .with(getContext().getApplicationContext())
            .load(aLaUneViewAdapter.placeHolderUrl)
            .listener(new RequestListener<Drawable>() {
              // A failed thumbnail returns false, so Glide handles it normally and the main
              // request still proceeds.
              @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
              }
              @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                  coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                return false;
              }
            })
            .apply(new RequestOptions().signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))))
        .into(coverImageView);
    // The background animates the same cover, with the same spare URL and timestamp.
    animatedBackgroundView.animateImageWithUrl(aLaUneViewAdapter.coverUrl, aLaUneViewAdapter.coverSpareUrl, aLaUneViewAdapter.coverTimestamp);
    // The triangle is shown when there are supplements or non-empty rotated text. As GONE it is
    // skipped by both measure methods and both layout methods.
    triangleView.setVisibility((aLaUneViewAdapter.supplementCount > 0 || !Utils.isEmptyString(aLaUneViewAdapter.rotatedText)) ? View.VISIBLE : View.GONE);
    if (triangleView.getVisibility() == View.VISIBLE) {
      TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
      triangleViewAdapter.supplementCount = aLaUneViewAdapter.supplementCount;
      triangleViewAdapter.rotatedText = aLaUneViewAdapter.rotatedText;
      triangleView.fillViewWithData(triangleViewAdapter);
    }
    // The title shows the rubric name, and the cover name gets its own text view.
    titleTextView.setText(aLaUneViewAdapter.rubricName);
    coverNameTextView.setText(aLaUneViewAdapter.coverName);
  }

  public ImageView getCoverImageView() {
    return coverImageView;
  }

  public CoverLayerView getCoverLayerView() {
    return coverLayerView;
  }

  /**
   * This class sets no click listener on the main action button or the preview button, so callers
   * wire them through these getters.
   */
  public TextView getMainActionButtonTextView() {
    return mainActionButtonTextView;
  }

  public TextView getPreviewButtonTextView() {
    return previewButtonTextView;
  }

  /**
   * The given bounds are ignored and every child is placed relative to this view's origin. The
   * orientation test matches onMeasure, so layout uses the sizes its paired measure method
   * produced.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      layoutViewsForLandscape();
    else
      layoutViewsForPortrait();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width is taken from the spec size whatever the mode. The default height of 1.3556701
    // times the width is replaced by both measure branches.
    measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
    measuredViewHeight = (int) (1.3556701 * measuredViewWidth);
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      measureViewsForLandscape();
    else
      measureViewsForPortrait();
    // Reports the height computed by the measure branch that just ran.
    setMeasuredDimension(measuredViewWidth, measuredViewHeight);
  }

  /**
   * Replaces the weak reference. Passing null turns off the details callback.
   */
  public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
    this.aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
  }

  /**
   * A plain data holder that fillViewWithData reads. coverSpareUrl is the fallback when the cover
   * fails, and coverTimestamp sets the Glide signature for both cover requests.
   */
  public static class ALaUneViewAdapter {
    public int supplementCount;
    public long coverTimestamp;
    public String coverName;
    public String coverSpareUrl;
    public String coverUrl;
    public String placeHolderUrl;
    public String rotatedText;
    public String rubricName;
  }

  /**
   * Implemented by whoever handles the details button. It receives the issue id taken from this
   * view's tag.
   */
  public interface ALaUneViewCallback {
    void onDetailsButtonPressed(String issueId);
  }
}
