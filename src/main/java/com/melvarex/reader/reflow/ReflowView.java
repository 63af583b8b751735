/*
 * Shows a set of articles in a reading layout: a 50dp menu bar with close and zoom controls, a
 * list of articles, and a ViewPager with one page per article. Each page is either a WebView
 * loading the article's HTML or a native scrolling layout built from its text fields and header
 * image. onFinishInflate loads the saved zoom factor and binds the child views.
 * fillListViewWithAdapters then installs the list adapter and one of the two pager adapters, all
 * reading the shared viewAdaptersList. onMeasure and onLayout place every child by hand, with the
 * list either docked on the left on tablets in landscape or sliding over the pager behind a grey
 * overlay. User actions go to a weakly held ReflowViewCallback, and zoom changes are saved to
 * shared preferences and pushed to the pages near the current one.
 */
package com.melvarex.reader.reflow;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.utils.BitmapWorkerTask;
import com.melvarex.views.widget.BlurBitmapWorkerTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The children are found by id in onFinishInflate, so this view must be inflated from a layout
 * holding those ids before any other method runs. isNativeReflowActivated is read only inside
 * fillListViewWithAdapters, so setNativeReflowActivated must come before that call to have any
 * effect.
 */
public class ReflowView extends ViewGroup {

	/**
	 * Tag strings set on the clickable children in initView; onButtonsClickListener tells the
	 * views apart only by comparing these tags, so each value must stay distinct.
	 */
	private static final String ARROW_LEFT         = "arrow_left";
	private static final String ARROW_RIGHT        = "arrow_right";
	private static final String CLOSE_BUTTON_TAG   = "close";
	private static final String ZOOM_IN_BUTTON_TAG = "zoom_in";
	private static final String ZOOM_OUT_BUTTON_TAG = "zoom_out";

	/**
	 * Plain data holder for one article, read by three adapters: the list row uses title,
	 * subtitle, iconPath and pages; the WebView pager uses htmlPath; the native pager uses theme,
	 * title, subtitle, content, auteur, date and headerImagePath.
	 */
	public static class ReflowArticleAdapter {
		public String title;
		public String subtitle;
		public String iconName;
		public String iconPath;
		public String htmlPath;
		public String pages;
		public int firstPageIndex;
		public String auteur;
		public String date;
		public String content;
		public String headerImagePath;
		public String theme;
	}

	/**
	 * Receives user actions; every call site goes through reflowViewCallbackWeakReference and does
	 * nothing when the referent is null.
	 */
	public interface ReflowViewCallback {
		void onArrowLeftClicked();
		void onArrowRightClicked();
		void onArticleClicked(int pageIndex);
		void onArticlePageChanged(int pageIndex);
		void onClose();
		void onOpenGalleryClicked(int pageIndex);
		void onReflowScrollBegin();
		void onReflowScrollEnd();
	}

	/**
	 * Shrinks and fades pages as they move away from the centre; position is the page's offset in
	 * page widths from the current page, 0 being centred and -1 or 1 one full page off to either
	 * side.
	 */
	private class ZoomOutPageTransformer implements ViewPager.PageTransformer {

		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@Override
		public void transformPage(@NonNull View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0f);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// Example: position 0.1 gives scaleFactor max(0.85, 0.9) = 0.9, and on a 1080x1920
				// page vertMargin is 96 and horzMargin is 54. Past an offset of 0.15 the scale
				// stays at MIN_SCALE.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;

				// Shift the page horizontally
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					// For the example above a page on the right is shifted by -54 + 48 = -6,
					// pulling the shrunk page back towards the centre; a page on the left gets the
					// mirrored +6.
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page
				view.setScaleX(scaleFactor);
				// Alpha follows the same curve with a floor of 0.5, so the 0.1 example page is
				// drawn at 0.9 opacity.
				view.setScaleY(scaleFactor);

