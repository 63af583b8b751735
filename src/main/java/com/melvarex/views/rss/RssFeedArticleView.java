/*
 * Shows one feed article as a card. fillViewWithData copies a plain data holder's title, image
 * URL, HTML description, time and lock flag into child views that onFinishInflate looked up by id.
 * It shows either the image or the description, never both. onMeasure and onLayout then place the
 * children by hand: the image spans the top at full width, a lock badge sits on its top-right
 * corner, the title follows below, and the time is pinned to the bottom-right. The child fields
 * stay null until inflation finishes, so fillViewWithData and measuring must come after it.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class RssFeedArticleView extends CardView {

  private ImageView contentImageView, lockerImageView;
  private TextView titleTextView, descriptionTextView, timeTextView;

  public RssFeedArticleView(Context context) {
    super(context);
  }

  public RssFeedArticleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RssFeedArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Image and description take turns. An empty image URL shows the description and hides the
   * image; otherwise Glide loads the image asynchronously, showing a half-size thumbnail first.
   * The description text is set in both cases, even while it is hidden.
   */
  public void fillViewWithData(RssFeedArticleViewAdapter adapter) {
    titleTextView.setText(adapter.title);
    if (Utils.isEmptyString(adapter.imageUrl)) {
      descriptionTextView.setVisibility(VISIBLE);
      contentImageView.setVisibility(GONE);
    }
    else {
      descriptionTextView.setVisibility(GONE);
      contentImageView.setVisibility(VISIBLE);
      // Glide is given the application context, so the request follows the application's lifecycle
      // rather than the hosting screen's.
      Glide.with(getContext().getApplicationContext())
          .load(adapter.imageUrl)
          .listener(new ImageRequestListener(getContext()))
          .thumbnail(.5f)
          .into(contentImageView);
    }
    if (adapter.isLockerVisible) {
      lockerImageView.setVisibility(VISIBLE);
    }
    else {
      lockerImageView.setVisibility(GONE);
    }
    // The two-argument Html.fromHtml exists only from API 24 (N), so older devices fall back to
    // the single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
      descriptionTextView.setText(Html.fromHtml(adapter.description, Html.FROM_HTML_MODE_COMPACT)); // for 24 api and more
    }else{
      descriptionTextView.setText(Html.fromHtml(adapter.description)); // or for older api
    }
    timeTextView.setText(adapter.time);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    titleTextView = (TextView) findViewById(R.id.title_text_view);
    contentImageView = (ImageView) findViewById(R.id.content_image_view);
    lockerImageView = (ImageView) findViewById(R.id.locker_image_view);
    descriptionTextView = (TextView) findViewById(R.id.description_text_view);
    timeTextView = (TextView) findViewById(R.id.time_text_view);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Child coordinates are relative to this card, so width and height are the card's own size.
    final int width = right - left;
    final int height = bottom - top;

    int currentXPosition = 0;
    int currentYPosition = 0;

    if (contentImageView.getVisibility() == VISIBLE) {
      contentImageView.layout(currentXPosition, currentYPosition, currentXPosition + contentImageView.getMeasuredWidth(), currentYPosition + contentImageView.getMeasuredHeight());
    }

    if (lockerImageView.getVisibility() == VISIBLE) {
      // Pins the badge to the image's top-right corner, or the card's when the image is hidden.
      final boolean imageShown = contentImageView.getVisibility() == VISIBLE;
      final int eX = (imageShown ? contentImageView.getRight() : width) - lockerImageView.getMeasuredWidth();
      final int eY = imageShown ? contentImageView.getTop() : 0;
      lockerImageView.layout(eX, eY, eX + lockerImageView.getMeasuredWidth(), eY + lockerImageView.getMeasuredHeight());
    }

    // The title's left inset is half of the 5% left beside a 95%-wide text. For example, width 400
    // px gives 400*5/100/2 = 10 px.
    currentXPosition = width * 5 / 100 / 2;
    // The title sits 10dp below the image's bottom, or 10dp from the top when there is no image.
    // getBottom is valid because the image was laid out earlier in this pass.
    currentYPosition = contentImageView.getVisibility() == VISIBLE ? contentImageView.getBottom() : 0;
    currentYPosition += Utils.convertDpToPx(getContext(), 10);
    titleTextView.layout(currentXPosition, currentYPosition, currentXPosition + titleTextView.getMeasuredWidth(), currentYPosition + titleTextView.getMeasuredHeight());

    if (timeTextView.getVisibility() == VISIBLE) {
      // The time is anchored 10dp in from both the right and bottom edges, measured back from the
      // card's full size.
      final int eX = width - Utils.convertDpToPx(getContext(), 10);
      currentXPosition = eX - timeTextView.getMeasuredWidth();
      final int eY = height - Utils.convertDpToPx(getContext(), 10);
      currentYPosition = eY - timeTextView.getMeasuredHeight();
      timeTextView.layout(currentXPosition, currentYPosition, currentXPosition + timeTextView.getMeasuredWidth(), currentYPosition + timeTextView.getMeasuredHeight());
    }

    if (descriptionTextView.getVisibility() == VISIBLE) {
      // The description is centered horizontally and placed 10dp below the title. getBottom on the
      // title is valid because the title was laid out just above.
      currentXPosition = (width - descriptionTextView.getMeasuredWidth()) / 2;
      currentYPosition = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
      descriptionTextView.layout(currentXPosition, currentYPosition, currentXPosition + descriptionTextView.getMeasuredWidth(), currentYPosition + descriptionTextView.getMeasuredHeight());
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only the width spec's size is used. The card's height is built from its children, and the
    // incoming height spec is ignored.
    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

    if (contentImageView.getVisibility() == VISIBLE) {
      // The image is measured twice. This first pass, at full width with unbounded height, yields
      // its natural height for the clamp that follows.
      contentImageView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      int desiredHeight = desiredWidth / 2;
      // The result is either width/2 or the natural height within [width/4, 2*width/3]. With width
      // 600: natural 100 (below 150) becomes 300; natural 350 stays 350; natural 500 (above 400)
      // becomes 300.
      desiredHeight = contentImageView.getMeasuredHeight() < desiredHeight / 2 ? desiredHeight : contentImageView.getMeasuredHeight();
      desiredHeight = desiredHeight > desiredWidth * 2 / 3 ? desiredWidth / 2 : desiredHeight;
      contentImageView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }
    else {
      // The description is measured only when there is no image, capped at 95% of the width.
      descriptionTextView.measure(MeasureSpec.makeMeasureSpec(desiredWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    if (lockerImageView.getVisibility() == VISIBLE) {
      // The lock badge is always a fixed 30dp square.
      lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
    }

    // With the badge shown, the title may use the full width minus the badge; otherwise it is
    // capped at 95%.
    int textViewMaxWidth = lockerImageView.getVisibility() == VISIBLE ? desiredWidth - lockerImageView.getMeasuredWidth() : desiredWidth * 95 / 100;
    titleTextView.measure(MeasureSpec.makeMeasureSpec(textViewMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    if (timeTextView.getVisibility() == VISIBLE) {
      timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    // Height is title + time + 20dp, plus either image + 10dp or description + 20dp. For example,
    // at 3x density with title 50, time 30 and image 300: 50+30+60 = 140, then 140+300+30 = 470
    // px.
    int desiredHeight = titleTextView.getMeasuredHeight() + timeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
    desiredHeight += contentImageView.getVisibility() == VISIBLE ? contentImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10) : descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);

    setMeasuredDimension(desiredWidth, desiredHeight);
  }

  /**
   * Holds the card with its own type so binding code can call fillViewWithData directly.
   */
  public static class RssFeedArticleViewHolder extends RecyclerView.ViewHolder {
    public RssFeedArticleView rssFeedArticleView;

    public RssFeedArticleViewHolder(RssFeedArticleView itemView) {
      super(itemView);
      rssFeedArticleView = itemView;
    }
  }

  /**
   * Plain per-card data with public fields that are assigned directly. equals compares titles
   * only, through TextUtils.equals, so two items with the same title count as equal whatever their
   * other fields hold.
   */
  public static class RssFeedArticleViewAdapter {
    public String imageUrl, title, description, time;
    public boolean isLockerVisible;

    @Override
    public boolean equals(Object obj) {
      if (getClass() != obj.getClass()) {
        return false;
      }
      RssFeedArticleViewAdapter adapter = (RssFeedArticleViewAdapter) obj;
      return TextUtils.equals(adapter.title, title);
    }

  }
}
