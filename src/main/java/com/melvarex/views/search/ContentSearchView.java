/*
 * Lays out a search screen: a horizontal strip of removable keyword chips, a settings icon at the
 * strip's right end, a progress spinner that takes the icon's place, a centered message, and a
 * results grid filling the remaining height. addKeyword both adds a KeywordView chip and records
 * the word in keywordsList. The icon opens a single-choice dialog whose chosen index is stored and
 * reported. A chip's cancel only notifies the weakly held callback; the empty-list check that
 * follows assumes that callback has already called removeKeyword synchronously.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.ContentsGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContentSearchView extends ViewGroup {

  private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference;
  /**
   * Index into the dialog's two items: 0 for the OR string, 1 for the AND string. Being an int
   * field, it starts at 0.
   */
  private int selectedSearchOptionIndex;
  private View keywordScrollView;
  private LinearLayoutCompat keywordContainerView;
  private ImageView configImageView;
  private ProgressBar progressBar;
  private TextView messageTextView;
  private List<String> keywordsList;
  private ContentsGridView contentsGridView;

  private View.OnClickListener onClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.search_title);
      CharSequence items[] = new CharSequence[]{getContext().getString(R.string.search_option_or), getContext().getString(R.string.search_option_and)};
      // The stored index preselects a radio item. Any tap, even on the item already selected,
      // stores the index, closes the dialog and notifies the callback.
      builder.setSingleChoiceItems(items, selectedSearchOptionIndex, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          selectedSearchOptionIndex = which;
          dialog.dismiss();
          if (contentSearchViewCallbackWeakReference.get() != null) {
            contentSearchViewCallbackWeakReference.get().onSearchOptionChanged();
          }
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  };

  private KeywordView.KeywordViewCallback keywordViewCallback = new KeywordView.KeywordViewCallback() {
    @Override
    public void onCancelButtonClicked(String keyword) {
      if (contentSearchViewCallbackWeakReference.get() != null) {
        contentSearchViewCallbackWeakReference.get().onKeywordRemoved(keyword);
      }
      // The message only appears if the callback removed the last keyword before returning;
      // otherwise the list is still non-empty here.
      if (keywordsList.isEmpty()) {
        setContentsGridViewVisible(false);
        setSearchMessageVisibility(true);
        messageTextView.setText(getContext().getString(R.string.search_message));
      }
    }
  };

  public ContentSearchView(Context context) {
    super(context);
  }

  public ContentSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContentSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Nothing prevents duplicates, so repeating a keyword adds a second chip and a second list
   * entry.
   */
  public void addKeyword(String keyword) {
    KeywordView keywordView = new KeywordView(getContext());
    keywordView.setKeyword(keyword);
    keywordView.setKeywordViewCallback(keywordViewCallback);
    keywordContainerView.addView(keywordView);
    keywordsList.add(keyword);
  }

  /**
   * Both getters return the live internal objects; editing the returned list does not add or
   * remove chips.
   */
  public ContentsGridView getContentsGridView() {
    return contentsGridView;
  }

  public List<String> getKeywordsList() {
    return keywordsList;
  }

  public int getSelectedSearchOptionIndex() {
    return selectedSearchOptionIndex;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The strip and its inner container are separate children. Chips go into the container, while
    // layout and measuring use the outer strip.
    keywordScrollView = findViewById(R.id.horizontal_scroll_view);
    keywordContainerView = (LinearLayoutCompat) keywordScrollView.findViewById(R.id.horizontal_container_view);
    configImageView = (ImageView) findViewById(R.id.config_image_view);
    configImageView.setOnClickListener(onClickListener);
    messageTextView = (TextView) findViewById(R.id.message_text_view);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    contentsGridView = (ContentsGridView) findViewById(R.id.content_grid_view);
    keywordsList = new ArrayList<>();
    contentSearchViewCallbackWeakReference = new WeakReference<>(null);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;

    int currentXPosition = 0;
    int currentYPosition = 0;

    keywordScrollView.layout(currentXPosition, currentYPosition, currentXPosition + keywordScrollView.getMeasuredWidth(), currentYPosition + keywordScrollView.getMeasuredHeight());

    // The icon sits 5dp from the right edge and is centered vertically within the strip's height.
    currentXPosition = width - Utils.convertDpToPx(getContext(), 5) - configImageView.getMeasuredWidth();
    currentYPosition = (keywordScrollView.getMeasuredHeight() - configImageView.getMeasuredHeight()) / 2;
    configImageView.layout(currentXPosition, currentYPosition, currentXPosition + configImageView.getMeasuredWidth(), currentYPosition + configImageView.getMeasuredHeight());

    // The icon is laid out even while GONE, so its right edge still anchors the spinner. The
    // spinner is right-aligned to that edge and fills the icon's slot.
    currentXPosition = configImageView.getRight();
    currentYPosition = (keywordScrollView.getMeasuredHeight() - progressBar.getMeasuredHeight()) / 2;
    progressBar.layout(currentXPosition - progressBar.getMeasuredWidth(), currentYPosition, currentXPosition, currentYPosition + progressBar.getMeasuredHeight());

    // The message is centered over the whole view and so overlaps the grid area;
    // setContentsGridViewVisible lets callers hide the grid beneath it.
    currentXPosition = (width - messageTextView.getMeasuredWidth()) / 2;
    currentYPosition = (height - messageTextView.getMeasuredHeight()) / 2;
    messageTextView.layout(currentXPosition, currentYPosition, currentXPosition + messageTextView.getMeasuredWidth(), currentYPosition + messageTextView.getMeasuredHeight());

    currentXPosition = 0;
    // The grid starts directly under the strip and extends for the height given to it in
    // onMeasure.
    currentYPosition = keywordScrollView.getBottom();
    contentsGridView.layout(currentXPosition, currentYPosition, currentXPosition + contentsGridView.getMeasuredWidth(), currentYPosition + contentsGridView.getMeasuredHeight());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Both sizes come straight from the specs, so this view needs a bounded height from its
    // parent.
    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
    int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
    configImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // The strip must be measured before the grid, because the grid's height is what the strip
    // leaves.
    keywordScrollView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    messageTextView.measure(MeasureSpec.makeMeasureSpec(desiredWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    progressBar.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
    // The grid gets the exact remaining height; for example, 1200 px total with a 150 px strip
    // leaves 1050 px.
    contentsGridView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight - keywordScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    setMeasuredDimension(desiredWidth, desiredHeight);
  }

  public void removeKeyword(String keyword) {
    // findViewWithTag returns the first chip whose tag equals the keyword, and List.remove drops
    // its first occurrence. With duplicates, one copy of each goes.
    View keywordView = keywordContainerView.findViewWithTag(keyword);
    keywordsList.remove(keyword);
    keywordContainerView.removeView(keywordView);
  }

  public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
    contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
  }

  public void setContentsGridViewVisible(boolean visible) {
    contentsGridView.setVisibility(visible ? VISIBLE : GONE);
  }

  public void setProgressVisibility(boolean visible) {
    progressBar.setVisibility(visible ? VISIBLE : GONE);
    // The icon's visibility always mirrors the spinner's, so exactly one of the two shows in the
    // strip's corner.
    configImageView.setVisibility(progressBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
  }

  public void setSearchMessage(String message) {
    messageTextView.setText(message);
  }

  public void setSearchMessageVisibility(boolean visible) {
    messageTextView.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * Sets the index silently, without notifying the callback, and the value preselects the dialog's
   * item the next time it opens.
   */
  public void setSelectedSearchOptionIndex(int selectedSearchOptionIndex) {
    this.selectedSearchOptionIndex = selectedSearchOptionIndex;
  }

  public interface ContentSearchViewCallback {
    void onSearchOptionChanged();

    void onKeywordRemoved(String keyword);
  }
}