				// Fade the page relative to its position.
				view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0f);
			}
		}
	}

	/**
	 * Feeds the article list from viewAdaptersList and reuses convertView rows; the row layout's
	 * root must be a ReflowArticleItemView, otherwise the cast throws ClassCastException.
	 */
	private class ArticlesListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		@Override
		public ReflowArticleAdapter getItem(int position) {
			return viewAdaptersList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReflowArticleItemView reflowArticlesRowView;
			if (convertView == null) {
				reflowArticlesRowView = (ReflowArticleItemView) LayoutInflater.from(getContext()).inflate(R.layout.reflow_articles_row_layout, parent, false);
			} else {
				reflowArticlesRowView = (ReflowArticleItemView) convertView;
			}

			ReflowArticleAdapter articleAdapter = getItem(position);
			reflowArticlesRowView.setTitle(articleAdapter.title);
			reflowArticlesRowView.setDescription(articleAdapter.subtitle);
			reflowArticlesRowView.setIconPath(articleAdapter.iconPath);
			reflowArticlesRowView.setPages(articleAdapter.pages);

			return reflowArticlesRowView;
		}
	}

	/**
	 * Pager adapter for HTML mode: each page is a FrameLayout holding a WebView that loads the
	 * article's htmlPath.
	 */
	private class ReflowPagerAdapter extends PagerAdapter {

		/**
		 * Maps a pager position to an index in viewAdaptersList, reversing the order when
		 * viewPagerStartsFromRight is set: with 5 articles, pager position 0 shows article 4 and
		 * position 4 shows article 0. The flag is read on every call.
		 */
		private int getPositionInPageViewer(int position) {
			return viewPagerStartsFromRight ? viewAdaptersList.size() - 1 - position : position;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		@NonNull
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.reflow_web_view_layout, container, false);
			WebView webView = (WebView) frameLayout.findViewById(R.id.web_view);
			WebSettings webSettings = webView.getSettings();

			webSettings.setLoadWithOverviewMode(false);
			webSettings.setUseWideViewPort(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);

			webSettings.setAppCacheEnabled(true);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(true);
			// Text zoom is a whole percentage, so zoomFactor 1.4 becomes 140 after truncation;
			// updateTextSizeAtPosition applies the same formula when the zoom changes.
			webSettings.setTextZoom((int)(zoomFactor * 100));
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {

				// One fixed URL string is routed to onOpenGalleryClicked with this page's article
				// index; every other link goes to Utils.openWebPageInBrowser, so links never load
				// inside the pager.
				private void handleUrl(String url) {
					if (TextUtils.equals(url,"http://melvarex.fake.launchgallery")) {
						if (reflowViewCallbackWeakReference.get() != null) {
							reflowViewCallbackWeakReference.get().onOpenGalleryClicked(getPositionInPageViewer(position));
						}
					} else {
						Utils.openWebPageInBrowser(getContext(), url);
					}
				}

				// Called on API 24 and up; returning true stops the WebView from loading the URL
				// itself.
				@Override
				@RequiresApi(Build.VERSION_CODES.N)
				public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
					Uri url = request.getUrl();
					handleUrl(url.toString());
					return true;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
					// From API 24 the request overload above handles links, so this check keeps a
					// link from being handled twice if both overloads run; below API 24 only this
					// one receives the URL. Returning true blocks in-page navigation in both
					// cases.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						handleUrl(urlString);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Reveals the WebView once its page has finished loading.
					view.setVisibility(View.VISIBLE);
				}
			});
			String htmlPath = viewAdaptersList.get(getPositionInPageViewer(position)).htmlPath;
			webView.loadUrl(htmlPath);
            // The tag is the article index as a boxed Integer; updateTextSizeAtPosition finds this
            // WebView again with findViewWithTag, which compares tags with equals, so both sides
            // must use the same index.
            webView.setTag(getPositionInPageViewer(position));
			// Inserted at child index 0; the FrameLayout itself is the page key that
			// isViewFromObject compares by equals.
			container.addView(frameLayout,0);
			// Consuming long clicks and then disabling them keeps the WebView's default long-press
			// handling, such as starting text selection, from running.
			webView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			webView.setLongClickable(false);

			return frameLayout;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view.equals(object);
		}

		/**
		 * Called after a zoom change; besides the base refresh it resets text zoom around
		 * getCurrentPageIndex, which is the checked list row rather than the pager's current item.
		 * With no row checked the index is -1, so only the page with index 0 can match.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			int pageIndex = getCurrentPageIndex();
			updateTextSizeAtPosition(pageIndex);
			updateTextSizeAtPosition(pageIndex - 1);
			updateTextSizeAtPosition(pageIndex + 1);
		}

		/**
		 * findViewWithTag returns null for indexes outside the list or for pages not currently
		 * created, and those are skipped without error.
		 */
		private void updateTextSizeAtPosition(int position) {
			WebView webView = viewPager.findViewWithTag(position);
            if (webView != null) {
				webView.getSettings().setTextZoom((int)(zoomFactor * 100));
			}
		}

		/**
		 * The pager calls this when it sets its primary page, so the current article and its two
		 * neighbours pick up the latest zoom. The other kept-alive pages (the offscreen limit is 3
		 * on each side) keep their old zoom until they become neighbours or are recreated.
		 */
		@Override
		public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			super.setPrimaryItem(container, position, object);
			updateTextSizeAtPosition(getPositionInPageViewer(position));
			updateTextSizeAtPosition(getPositionInPageViewer(position) - 1);
			updateTextSizeAtPosition(getPositionInPageViewer(position) + 1);
		}
	}

	/**
	 * Pager adapter for native mode: each page is a ParallaxScrollView filled from the article's
	 * text fields, with an optional header image.
	 */
	private class ReflowPagerNativeAdapter extends PagerAdapter {

		private int screenHeight;

		/**
		 * Caches the screen height once, when the adapter is created; the context must be an
		 * Activity or the cast throws ClassCastException.
		 */
		ReflowPagerNativeAdapter() {
			Activity act = (Activity) getContext();
			Display display = act.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenHeight = size.y;
		}

		private int getPositionInPageViewer(int position) {
			return viewPagerStartsFromRight ? viewAdaptersList.size() - 1 - position : position;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		@Override
		@NonNull
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			ParallaxScrollView parallaxScrollView = (ParallaxScrollView) LayoutInflater.from(getContext()).inflate(R.layout.reflow_article_layout, container, false);

			// Over-scroll effects appear only when the content is taller than the page.
			parallaxScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

			RelativeLayout reflowHeader = (RelativeLayout) parallaxScrollView.findViewById(R.id.reflow_header);
			ImageButton reflowHeaderImage = (ImageButton) parallaxScrollView.findViewById(R.id.reflow_header_image);
			ImageView reflowBackgroundImage = (ImageView) parallaxScrollView.findViewById(R.id.reflow_background_image);
			ImageView reflowPhotoIcon = (ImageView) parallaxScrollView.findViewById(R.id.reflow_photo_icon);
			RelativeLayout reflowTextView = (RelativeLayout) parallaxScrollView.findViewById(R.id.reflow_text_layout);
			TextView reflowArticleTheme = (TextView) parallaxScrollView.findViewById(R.id.reflow_theme);
			TextView reflowArticleTitle = (TextView) parallaxScrollView.findViewById(R.id.reflow_title);
			TextView reflowArticleSubtitle = (TextView) parallaxScrollView.findViewById(R.id.reflow_introduction);
			TextView reflowArticleText = (TextView) parallaxScrollView.findViewById(R.id.reflow_contenu);
			TextView reflowArticleAuthor = (TextView) parallaxScrollView.findViewById(R.id.reflow_auteur);
			TextView reflowArticleDate = (TextView) parallaxScrollView.findViewById(R.id.reflow_date);
			View viewTitleSeparator = parallaxScrollView.findViewById(R.id.reflow_title_separator);
			View viewDateSeparator = parallaxScrollView.findViewById(R.id.reflow_date_separator);

			// Tags combine a prefix with the article index so updateTextSizeAtPosition can find
			// these TextViews again; the prefixes must match the ones used there.
			reflowArticleTheme.setTag("theme_" + getPositionInPageViewer(position));
			reflowArticleTitle.setTag("title_" + getPositionInPageViewer(position));
			reflowArticleSubtitle.setTag("subTitle_" + getPositionInPageViewer(position));
			reflowArticleText.setTag("content_" + getPositionInPageViewer(position));
			reflowArticleAuthor.setTag("auteur_" + getPositionInPageViewer(position));
			reflowArticleDate.setTag("date_" + getPositionInPageViewer(position));

			// Base sizes in sp scaled by zoomFactor; at the maximum zoom of 2 the title is 56sp
			// and the body text 36sp.
			reflowArticleTheme.setTextSize(zoomFactor * 22f);
			reflowArticleTitle.setTextSize(zoomFactor * 28f);
			reflowArticleSubtitle.setTextSize(zoomFactor * 20f);
			reflowArticleText.setTextSize(zoomFactor * 18f);
			reflowArticleAuthor.setTextSize(zoomFactor * 16f);
			reflowArticleDate.setTextSize(zoomFactor * 16f);

			// Reads the article through the list adapter, which serves items from the same
			// viewAdaptersList, so the list adapter must already be installed, as
			// fillListViewWithAdapters does before setting this adapter.
			ReflowArticleAdapter item = (ReflowArticleAdapter) articlesListView.getAdapter().getItem(getPositionInPageViewer(position));
			// Each block makes a view visible only when its field is non-empty; views not touched
			// keep the visibility the layout gives them.
			if (!Utils.isEmptyString(item.theme)) {
				reflowArticleTheme.setText(item.theme);
				reflowArticleTheme.setVisibility(VISIBLE);
                reflowArticleTheme.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                reflowArticleTheme.bringToFront();
			}
			if (!Utils.isEmptyString(item.title)) {
				reflowArticleTitle.setText(item.title);
				reflowArticleTitle.setVisibility(VISIBLE);
				viewTitleSeparator.setVisibility(VISIBLE);
			}
			if (!Utils.isEmptyString(item.subtitle)) {
				reflowArticleSubtitle.setText(item.subtitle);
				reflowArticleSubtitle.setVisibility(VISIBLE);
			}
			if (!Utils.isEmptyString(item.content)) {
				reflowArticleText.setText(item.content);
				reflowArticleText.setVisibility(VISIBLE);
			}
			if (!Utils.isEmptyString(item.auteur)) {
				reflowArticleAuthor.setText(item.auteur);
				reflowArticleAuthor.setVisibility(VISIBLE);
			}
			if (!Utils.isEmptyString(item.date)) {
				reflowArticleDate.setText(item.date);
				reflowArticleDate.setVisibility(VISIBLE);
				viewDateSeparator.setVisibility(VISIBLE);
			}
			// With a header image the header height follows the screen height: landscape uses 0.8
			// of it (864px on a 1080px-high screen), and portrait divides it by
			// GenericConst.GOLDEN_RATIO.
			if (!Utils.isEmptyString(item.headerImagePath)) {
				reflowPhotoIcon.setVisibility(VISIBLE);
				LinearLayoutCompat.LayoutParams headerParams = (LinearLayoutCompat.LayoutParams) reflowHeader.getLayoutParams();
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					headerParams.height = (int) (0.8 * screenHeight);
				} else {
					headerParams.height = (int) (screenHeight/ GenericConst.GOLDEN_RATIO);
				}

				reflowHeader.setLayoutParams(headerParams);

				// Two separate tasks decode the same path, one for the sharp header and one for an
				// 80x80 blurred background. The pull-to-zoom effect is attached only in this
				// branch.
				BitmapWorkerTask task = new BitmapWorkerTask(reflowHeaderImage, headerParams.width, headerParams.height);
				task.execute(item.headerImagePath);

				BlurBitmapWorkerTask blurBitmapWorkerTask = new BlurBitmapWorkerTask(getContext(), reflowBackgroundImage, 80, 80);
				blurBitmapWorkerTask.execute(item.headerImagePath);

				addScaleEffectOnHeader(parallaxScrollView, reflowHeader, reflowTextView);
			} else {
				// Without a header image the header becomes a fixed 100dp strip.
				LinearLayoutCompat.LayoutParams headerParams = (LinearLayoutCompat.LayoutParams) reflowHeader.getLayoutParams();
				headerParams.height = Utils.convertDpToPx(getContext(), 100);
				reflowHeader.setLayoutParams(headerParams);
			}

			// Tapping the header image opens the gallery for this page's article index; the
			// listener is set in both branches.
			reflowHeaderImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (reflowViewCallbackWeakReference.get() != null) {
						reflowViewCallbackWeakReference.get().onOpenGalleryClicked(getPositionInPageViewer(position));
					}
				}
			});

			// Inserted at child index 0 and returned as the page key matched by isViewFromObject.
			container.addView(parallaxScrollView,0);
			return parallaxScrollView;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view.equals(object);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			int pageIndex = getCurrentPageIndex();
			updateTextSizeAtPosition(pageIndex);
			updateTextSizeAtPosition(pageIndex - 1);
			updateTextSizeAtPosition(pageIndex + 1);
		}

		/**
		 * Looks up each tagged TextView for one article index; views of pages not currently
		 * created come back null and are skipped.
		 */
		private void updateTextSizeAtPosition(int position) {
			TextView reflowArticleTitle = viewPager.findViewWithTag("title_" + position);
			TextView reflowArticleSubtitle = viewPager.findViewWithTag("subTitle_" + position);
			TextView reflowArticleText = viewPager.findViewWithTag("content_" + position);
			TextView reflowArticleAuthor = viewPager.findViewWithTag("auteur_" + position);
			TextView reflowArticleDate = viewPager.findViewWithTag("date_" + position);

			if(reflowArticleTitle != null)
				reflowArticleTitle.setTextSize(zoomFactor * 28f);

			if(reflowArticleSubtitle != null)
				reflowArticleSubtitle.setTextSize(zoomFactor * 20f);

			if(reflowArticleText != null)
				reflowArticleText.setTextSize(zoomFactor * 18f);

			if(reflowArticleAuthor != null)
				reflowArticleAuthor.setTextSize(zoomFactor * 16f);

			if(reflowArticleDate != null)
				reflowArticleDate.setTextSize(zoomFactor * 16f);
		}

		/**
		 * Same neighbour refresh as the HTML adapter, but it locates the TextViews by tag instead
		 * of the WebView.
		 */
		@Override
		public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			super.setPrimaryItem(container, position, object);
			updateTextSizeAtPosition(getPositionInPageViewer(position));
			updateTextSizeAtPosition(getPositionInPageViewer(position) - 1);
			updateTextSizeAtPosition(getPositionInPageViewer(position) + 1);
		}

		/**
		 * Pull-to-zoom: dragging down while the ScrollView is at its top grows the header and
		 * moves the text block's top margin with it; lifting the finger snaps both back.
		 */
		private void addScaleEffectOnHeader(final ScrollView scrollView, final View header, final View contentView){
			final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// distanceY is negative when the finger moves down; a move of 100px or more in
					// one event takes the reset branch. Example: distanceY -50 adds 0.01 to the
					// scale, so twenty such events take it from 1 to 1.2.
					if (distanceY < 0 && distanceY > -100 && scrollView.getScrollY() <= 0){
						float f = Math.abs(distanceY/5000);
						float scale = header.getScaleX() + f;
						header.setScaleX(scale);
						header.setScaleY(scale);

						// The text block normally overlaps the header by 50dp, and the extra scale
						// times the header height is added back. Example at density 2: scale 1.1
						// on a 600px header gives -100 + 60 = -40px.
						LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) contentView.getLayoutParams();
						layoutParams.setMargins(Utils.convertDpToPx(getContext(), 15),
								(int)(Utils.convertDpToPx(getContext(), -50) + (header.getScaleX()-1)*header.getHeight()),
								Utils.convertDpToPx(getContext(), 15),
								Utils.convertDpToPx(getContext(), 15));
						contentView.setLayoutParams(layoutParams);
					} else {
						// Scrolling up, or any scroll once the content has moved from the top,
						// restores scale 1 and the default margins.
						header.setScaleX(1);
						header.setScaleY(1);

						LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) contentView.getLayoutParams();
						layoutParams.setMargins(Utils.convertDpToPx(getContext(), 15),
								-Utils.convertDpToPx(getContext(), 50),
								Utils.convertDpToPx(getContext(), 15),
								Utils.convertDpToPx(getContext(), 15));
						contentView.setLayoutParams(layoutParams);
					}
					return super.onScroll(e1, e2, distanceX, distanceY);
				}
			});

			scrollView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					int action = event.getAction();

					// ACTION_UP resets the header directly and is not passed to the gesture
					// detector; every other event is.
					if(action == MotionEvent.ACTION_UP){
						header.setScaleX(1);
						header.setScaleY(1);

						LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) contentView.getLayoutParams();
						layoutParams.setMargins(Utils.convertDpToPx(getContext(), 15),
								-Utils.convertDpToPx(getContext(), 50),
								Utils.convertDpToPx(getContext(), 15),
								Utils.convertDpToPx(getContext(), 15));
						contentView.setLayoutParams(layoutParams);
					} else {
						gestureDetector.onTouchEvent(event);
					}

					// Returning false lets the ScrollView handle every touch as usual, so normal
					// scrolling works alongside the effect.
					return false;
				}
			});
		}
	}

	/**
	 * Shared by the close, zoom and tutorial arrow views and keyed on the tags set in initView;
	 * each view it is attached to must carry a tag, since getTag().toString() is called on it
	 * directly.
	 */
	private View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (TextUtils.equals(v.getTag().toString(), CLOSE_BUTTON_TAG)) {
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onClose();
				}
			} else if (TextUtils.equals(v.getTag().toString(), ZOOM_IN_BUTTON_TAG)) {
				// Zoom moves in steps of 0.2 within [1, 2]: from 1, five taps reach 2, and any
				// overshoot is clamped. The value is saved under ReflowZoomFactor, which
				// onFinishInflate reads back.
				zoomFactor += 0.2f;
				if (zoomFactor > 2) {
					zoomFactor = 2;
				}
				userPrefsEditor.putFloat("ReflowZoomFactor", zoomFactor).apply();
				// Goes through the current pager adapter's notifyDataSetChanged override to resize
				// the pages; viewPager.getAdapter() is null until fillListViewWithAdapters has
				// run.
				viewPager.getAdapter().notifyDataSetChanged();
			} else if (TextUtils.equals(v.getTag().toString(), ZOOM_OUT_BUTTON_TAG)) {
				zoomFactor -= 0.2f;
				if (zoomFactor < 1) {
					zoomFactor = 1;
				}
				userPrefsEditor.putFloat("ReflowZoomFactor", zoomFactor).apply();
				viewPager.getAdapter().notifyDataSetChanged();
			} else if (TextUtils.equals(v.getTag().toString(), ARROW_LEFT)) {
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onArrowLeftClicked();
				}
			} else if (TextUtils.equals(v.getTag().toString(), ARROW_RIGHT)) {
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onArrowRightClicked();
				}
			}
		}
	};

	/**
	 * Toggles the sliding list; the grey overlay uses it too, so a tap on the overlay closes the
	 * list. A list that is INVISIBLE matches neither branch and nothing happens.
	 */
	private View.OnClickListener onArticleListButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (articlesListView.getVisibility() == View.GONE) {
				showArticlesListView();
			} else if (articlesListView.getVisibility() == View.VISIBLE) {
				hideArticlesListView();
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Dragging reports the start of a scroll and a return to idle reports its end; the
			// settling state in between is ignored.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onReflowScrollBegin();
				}
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onReflowScrollEnd();
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Reports the raw pager position, without the reversal that getPositionInPageViewer
			// applies.
			if (reflowViewCallbackWeakReference.get() != null) {
				reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Marks the tapped row selected and reports its list position, an index into
			// viewAdaptersList.
			view.setSelected(true);
			if (reflowViewCallbackWeakReference.get() != null) {
				reflowViewCallbackWeakReference.get().onArticleClicked(position);
			}
		}
	};

	private ReflowGalleryPopupView reflowGalleryPopupView;
	/**
	 * Read live by both pager adapters to reverse the article order.
	 */
	private boolean viewPagerStartsFromRight;
	/**
	 * One shared reference used by the list adapter and both pager adapters; it is only replaced
	 * through fillListViewWithAdapters, which also builds new adapters.
	 */
	private List<ReflowArticleAdapter> viewAdaptersList;
	/**
	 * Held weakly so this view does not keep the callback alive. initView starts it as an empty
	 * reference, so get() returns null until setReflowViewCallback is called.
	 */
	private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;

	/**
	 * Text scale for both page kinds, kept within [1, 2] by the zoom buttons and persisted in
	 * user_prefs.
	 */
	private float zoomFactor;
	private SharedPreferences.Editor userPrefsEditor;
	/**
	 * Picks the pager adapter type, but only when fillListViewWithAdapters runs.
	 */
	private boolean isNativeReflowActivated;

	private View menuBackground;
	private View closeButton;
	private View zoomInView;
	private View zoomInImageView;
	private View zoomOutView;
	private View zoomOutImageView;
	private View tutorialLeftArrow;
	private View tutorialRightArrow;
	private View tutorialSwipeIndicationView;
	private View articleListButtonView;
	private View greyView;
	private ViewPager viewPager;
	private ListView articlesListView;

	public ReflowView(Context context) {
		super(context);
	}

	public ReflowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReflowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Needs initView to have bound the views. Each call creates fresh adapters, so the pager
	 * rebuilds every page from the new list.
	 */
	public void fillListViewWithAdapters(List<ReflowArticleAdapter> viewAdaptersList) {
		this.viewAdaptersList = viewAdaptersList;
		articlesListView.setAdapter(new ArticlesListAdapter());

		if (isNativeReflowActivated) {
			viewPager.setAdapter(new ReflowPagerNativeAdapter());
		} else {
			viewPager.setAdapter(new ReflowPagerAdapter());
		}
	}

	/**
	 * Uses the list's checked row as the current page; ListView returns INVALID_POSITION (-1) when
	 * nothing is checked or the list is not in single choice mode.
	 */
	int getCurrentPageIndex() {
		return articlesListView.getCheckedItemPosition();
	}

	public ReflowGalleryPopupView getReflowGalleryPopupView() {
		return reflowGalleryPopupView;
	}

	/**
	 * Slides the list up by its measured height over 200ms while fading the overlay out, then sets
	 * both to GONE when the slide ends. Paging is re-enabled at once, before the animation
	 * finishes.
	 */
	public void hideArticlesListView() {
		viewPager.setEnabled(true);
		greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f).setDuration(200);

		articlesListView.animate()
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.translationY(-articlesListView.getMeasuredHeight())
				.setDuration(200)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
						// Nothing to do.
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						articlesListView.setVisibility(GONE);
						greyView.setVisibility(GONE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						// Nothing to do.
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
						// Nothing to do.
					}
				});
	}

	public void hideTutorialArrows() {
		tutorialLeftArrow.setVisibility(GONE);
		tutorialRightArrow.setVisibility(GONE);
	}

	public void hideTutorialCentralView() {
		tutorialSwipeIndicationView.setVisibility(GONE);
	}

	/**
	 * True only on devices flagged as tablets and held in landscape; in that case the list is
	 * docked on the left.
	 */
	boolean listMustStayVisible() {
		return getResources().getBoolean(R.bool.deviceIsATablet)
				&& getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		SharedPreferences sharedPreferences = getContext().getApplicationContext()
				.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		userPrefsEditor = sharedPreferences.edit();
		// Defaults to 1 when no zoom has been saved.
		zoomFactor = sharedPreferences.getFloat("ReflowZoomFactor", 1f);

		initView();
	}

	/**
	 * Places each child by hand using the sizes set in onMeasure, so measuring must happen first,
	 * as it does in a normal layout pass.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Layout the background view.
		menuBackground.layout(
				left,
				top,
				left + menuBackground.getMeasuredWidth(),
				top + menuBackground.getMeasuredHeight()
		);

		// Layout the close button.
		int closeButtonRight = right - (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
		// Buttons are spaced by half the gap between bar height and close button height. Example
		// at density 2: bar 100px, close button 50px, spacing 25px, so the button spans right-75
		// to right-25 horizontally and 25 to 75 vertically.
		int closeButtonLeft = closeButtonRight - closeButton.getMeasuredWidth();
		int closeButtonTop = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
		int closeButtonBottom = closeButtonTop + closeButton.getMeasuredHeight();

		closeButton.layout(
				closeButtonLeft,
				closeButtonTop,
				closeButtonRight,
				closeButtonBottom
		);

		// Layout the zoom in view.
		int zoomInViewTop = (menuBackground.getMeasuredHeight() - zoomInView.getMeasuredHeight()) / 2;
		// The zoom in view sits one spacing left of the close button; in the example it is 90px
		// square, with its top at 5 and its right edge at right-100.
		int zoomInViewRight = closeButtonLeft - (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
		int zoomInViewLeft = zoomInViewRight - zoomInView.getMeasuredWidth();
		int zoomViewBottom = zoomInViewTop + zoomInView.getMeasuredHeight();

		zoomInView.layout(
				zoomInViewLeft,
				zoomInViewTop,
				zoomInViewRight,
				zoomViewBottom);

		// Layout the zoom in ImageView.
		int zoomInImageViewLeft = (zoomInView.getMeasuredWidth() - zoomInImageView.getMeasuredWidth()) / 2;
		// These offsets come from zoomInView's own size, centring the icon in a box of that size
		// whose top-left corner is 0,0.
		int zoomInImageViewTop = (zoomInView.getMeasuredHeight() - zoomInImageView.getMeasuredHeight()) / 2;
		int zoomInImageViewRight = zoomInImageViewLeft + zoomInImageView.getMeasuredWidth();
		int zoomInImageViewBottom = zoomInImageViewTop + zoomInImageView.getMeasuredHeight();

		zoomInImageView.layout(
				zoomInImageViewLeft,
				zoomInImageViewTop,
				zoomInImageViewRight,
				zoomInImageViewBottom
		);

		// Layout the zoom out view.
		int zoomOutViewTop = zoomInView.getTop();
		// Zoom out shares the zoom in top and sits left of it, separated by the bar height minus
		// its own height: 10px in the example.
		int zoomOutViewRight = zoomInViewLeft - (menuBackground.getMeasuredHeight() - zoomOutView.getMeasuredHeight());
		int zoomOutViewLeft = zoomOutViewRight - zoomOutView.getMeasuredWidth();
		int zoomOutViewBottom = zoomOutViewTop + zoomOutView.getMeasuredHeight();

		zoomOutView.layout(
				zoomOutViewLeft,
				zoomOutViewTop,
				zoomOutViewRight,
				zoomOutViewBottom
		);

		// Layout the zoom out ImageView.
		int zoomOutImageViewLeft = (zoomOutView.getMeasuredWidth() - zoomOutImageView.getMeasuredWidth()) / 2;
		int zoomOutImageViewTop = (zoomOutView.getMeasuredHeight() - zoomOutImageView.getMeasuredHeight()) / 2;
		int zoomOutImageViewRight = zoomOutImageViewLeft + zoomOutImageView.getMeasuredWidth();
		int zoomOutImageViewBottom = zoomOutImageViewTop + zoomOutImageView.getMeasuredHeight();

		zoomOutImageView.layout(
				zoomOutImageViewLeft,
				zoomOutImageViewTop,
				zoomOutImageViewRight,
				zoomOutImageViewBottom
		);

		// Layout tjhe article list button view.
		if (articleListButtonView.getVisibility() == VISIBLE) {
			int articleListButtonViewTop = (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
			// The list button keeps the same margin from the left edge that the close button keeps
			// from the right edge.
			int articleListButtonViewLeft = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
			int articleListButtonViewRight = articleListButtonViewLeft + articleListButtonView.getMeasuredWidth();
			int articleListButtonViewBottom = articleListButtonViewTop + articleListButtonView.getMeasuredHeight();

			articleListButtonView.layout(
					articleListButtonViewLeft,
					articleListButtonViewTop,
					articleListButtonViewRight,
					articleListButtonViewBottom
			);
		}

		// Layout the left tutorial arrow.
		if (tutorialLeftArrow.getVisibility() == VISIBLE) {
			// With a docked list the left arrow starts just right of the list instead of at the
			// view's edge.
			int arrowLeft = listMustStayVisible() ? articlesListView.getMeasuredWidth() : 0;
			int arrowTop = (getMeasuredHeight() - tutorialLeftArrow.getMeasuredHeight()) / 2;
			int arrowRight = arrowLeft + tutorialLeftArrow.getMeasuredWidth();
			int arrowBottom = arrowTop + tutorialLeftArrow.getMeasuredHeight();

			tutorialLeftArrow.layout(arrowLeft, arrowTop, arrowRight, arrowBottom);
		}

		// Layout the right tutorial arrow.
		if (tutorialRightArrow.getVisibility() == VISIBLE) {
			int arrowLeft = getMeasuredWidth() - tutorialRightArrow.getMeasuredWidth();
			int arrowTop = (getMeasuredHeight() - tutorialRightArrow.getMeasuredHeight()) / 2;
			int arrowRight = arrowLeft + tutorialRightArrow.getMeasuredWidth();
			int arrowBottom = arrowTop + tutorialRightArrow.getMeasuredHeight();

			tutorialRightArrow.layout(arrowLeft, arrowTop, arrowRight, arrowBottom);
		}

		// Layout tje swipe central view.
		if (tutorialSwipeIndicationView.getVisibility() == VISIBLE) {
			int swipeLeft = (getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
			if (listMustStayVisible()) {
				// With a docked list the swipe hint is centred in the space to the list's right.
				// Example: width 1280px, list 600px, hint 330px gives (1280 - 600 - 330) / 2 + 600
				// = 775.
				swipeLeft = (getMeasuredWidth() - articlesListView.getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2 + articlesListView.getMeasuredWidth();
			}
			int swipeTop = (getMeasuredHeight() - tutorialSwipeIndicationView.getMeasuredHeight()) / 2;
			int swipeRight = swipeLeft + tutorialSwipeIndicationView.getMeasuredWidth();
			int swipeBottom = swipeTop + tutorialSwipeIndicationView.getMeasuredHeight();

			tutorialSwipeIndicationView.layout(swipeLeft, swipeTop, swipeRight, swipeBottom);
		}

		// Layout the viewPager.
		int viewPagerPosX = right - viewPager.getMeasuredWidth();
		int viewPagerPosY = menuBackground.getBottom();

		viewPager.layout(
				viewPagerPosX,
				viewPagerPosY,
				right,
				viewPagerPosY + viewPager.getMeasuredHeight()
		);

		// The grey overlay covers exactly the pager's area.
		if (greyView.getVisibility() == VISIBLE) {
			greyView.layout(
					viewPagerPosX,
					viewPagerPosY,
					right,
					viewPagerPosY + viewPager.getMeasuredHeight()
			);
		}

		// Layout the articles list view.
		if (articlesListView.getVisibility() == VISIBLE) {
			// The list hangs from the bar's bottom edge on the left; when hidden with GONE it is
			// not laid out.
			int articlesListViewTop = menuBackground.getBottom();
			int articlesListViewRight = left + articlesListView.getMeasuredWidth();
			int articlesListViewBottom = articlesListViewTop + articlesListView.getMeasuredHeight();

			articlesListView.layout(
					left,
					articlesListViewTop,
					articlesListViewRight,
					articlesListViewBottom
			);
		}

		// Layout the gallery popup view.
		if (reflowGalleryPopupView.getVisibility() == VISIBLE) {
			// The gallery popup, when visible, covers the whole view, including the bar.
			reflowGalleryPopupView.layout(left, top, right, bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child gets an exact size derived from the 50dp bar height or the parent size,
		// except the list button, whose width is left unspecified.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Measure the background view.
		menuBackground.measure(
				MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 50), MeasureSpec.EXACTLY)
		);

		// Measure the close button.
		closeButton.measure(
				MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() / 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() / 2, MeasureSpec.EXACTLY)
		);

		// Measure the zoom in view.
		zoomInView.measure(
				MeasureSpec.makeMeasureSpec((int)(menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY)
		);

		// Measure the zoom in ImageView.
		zoomInImageView.measure(
				MeasureSpec.makeMeasureSpec((int)(zoomInView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(zoomInView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY)
		);

		// Measure the zoom out view.
		zoomOutView.measure(
				MeasureSpec.makeMeasureSpec((int)(menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY)
		);

		// Measure the zoom out ImageView.
		zoomOutImageView.measure(
				MeasureSpec.makeMeasureSpec(zoomOutView.getMeasuredHeight() - zoomInImageView.getMeasuredHeight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(zoomOutView.getMeasuredWidth() - zoomInImageView.getMeasuredWidth(), MeasureSpec.EXACTLY)
		);

		// Measure the article list button view.
		if (articleListButtonView.getVisibility() == VISIBLE) {
			articleListButtonView.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() / 2, MeasureSpec.EXACTLY)
			);
		}

		// Measure the tutorial left and right arrows.
		int arrowWidth = 26;
		int arrowHeight = 42;
		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			arrowWidth += 2;
			arrowHeight += 4;
		}

		if (tutorialLeftArrow.getVisibility() == VISIBLE) {
			tutorialLeftArrow.measure(
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowHeight), MeasureSpec.EXACTLY)
			);
		}

		if (tutorialRightArrow.getVisibility() == VISIBLE) {
			tutorialRightArrow.measure(
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowHeight), MeasureSpec.EXACTLY)
			);
		}

		// Measure the swipe tutorial central view.
		if (tutorialSwipeIndicationView.getVisibility() == VISIBLE) {
			tutorialSwipeIndicationView.measure(
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 165), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(),165), MeasureSpec.EXACTLY)
			);
		}

		// Measure the articles list view.
		articlesListView.measure(
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 300), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parentHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY)
		);

		// Set the articles list view visible if needed.
		if (listMustStayVisible()) {
			// Measuring also forces the list visible when it must stay docked and takes its 300dp
			// width off the pager. Example at density 2 on a 1280px-wide screen: list 600px, pager
			// 680px.
			parentWidth -= articlesListView.getMeasuredWidth();
			articlesListView.setVisibility(VISIBLE);
		}

		// Measure the view pager.
		viewPager.measure(
				MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parentHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY)
		);

		// Measure the grey view.
		greyView.measure(
				MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY)
		);

		// Measure the popup view.
		reflowGalleryPopupView.measure(widthMeasureSpec, heightMeasureSpec);

		// Takes the full size offered by the parent, whatever the spec mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	public void setNativeReflowActivated(boolean nativeReflowActivated) {
		isNativeReflowActivated = nativeReflowActivated;
	}

	public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) {
		reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
	}

	/**
	 * Should be set before fillListViewWithAdapters; pages already created keep the article index
	 * they were given.
	 */
	public void setViewPagerStartsFromRight(boolean viewPagerStartsFromRight) {
		this.viewPagerStartsFromRight = viewPagerStartsFromRight;
	}

	/**
	 * Resets the list to the mode the device and orientation call for: docked with its button
	 * hidden, or hidden behind the button. The grey overlay is hidden in both cases.
	 */
	public void showArticleListFollowingOrientation() {
		if (listMustStayVisible()) {
			articleListButtonView.setVisibility(GONE);
			articlesListView.setVisibility(VISIBLE);
		} else {
			articleListButtonView.setVisibility(VISIBLE);
			articlesListView.setVisibility(GONE);
		}
		greyView.setVisibility(GONE);
	}
	
	/**
	 * Disables paging while the list is open, starts the list one full height above its place and
	 * slides it down over 200ms, and fades the overlay in to 0.65 alpha.
	 */
	public void showArticlesListView() {
		viewPager.setEnabled(false);
		articlesListView.setVisibility(VISIBLE);
		articlesListView.setTranslationY(-articlesListView.getMeasuredHeight());
		articlesListView.animate()
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.translationY(0f)
				.setDuration(200)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {
						// Nothing to do.
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						setTranslationY(0f);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						// Nothing to do.
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
						// Nothing to do.
					}
				});

		greyView.setVisibility(VISIBLE);
		greyView.setAlpha(0f);
		greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.65f).setDuration(200);
	}

	public void showHtmlPageAtIndex(int pageIndex) {
		// Takes a pager position, not an article index; the two differ when
		// viewPagerStartsFromRight is set.
		viewPager.setCurrentItem(pageIndex);
	}

	public void showListElementAtIndex(int index) {
		// Checking the row also changes what getCurrentPageIndex returns, which the zoom refresh
		// relies on.
		articlesListView.setItemChecked(index, true);
		articlesListView.setSelection(index);
	}

	public void showListElementAtIndexAnimated(final int index) {
		// The row is checked even when the list is hidden, so getCurrentPageIndex stays current.
		// Scrolling is done only for a visible list and is posted so it runs after pending layout.
		articlesListView.setItemChecked(index, true);
		if (articlesListView.getVisibility() == GONE) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				articlesListView.smoothScrollToPosition(index);
			}
		});
	}

	public void showTutorialArrows() {
		tutorialLeftArrow.setVisibility(VISIBLE);
		tutorialRightArrow.setVisibility(VISIBLE);
	}

	public void showTutorialCentralView() {
		tutorialSwipeIndicationView.setVisibility(VISIBLE);
	}

	/**
	 * Binds every child by id and attaches the listeners; if an id is missing, findViewById
	 * returns null and the next call on that view throws.
	 */
	private void initView() {
		// Link the background view.
		menuBackground = findViewById(R.id.menu_background);

		// Init the close button.
		closeButton = findViewById(R.id.close_reflow_image_view);
		closeButton.setTag(CLOSE_BUTTON_TAG);
		closeButton.setOnClickListener(onButtonsClickListener);


		// Init the zoom in view.
		zoomInView = findViewById(R.id.zoom_in_view);
		zoomInView.setTag(ZOOM_IN_BUTTON_TAG);
		zoomInView.setOnClickListener(onButtonsClickListener);

		// Link the zoom in ImageView.
		zoomInImageView = findViewById(R.id.zoom_in_image_view);

		// Init the zoom out view.
		zoomOutView = findViewById(R.id.zoom_out_view);
		zoomOutView.setTag(ZOOM_OUT_BUTTON_TAG);
		zoomOutView.setOnClickListener(onButtonsClickListener);

		// Link the zoom out ImageView.
		zoomOutImageView = findViewById(R.id.zoom_out_image_view);

		// Init the tutorial to left arrow.
		tutorialLeftArrow = findViewById(R.id.tutorial_to_left_image_view);
		tutorialLeftArrow.setTag(ARROW_LEFT);
		tutorialLeftArrow.setOnClickListener(onButtonsClickListener);

		// Init the tutorial to right arrow.
		tutorialRightArrow = findViewById(R.id.tutorial_to_right_image_view);
		tutorialRightArrow.setTag(ARROW_RIGHT);
		tutorialRightArrow.setOnClickListener(onButtonsClickListener);

		// Init the swipe indication view.
		tutorialSwipeIndicationView = findViewById(R.id.tutorial_swipe_layout);

		// Init the articles list button view.
		articleListButtonView = findViewById(R.id.articles_list_button_view);
		articleListButtonView.setOnClickListener(onArticleListButtonClickListener);

		// Init & configure the ViewPager.
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.addOnPageChangeListener(onPageChangeListener);
		// Keeps up to three pages alive on each side of the current one, which is why zoom
		// refreshes can miss pages further out.
		viewPager.setOffscreenPageLimit(3);

		// Init the grey view set OnClickListener to grey view.
		greyView = findViewById(R.id.grey_view);
		// The overlay shares the list toggle, so tapping it hides the list.
		greyView.setOnClickListener(onArticleListButtonClickListener);

		// Init & configure the articlesListView.
		articlesListView = (ListView) findViewById(R.id.articles_list_view);
		// Row taps report positions in viewAdaptersList through onItemClickListener.
		articlesListView.setOnItemClickListener(onItemClickListener);

		// Link the reflowGalleryPopupView.
		reflowGalleryPopupView = (ReflowGalleryPopupView) findViewById(R.id.reflow_gallery_popup_layout);

		// Init the viewAdaptersList.
		viewAdaptersList = new ArrayList<>();

		// Init the reflowViewCallbackWeakReference.
		reflowViewCallbackWeakReference = new WeakReference<ReflowViewCallback>(null);


	}
}
