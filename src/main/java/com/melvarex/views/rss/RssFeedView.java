/*
 * Wraps a grid RecyclerView of article cards in pull-to-refresh. After inflation it wires the
 * refresh gesture, item clicks, and an adapter that shares the list this view owns.
 * updateAdaptersWithData replaces that list's contents in place and then tells the adapter.
 * Refresh and click events reach a callback through a weak reference, so they are dropped while no
 * callback is set or after it has been collected.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends SwipeRefreshLayout {

  private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;
  private List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdaptersList;
  /**
   * Starts as an empty reference in initView, so listeners can call get() and receive null instead
   * of finding a null field.
   */
  private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

  private OnRefreshListener onRefreshListener = new OnRefreshListener() {
    @Override
    public void onRefresh() {
      if (rssFeedViewCallbackWeakReference.get() != null) {
        rssFeedViewCallbackWeakReference.get().onListRefreshed();
      }
    }
  };

  /**
   * Forwards only short taps, as a position; long presses do nothing.
   */
  private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
    @Override
    public void onItemClick(View view, int position) {
      if (rssFeedViewCallbackWeakReference.get() != null) {
        rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
      }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
  };

  public RssFeedView(Context context) {
    super(context);
  }

  public RssFeedView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Runs from onFinishInflate because it looks up the recycler_view child, which exists only after
   * inflation.
   */
  private void initView() {
    setOnRefreshListener(onRefreshListener);
    setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    // The column count comes from an integer resource, so it can change with the device
    // configuration.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.rss_number_of_columns));
    recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID));
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
    // The adapter is handed this exact list object. Updates must change the list's contents rather
    // than assign a new list, or the adapter would keep showing the old one.
    rssFeedArticleViewAdaptersList = new ArrayList<>();
    rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(rssFeedArticleViewAdaptersList);
    recyclerView.setAdapter(rssFeedListVerticalAdapter);
    rssFeedViewCallbackWeakReference = new WeakReference<>(null);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    initView();
  }

  /**
   * Nothing here clears the spinner after a pull, so callers end it with false once their reload
   * finishes.
   */
  public void setListRefreshing(boolean refreshing) {
    setRefreshing(refreshing);
  }

  public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
    rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
  }

  /**
   * Replaces every item with the given ones and triggers a full rebind. An empty argument leaves
   * the grid empty.
   */
  public void updateAdaptersWithData(List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdapters) {
    if (!rssFeedArticleViewAdaptersList.isEmpty()) {
      rssFeedArticleViewAdaptersList.clear();
    }
    rssFeedArticleViewAdaptersList.addAll(rssFeedArticleViewAdapters);
    rssFeedListVerticalAdapter.notifyDataSetChanged();
  }

  public interface RssFeedViewCallback {
    void onListRefreshed();

    void onItemClickedAtIndex(int index);
  }
}
