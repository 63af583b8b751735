/*
 * Runs the reader screen for one issue. onCreate reads the launch extras into fields, reuses or
 * creates a ReaderDataHolder fragment found by tag, wires the ReaderViewController fragment, the
 * menu, search and bookmark controllers, and then opens a start page. Page changes come back
 * through documentReaderViewCallback, which updates the thumbnail selection, enrichment, reflow
 * button, page-time tagging and the previous-page stack kept in the holder. In PREVIEW play mode,
 * a PreviewManager timer is started from onResume; when it ends, BuyIssuePopup is shown and
 * rotation is locked. Thumbnails extracted in the background are saved encrypted, put in the
 * ThumbnailManager cache and, for the cover, pushed to the menu on the UI thread, while
 * finishActivity saves the current page and tears the shared state down.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.model.Bookmark;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.reflow.ReflowScreenActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.utils.ThumbnailManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered with EventBus from onCreate to onDestroy; its single subscriber,
 * onThumbnailExtracted, is delivered on a background thread.
 */
public class ReaderActivity extends AppCompatActivity
{
	/**
	 * Key in "user_prefs" with no content id in it, so the night mode choice applies to every
	 * issue.
	 */
	private static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
	/**
	 * Set in initialiseReaderData to "SinglePageInLandscapeActivated_<contentId>", e.g.
	 * "SinglePageInLandscapeActivated_abc" for content id "abc"; being static, it holds the key of
	 * the most recently created instance.
	 */
	private static String SINGLE_PAGE_PREF_NAME;

	/**
	 * PREVIEW here turns on the preview timer in onResume and its pause in onPause.
	 */
	private ReadIssueAction.IssuePlayMode issuePlayMode;
	private ReaderDataHolder.ReaderOrientation readerOrientation;
	/**
	 * Only passed on when a new ReaderDataHolder is created; a holder found again by tag keeps
	 * whatever it already had.
	 */
	private String pdfDecryptionKey;
	/**
	 * Stays 0 unless the reading direction is right to left, where it becomes the last page index;
	 * used as the cover target and as the default start page.
	 */
	private int firstPageIndex;

	private SharedPreferences userPrefs;
	/**
	 * One editor is kept and reused for every write; each write batch ends with apply(), which
	 * saves asynchronously.
	 */
	private SharedPreferences.Editor preferencesEditor;

	private ReaderRootView readerRootView;
	private ReaderMenuView readerMenuView;
	private ReaderDataHolder readerDataHolder;
	private ReaderViewController readerViewController;
	private ThumbnailManager thumbnailManager;
	private ReaderEventsManager readerEventsManager;
	private BookmarksMenuViewController bookmarksMenuViewController;
	private ReaderSearchViewController readerSearchViewController;
	private PreviewManager previewManager;
	private BuyIssuePopup buyIssuePopup;

	private String issueContentId;
	private String idForPublisher;
	private boolean isSearchEnabled;
	private String issuePrice;
	private String pageNumberPrefName;
	private int previewDurationInSeconds;
	/**
	 * One-shot switch: when false, the next move-off is not pushed onto the stack and the switch
	 * goes back to true. computeStartPage sets it, and the previous-page button clears it so going
	 * back does not push.
	 */
	private boolean shouldAddPageToPreviousPageStack;
	/**
	 * Null unless the HAS_REFLOW extra is true; sent to the reflow screen as its enum name or
	 * null.
	 */
	private ReflowScreenActivity.ReflowType reflowType;

	private DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderView.DocumentReaderViewCallback()
	{
		@Override
		public void onDocMotion()
		{
			// closeMenuView leaves the menu open while the search view is visible, but the reflow
			// button check runs anyway.
			if (readerMenuView.isMenuVisible()) {
				closeMenuView();

				checkIfReflowButtonShouldBeDisplayed();
			}
		}

		@Override
		public void onMoveToPageAtIndex(int viewIndex)
		{
			if (readerDataHolder == null) {
				return;
			}

			// An empty list of document page indices for this view index means there is nothing to
			// select, so none of the updates below run.
			List<Integer> pageIndexList = readerDataHolder.getPageIndexForViewIndex(viewIndex);

			if (pageIndexList.isEmpty()) {
				return;
			}

			readerMenuView.setThumbSelectedAtIndex(pageIndexList);

			readerViewController.fillSelectedPageWithEnrichment(pageIndexList);

			checkIfReflowButtonShouldBeDisplayed();

			readerEventsManager.startCountingTimeForPages(pageIndexList);

			// The joystick thumb is looked up by view index, unlike the updates above, which use
			// document page indices.
			readerRootView.getPageJoystickView().setThumbBitmap(thumbnailManager.getConstructedThumbForPage(viewIndex));
		}

		@Override
		public void onMovedOffPageAtIndex(int pageIndex)
		{
			// The page being left is pushed to the stack before its enrichment is cleared and its
			// reading time is tagged.
			updatePreviousPageStack(pageIndex);

			readerViewController.clearEnrichmentInCurrentPage();

			readerEventsManager.tagMovedOffPages();
		}

		@Override
		public void onTapMainDocArea()
		{
			if (readerMenuView.isMenuVisible()) {
				closeMenuView();

				checkIfReflowButtonShouldBeDisplayed();
			} else {
				showMenuView(true);
			}

			// Posted on every tap, whether the tap opened or closed the menu.
			EventBus.getDefault().post(new HideEnrichmentEvent());
		}

		@Override
		public void onVisibleRectangleMotion(RectF rectInDoc, float currentZoomLevel, float scale)
		{
			// Both conditions are needed: with scale 1.5 and zoom level 250 the joystick stays
			// hidden. The visible rectangle below is drawn in either case.
			if (scale > 1 && currentZoomLevel > 300) {
				readerRootView.getPageJoystickView().setJoystickIsShown(true);
			} else {
				readerRootView.getPageJoystickView().setJoystickIsShown(false);
			}

			readerRootView.getPageJoystickView().drawVisibleRectangleOnJoystick(rectInDoc);
		}
	};

	private ThumbnailManager.ThumbnailManagerDelegate thumbnailManagerDelegate = new ThumbnailManager.ThumbnailManagerDelegate()
	{
		@Override
		public Bitmap getThumbnailBitmap(String path)
		{
			// Stays null when no file exists at the path; otherwise the file is read through the
			// encrypted-bitmap reader.
			Bitmap bitmap = null;

			File thumbnailFile = new File(path);

			if (thumbnailFile.exists()) {
				bitmap = GenericFileUtils.readEncryptedBitmapFromFile(thumbnailFile);
			}

			return bitmap;
		}
	};

	private PreviewManager.PreviewManagerCallback previewManagerCallback = new PreviewManager.PreviewManagerCallback()
	{
		@Override
		public void onPreviewPeriodHasFinished()
		{
			// We wait for 500ms before showing the buy popup
			Handler handler = new Handler(Looper.getMainLooper());

			handler.postDelayed(new Runnable()
			{
				// With all orientations allowed, pins the requested orientation to the current
				// portrait or landscape one; any other configuration value leaves it unchanged.
				// With a restricted orientation it reapplies the sensor-limited setting instead.
				private void lockScreenRotation()
				{
					if (readerOrientation == ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE) {
						int orientation = getResources().getConfiguration().orientation;
						switch (orientation) {
							case Configuration.ORIENTATION_PORTRAIT:
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								break;
							case Configuration.ORIENTATION_LANDSCAPE:
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								break;
						}
					} else {
						configureReaderOrientation();
					}
				}

				@Override
				public void run()
				{
					// DialogFragment.show on an instance that is already added throws, so a second
					// timer end does not show it again.
					if (!buyIssuePopup.isAdded()) {
						FragmentManager fm = getSupportFragmentManager();
						buyIssuePopup.show(fm, "buy_popup_fragment");
					}

					lockScreenRotation();
				}
			}, 500);
		}
	};

	private BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback()
	{
		@Override
		public void onBuyIssueButtonClicked()
		{
			// Only posts the event with the issue id; nothing in this activity subscribes to it.
			EventBus.getDefault().post(new PurchaseIssueEvent(issueContentId));
		}

		@Override
		public void onDialogDismissed()
		{
			// Dismissing the popup ends the reader, so a preview cannot go on once the popup
			// closes.
			finishActivity();
		}
	};

	private ReaderDataHolder.ReaderDataHolderDelegate readerDataHolderDelegate = new ReaderDataHolder.ReaderDataHolderDelegate()
	{
		@Override
		public void performNonCancellableOperation()
		{
			// The page count is read again on each pass; putThumbInCacheAtIndex skips pages whose
			// thumbnail file is missing or already cached, and reads the others from disk because
			// no bitmap is passed.
			for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++) {
				// Puts the thumb of each page in the cache if it is not already there
				putThumbInCacheAtIndex(i, null);
			}
		}
	};

	private ReaderMenuView.ReaderMenuViewCallback menuViewCallback = new ReaderMenuView.ReaderMenuViewCallback()
	{
		// The single-page option is offered only when the controller supports it and the device is
		// currently in landscape.
		private boolean isSinglePageModeVisible()
		{
			return readerViewController.isSinglePageModeAvailable() &&
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		}

		@Override
		public void onExitReaderClicked()
		{
			finishActivity();
		}

		@Override
		public void onPreviewClickedAtIndex(int index)
		{
			closeMenuView();
			readerViewController.goToPage(index);
		}

		@Override
		public void onShowCheminDeFerButtonClicked()
		{
			if (readerMenuView.isCheminDeFerViewShown()) {
				closeMenuView();
				checkIfReflowButtonShouldBeDisplayed();
			} else {
				readerMenuView.setCheminDeFerViewShownAnimated(true, true);
			}

			// -1 means there is no current page, so there is nothing to center the preview strip
			// on.
			if (readerViewController.getCurrentPageIndex() != -1) {
				centerPreviewAtPosition(readerViewController.getCurrentPageIndex());
			}
		}

		@Override
		public void onCoverThumbClicked()
		{
			closeMenuView();
			// In right-to-left reading, firstPageIndex is the last index, so the cover is the
			// highest index in the document.
			readerViewController.goToPage(firstPageIndex);
		}

		@Override
		public void onBookmarksButtonClicked()
		{
			if (readerMenuView.isBookmarksViewShown()) {
				closeMenuView();

				checkIfReflowButtonShouldBeDisplayed();
			} else {
				readerMenuView.setBookmarksViewShownAnimated(true, true);
			}
		}

		@Override
		public void onBookmarkClickedAtIndex(int index)
		{
			closeMenuView();

			BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
			List<Bookmark> bookmarkList = bookmarksManager.getBookmarksListForContentId(issueContentId);
			// Bookmarks store left-to-right page numbers; with 20 pages in right-to-left reading,
			// bookmark page 3 becomes 20 - 3 - 1 = 16.
			int pageNumber = bookmarkList.get(index).pageNumber;

			// If the reading direction is flipped, we flip the pageNumber of the bookmark
			pageNumber = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
					readerDataHolder.getDocumentPagesCount() - pageNumber - 1 : pageNumber;

			readerViewController.goToPage(pageNumber);
		}

		@Override
		public void onSearchButtonClicked()
		{
			closeMenuView();

			readerRootView.setReaderSearchViewVisibleWithFocus(true, true);
			readerViewController.showHighlightView();
		}

		@Override
		public void onToggleOptionsButtonClicked()
		{
			closeMenuView();
			checkIfReflowButtonShouldBeDisplayed();

			readerMenuView.displayReaderOptionsDialog(
					readerViewController.isNightModeActivated(),
					isSinglePageModeVisible(),
					readerViewController.isSinglePageInLandscapeActivated());
		}

		@Override
		public void onPreviousPageButtonClicked()
		{
			// Setting the current flag to false because we are not increasing the readerDataHolder list,
			// but just moving back in the previous
			shouldAddPageToPreviousPageStack = false;

			closeMenuView();

			// Navigation and the button update happen only for a popped value of 0 or more;
			// otherwise the switch above stays false until the next move-off resets it.
			int previousPageNumber = readerDataHolder.popLastPageIndexFromStack();

			if (previousPageNumber > -1) {
				readerViewController.goToPage(previousPageNumber);

				updatePreviousPageButtonVisibility();
			}
		}

		@Override
		public void onOpenReflowButtonClicked()
		{
			Intent reflowLaunchIntent = new Intent(ReaderActivity.this, ReflowScreenActivity.class);
			int currentPage = readerViewController.getCurrentPageIndex();

			// Without a current page, no reflow screen is launched.
			if (currentPage == -1) {
				return;
			}

			// Converted to left-to-right numbering, which is why LEFT_TO_RIGHT is always sent
			// below; with 10 pages, index 2 becomes 7. onActivityResult undoes this for request
			// code 1.
			currentPage = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
					readerDataHolder.getDocumentPagesCount() - currentPage - 1 : currentPage;

			reflowLaunchIntent.putExtra("contentId", readerDataHolder.getIssueContentId());
			reflowLaunchIntent.putExtra("CURRENT_PAGE", currentPage);
			reflowLaunchIntent.putExtra("ISSUE_ROOT_DIR", readerDataHolder.getIssueRootPath());
			reflowLaunchIntent.putExtra("READING_DIRECTION", ReaderDataHolder.ReadingDirection.LEFT_TO_RIGHT.toString());
			reflowLaunchIntent.putExtra("ID_FOR_PUBLISHER", idForPublisher);
			reflowLaunchIntent.putExtra("REFLOW_TYPE", reflowType != null ? reflowType.name() : null);

			startActivityForResult(reflowLaunchIntent, 1);
		}

		@Override
		public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions)
		{
			// Each setting is applied only when the choice differs from the current state.
			if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
				readerViewController.setNightModeActivated(readerOptions.isNightModeActivated);
			}

			if (isSinglePageModeVisible() &&
					readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated()) {
				// The previous-page stack is cleared after each toggle, so back navigation never
				// mixes entries recorded under the other layout.
				readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
				readerDataHolder.clearPreviousPageStack();
			}

			// Both values are saved even when the single-page option was not offered, so the
			// stored single-page value is whatever the dialog returned.
			preferencesEditor.putBoolean(NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated);
			preferencesEditor.putBoolean(SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated);
			preferencesEditor.apply();

			readerEventsManager.tagReaderOptions(readerOptions.isSinglePageActivated, readerOptions.isNightModeActivated);
		}
	};

	private void showMenuView(boolean animateTransition)
	{
		// Opening the menu also shows the highlight view and refreshes the previous-page button
		// from the stack.
		readerMenuView.showMenuAnimated(animateTransition);
		readerViewController.showHighlightView();
		updatePreviousPageButtonVisibility();
	}

	private void closeMenuView()
	{
		// if we are not in search mode, then we hide the menu view (otherwise, we prevent it from hiding)
		if (!readerSearchViewController.isSearchViewVisible()) {
			// The menu and the highlight view are hidden together, mirroring showMenuView.
			readerMenuView.hideMenu();
			readerViewController.hideHighlightView();
		}
	}

	private void configureReaderOrientation()
	{
		// ALL_AVAILABLE has no case, so the requested orientation is left as it is.
		switch (readerOrientation) {
			case LANDSCAPE_ONLY:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case PORTRAIT_ONLY:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// FLAG_SECURE blocks screenshots and display on non-secure screens; onResume clears it
		// unless the preview timer is started.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		Bundle extras = getIntent().getExtras();

		// Must run before initialiseReaderData, which uses issueContentId and pdfDecryptionKey
		// from these fields.
		parseReaderParameters(extras);

		EventBus.getDefault().register(this);

		initialiseReaderData(extras);

		// Created before initialiseReaderMenu, which tags the initial reader options through it.
		readerEventsManager = new ReaderEventsManager(issueContentId, idForPublisher);

		// The layout must be set before initialiseHelpers looks up the controller fragment by id.
		setContentView(R.layout.reader_layout);

		initialiseHelpers();

		initialiseReaderMenu(savedInstanceState);

		// The reflow button is checked again once the reflow data is read.
		readerDataHolder.loadReflowData(new Runnable()
		{
			@Override
			public void run()
			{
				checkIfReflowButtonShouldBeDisplayed();
			}
		});

		// A fresh launch picks a start page; after recreation the page is left to the restored
		// controller, and only search state is brought back.
		if (savedInstanceState == null) {
			int startPage = computeStartPage(extras);

			startReadingFromPage(startPage);
		} else {
			keepSearchResultAfterRotationIfAny(savedInstanceState);
		}

		// The custom transition is only played up to Android 6.0 (M)
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			overridePendingTransition(R.anim.open_translate, R.anim.close_scale);
		}

		// Thumbnail width is 300dp on tablets and 200dp otherwise, converted to pixels.
		int thumbWidth = getResources().getBoolean(R.bool.deviceIsATablet) ?
				Utils.convertDpToPx(this, 300) : Utils.convertDpToPx(this, 200);

		readerDataHolder.extractThumbnailsFromDocument(thumbWidth);
		readerDataHolder.launchNonCancellableOperation();

		// Checked here as well as in the reflow callback, so the button reflects the start page
		// even before reflow data is loaded.
		checkIfReflowButtonShouldBeDisplayed();

		configureReaderOrientation();
	}

	private void keepSearchResultAfterRotationIfAny(final Bundle savedInstanceState)
	{
		// A missing key reads as false, so a state saved without search open restores nothing
		// here.
		boolean searchIsShown = savedInstanceState.getBoolean("SEARCH_ACTIVATED");

		if (!searchIsShown) {
			return;
		}

		readerRootView.setReaderSearchViewVisibleWithFocus(true, false);

		final String savedSearchKeyword = savedInstanceState.getString("SEARCH_KEYWORD");

		// With no saved keyword, the search view is shown empty and no search is run again.
		if (Utils.isEmptyString(savedSearchKeyword)) {
			return;
		}

		readerSearchViewController.setSearchKeyword(savedSearchKeyword);

		// We wait a few ms before relaunching the search on the restored page
		readerMenuView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Bundle.getInt returns 0 when the key is missing, which it is when no result was
				// found; the search then runs again only if page 0 is on screen.
				int savedSearchIndex = savedInstanceState.getInt("SEARCH_RESULT_FOUND_AT_PAGE");
				List<Integer> currentPageIndexList = readerViewController.getCurrentPageIndexList();

				if (currentPageIndexList.contains(savedSearchIndex)) {
					readerViewController.showHighlightView();
					readerSearchViewController.launchSearchForKeyword(savedSearchKeyword);
				}
			}
		}, 200);
	}

	private void parseReaderParameters(Bundle readerArguments)
	{
		issueContentId = readerArguments.getString("contentId");
		idForPublisher = readerArguments.getString("ID_FOR_PUBLISHER");
		// Enum.valueOf throws for a null or unknown name, so PLAY_MODE must be present and match a
		// constant.
		issuePlayMode = ReadIssueAction.IssuePlayMode.valueOf(readerArguments.getString("PLAY_MODE"));
		isSearchEnabled = readerArguments.getBoolean("SEARCH_ENABLED");
		// Absent, this reads as 0 seconds.
		previewDurationInSeconds = readerArguments.getInt("PREVIEW_PERIOD");
		issuePrice = readerArguments.getString("ISSUE_PRICE");
		pdfDecryptionKey = readerArguments.getString("PDF_DECRYPTION_KEY");

		if (readerArguments.getBoolean("HAS_REFLOW")) {
			// Only the exact value "native" selects NATIVE; any other value, including null,
			// selects WEB.
			reflowType = TextUtils.equals(readerArguments.getString("reflowType"), "native") ?
					ReflowScreenActivity.ReflowType.NATIVE : ReflowScreenActivity.ReflowType.WEB;
		}
	}

	private void initialiseReaderData(Bundle extras)
	{
		SINGLE_PAGE_PREF_NAME = String.format(Locale.US, "%s_%s", "SinglePageInLandscapeActivated", issueContentId);

		// Application-level preferences, shared across issues; the night mode key is global, while
		// the page and single-page keys include the content id.
		userPrefs = getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		preferencesEditor = userPrefs.edit();

		FragmentManager fragmentManager = getSupportFragmentManager();

		// After recreation the existing holder is found by tag and its loaded data is reused; a
		// new one is created only when none exists.
		readerDataHolder = (ReaderDataHolder) fragmentManager.findFragmentByTag("reader_data_holder");

		if (readerDataHolder == null) {
			readerDataHolder = ReaderDataHolder.newInstance(
					extras.getString("ISSUE_DIR"),
					extras.getString("DOCUMENT_NAME"),
					pdfDecryptionKey);

			// commit() is asynchronous, but the new holder object is used right away through the
			// field.
			fragmentManager.beginTransaction().add(readerDataHolder, "reader_data_holder").commit();
		}

		readerDataHolder.setReaderDataHolderDelegate(readerDataHolderDelegate);
		readerDataHolder.setIssueContentId(issueContentId);

		readerDataHolder.setReadingDirection(extras.getString("readingDirection"));

		// PDF Enrichment : we read the value of the pdfLinksDisplayed key
		String displayLinksAlbiParam = extras.getString("pdfLinksDisplayed");

		// "1" shows links, "0" or an empty value hides them; a non-numeric value makes
		// Integer.valueOf throw.
		boolean linksShouldBeShown = !Utils.isEmptyString(displayLinksAlbiParam) &&
				Integer.valueOf(displayLinksAlbiParam) == 1;

		readerDataHolder.setLinksShown(linksShouldBeShown);

		// If no link color is given, we use the default link color
		// We save the value of the links' color in the ReaderDataHolder object associated to this Activity

		String linkColorCSSValue = extras.getString("pdfLinksColor");
		int defaultColor = ContextCompat.getColor(this, R.color.link_color);

		// Color.parseColor accepts forms like "#RRGGBB" and throws for values it does not
		// recognize.
		int linkColor = !Utils.isEmptyString(linkColorCSSValue) ?
				Color.parseColor(linkColorCSSValue) : defaultColor;

		readerDataHolder.setLinkColor(linkColor);

		// Reader orientation : we read the value of the readerOrientation key
		String readerOrientationProperty = extras.getString("readerOrientation");
		readerOrientation = parseReaderOrientationProperty(readerOrientationProperty);

		// PDF Zoom : we read the value of the zoomDisabled key
		boolean zoomingIsDisabled = extras.containsKey("zoomDisabled") &&
				Integer.valueOf(extras.getString("zoomDisabled")) == 1;
		// Zoom is disabled only when the key is present with the value "1"; a present but
		// non-numeric value makes Integer.valueOf throw.
		readerDataHolder.setZoomingDisabled(zoomingIsDisabled);

		readerDataHolder.setLandscapeMode(extras.getString("landscapeMode"));
		readerDataHolder.setPageScaleMode(extras.getString("singlePageScaleMode"));

		// Depends on the reading direction set just above, which is why this comes after
		// setReadingDirection.
		if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
			firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;
		}

		// Runs on every onCreate, so the back stack starts empty after each recreation, including
		// rotation.
		readerDataHolder.clearPreviousPageStack();
	}

	@NonNull
	private ReaderDataHolder.ReaderOrientation parseReaderOrientationProperty(String readerOrientationProperty)
	{
		// "P" and "L" restrict the orientation; anything else, including null, allows all
		// orientations.
		if (TextUtils.equals(readerOrientationProperty, "P")) {
			return ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;
		} else if (TextUtils.equals(readerOrientationProperty, "L")) {
			return ReaderDataHolder.ReaderOrientation.LANDSCAPE_ONLY;
		}

		return ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE;
	}

	private void initialiseHelpers()
	{
		// Fragment declared in reader_layout, so this works only after setContentView.
		readerViewController = (ReaderViewController) getSupportFragmentManager()
				.findFragmentById(R.id.reader_fragment_layout);

		readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);

		// Process-wide singletons; each new activity instance replaces their delegate or callback
		// with its own.
		thumbnailManager = ThumbnailManager.getInstance();
		thumbnailManager.setThumbnailManagerDelegate(thumbnailManagerDelegate);

		previewManager = PreviewManager.getPreviewManager();
		previewManager.setPreviewManagerCallback(previewManagerCallback);

		// A new popup is created on each onCreate with the price from the extras.
		buyIssuePopup = BuyIssuePopup.newInstance(issuePrice);
		buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
	}

	private void initialiseReaderMenu(Bundle savedInstanceState)
	{
		readerRootView = (ReaderRootView) findViewById(R.id.reader_root_view);
		readerMenuView = readerRootView.getReaderMenuView();
		readerMenuView.setMenuViewCallback(menuViewCallback);
		readerMenuView.setSearchButtonVisible(isSearchEnabled);

		boolean isNightModeActivated = userPrefs.getBoolean(NIGHT_MODE_PREF_NAME, false);
		readerViewController.setNightModeActivated(isNightModeActivated);

		// Single page defaults to on, but it is applied only when the controller supports it and
		// the device is in landscape.
		boolean singlePageModeShouldBeActivated = userPrefs.getBoolean(SINGLE_PAGE_PREF_NAME, true) &&
				readerViewController.isSinglePageModeAvailable() &&
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		readerViewController.toggleSinglePageMode(false, singlePageModeShouldBeActivated);

		readerEventsManager.tagReaderOptions(singlePageModeShouldBeActivated, isNightModeActivated);

		// Search
		readerSearchViewController = new ReaderSearchViewController(readerRootView.getReaderSearchView(), readerViewController);
		readerSearchViewController.setPageCount(readerDataHolder.getDocumentPagesCount());
		readerSearchViewController.setReaderEventsManager(readerEventsManager);

		bookmarksMenuViewController = new BookmarksMenuViewController(readerMenuView.getBookmarksMenuView());
		bookmarksMenuViewController.configureBookmarksManager();
		bookmarksMenuViewController.setIdForPublisher(idForPublisher);

		List<String> pathsForThumbs = new ArrayList<>();

		// One thumbnail path per page index, in document order, for the preview strip.
		for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++) {
			pathsForThumbs.add(readerDataHolder.getThumbnailPathAtIndex(i));
		}

		// Single-page-only is true when the landscape mode is SINGLE_PAGE_ONLY or the reader is
		// locked to portrait.
		boolean readerIsInSinglePageOnly = readerDataHolder.getLandscapeMode() ==
				ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY ||
				getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;

		// Pre-computing the list of thumbs for the preview list
		readerMenuView.initialiseCheminDeFerView(
				pathsForThumbs,
				readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT,
				readerIsInSinglePageOnly);

		// Formats the content id into the string resource, giving each issue its own saved-page
		// key.
		pageNumberPrefName = getString(R.string.page_number_preference_name, issueContentId);

		// On a fresh launch the menu is shown and hidden again after 2000 ms, unless the bookmarks
		// or preview strip was opened in the meantime.
		if (savedInstanceState == null) {
			showMenuView(true);

			// We close the top bar only if the bookmark or chemin de fer menu are not shown
			readerMenuView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!readerMenuView.isBookmarksViewShown() && !readerMenuView.isCheminDeFerViewShown()) {
						closeMenuView();
					}
				}
			}, 2000);
		} else {
			restoreControlsStateAfterRotation(savedInstanceState);
		}

		// The cover is set now only if its thumbnail file exists; otherwise putThumbInCacheAtIndex
		// sets it once index 0 is newly cached.
		if (new File(readerDataHolder.getThumbnailPathAtIndex(0)).exists()) {
			readerMenuView.setCoverThumbFilePath(readerDataHolder.getThumbnailPathAtIndex(0));
		}
	}

	private void startReadingFromPage(int initialPageNumber)
	{
		readerViewController.goToPage(initialPageNumber);

		// For page 0 this runs directly the enrichment, thumbnail selection and time counting that
		// onMoveToPageAtIndex performs for other pages.
		if (initialPageNumber == 0) {
			readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(initialPageNumber));

			List<Integer> fakeList = readerDataHolder.getPageIndexForViewIndex(initialPageNumber);

			readerMenuView.setThumbSelectedAtIndex(fakeList);
			readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(initialPageNumber));
		}
	}

	private int computeStartPage(Bundle extras)
	{
		// -1 means no forced page; the saved page is then used, defaulting to firstPageIndex.
		int forcedStartPage = extras.getInt("START_PAGE", -1);
		int computedStartPage;

		// With 12 pages in right-to-left reading, START_PAGE 0 becomes 12 - 0 - 1 = 11. The saved
		// preference is not flipped because finishActivity stores the controller's own index.
		if (forcedStartPage != -1) {
			// If the reading direction is from right to left, we compute the opposite page number
			computedStartPage = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ?
					readerDataHolder.getDocumentPagesCount() - forcedStartPage - 1 : forcedStartPage;
		} else {
			computedStartPage = userPrefs.getInt(pageNumberPrefName, firstPageIndex);
		}

		// Pushing is on only when starting at 0; for any other start, the first move-off is
		// skipped and the switch is turned back on.
		shouldAddPageToPreviousPageStack = computedStartPage == 0;

		return computedStartPage;
	}

	private void updatePreviousPageStack(int pageIndex)
	{
		if (readerDataHolder == null) {
			return;
		}

		if (!shouldAddPageToPreviousPageStack) {
			shouldAddPageToPreviousPageStack = true;

			return;
		}

		// Only the first document page of the view is stored, and -1 is stored as 0.
		int pageNumber = readerDataHolder.getPageIndexForViewIndex(pageIndex).get(0);

		readerDataHolder.pushPageIndexToStack(pageNumber == -1 ? 0 : pageNumber);

		updatePreviousPageButtonVisibility();
	}

	private void updatePreviousPageButtonVisibility()
	{
		if (readerDataHolder == null) {
			return;
		}

		// The holder decides from its stack whether the button is shown.
		if (readerDataHolder.doPreviousPageButtonShouldBeDisplayed()) {
			readerMenuView.setPreviousPageButtonVisible(true);
		} else {
			readerMenuView.setPreviousPageButtonVisible(false);
		}
	}

	private void checkIfReflowButtonShouldBeDisplayed()
	{
		int currentPage = readerViewController.getCurrentPageIndex();

		// With no current page, the button keeps its present state.
		if (currentPage == -1) {
			return;
		}

		// Also hidden once readerDataHolder has been nulled by finishActivity.
		if (readerDataHolder != null && readerDataHolder.isReflowAvailableAtPage(currentPage)) {
			readerMenuView.setReflowButtonShownAnimated(true);
		} else {
			readerMenuView.setReflowButtonShownAnimated(false);
		}
	}

	private void putThumbInCacheAtIndex(int index, Bitmap savedBitmap)
	{
		// The field is read once, so finishActivity setting it to null while this runs on the
		// EventBus thread does not affect the checks below.
		final ReaderDataHolder holder = readerDataHolder;

		if (holder == null) {
			return;
		}

		File thumbnailFile = new File(holder.getThumbnailPathAtIndex(index));

		if (!thumbnailFile.exists()) {
			return;
		}

		// The cache is keyed by the thumbnail file path.
		boolean bitmapIsAlreadyInCache = thumbnailManager.isThumbCached(holder.getThumbnailPathAtIndex(index));

		if (!bitmapIsAlreadyInCache) {
			// The bitmap passed in is reused when present; otherwise the file is decrypted from
			// disk.
			savedBitmap = savedBitmap == null ? GenericFileUtils.readEncryptedBitmapFromFile(thumbnailFile) : savedBitmap;
			thumbnailManager.addBitmapToMemoryCache(holder.getThumbnailPathAtIndex(index), savedBitmap);
		}

		// Only a newly cached index 0 goes on to update the cover.
		if (bitmapIsAlreadyInCache || index != 0) {
			return;
		}

		// This can run on the EventBus background thread, so the menu is updated on the UI thread.
		// It happens only when the thumb at index 0 was newly cached, and it uses the path of
		// index 0.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				readerMenuView.setCoverThumbFilePath(holder.getThumbnailPathAtIndex(0));
			}
		});
	}

	private void centerPreviewAtPosition(int pageIndex)
	{
		boolean readerIsInRightToLeftMode = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
		boolean deviceIsOnLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		boolean activateAltConfiguration = readerIsInRightToLeftMode && deviceIsOnLandscape;
		// Passes 0.5 when reading right to left in landscape, and 0.25 in every other case.
		readerMenuView.centerPreviewAtPosition(pageIndex, activateAltConfiguration ? 0.5f : 0.25f);
	}

	private void restoreControlsStateAfterRotation(Bundle savedInstanceState)
	{
		// MENU_STATE is always written by onSaveInstanceState; values without a case below restore
		// no menu.
		ReaderMenuView.VisibleMenuElement visibleMenuElement =
				ReaderMenuView.VisibleMenuElement.valueOf(savedInstanceState.getString("MENU_STATE"));

		switch (visibleMenuElement) {
			case TOP_BAR_ONLY:
				showMenuView(false);
				break;
			case CHEMIN_DE_FER:
				showMenuView(false);
				readerMenuView.setCheminDeFerViewShownAnimated(true, false);
				// Centers on the page saved in preferences, not on the controller's current page.
				centerPreviewAtPosition(userPrefs.getInt(pageNumberPrefName, firstPageIndex));
				break;
			case BOOKMARK:
				showMenuView(false);
				readerMenuView.setBookmarksViewShownAnimated(true, false);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// -1 if the extra is missing. In right-to-left reading this is flipped back, e.g.
				// page 7 of 10 becomes 2, undoing the conversion done when the reflow screen was
				// launched.
				int lastSelectedPage = data.getIntExtra("LAST_SELECTED_PAGE", -1);

				if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
					lastSelectedPage = readerDataHolder.getDocumentPagesCount() - lastSelectedPage - 1;
				}

				readerViewController.goToPage(lastSelectedPage);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Only the preview timer depends on the play mode; media pausing and time tagging always
		// run.
		if (issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) {
			previewManager.pausePreview();
		}

		readerViewController.pauseMediaInCurrentPage();

		readerEventsManager.tagMovedOffPages();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The timer restarts after 300 ms unless the buy popup is showing; in every other case,
		// including PREVIEW with the popup up, FLAG_SECURE is cleared.
		if (issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW && !buyIssuePopup.isPopupShowing()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					previewManager.startPreviewForContentId(issueContentId, previewDurationInSeconds);
				}
			}, 300);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		int currentPageIndex = readerViewController.getCurrentPageIndex();

		if (currentPageIndex == -1) {
			return;
		}

		// We convert the current index to the index of the page in the whole document
		currentPageIndex = readerViewController.convertRealIndexToDocIndex(currentPageIndex);

		List<Integer> pageIndexList = readerDataHolder.getPageIndexForViewIndex(currentPageIndex);

		readerViewController.fillSelectedPageWithEnrichment(pageIndexList);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written every time; the search keys are nested, so each one is present only when the one
		// before it applies.
		outState.putString("MENU_STATE", readerMenuView.getVisibleMenuElement().toString());

		if (readerSearchViewController.isSearchViewVisible()) {
			outState.putBoolean("SEARCH_ACTIVATED", true);

			if (!Utils.isEmptyString(readerSearchViewController.getSearchKeyword())) {
				outState.putString("SEARCH_KEYWORD", readerSearchViewController.getSearchKeyword());

				if (readerSearchViewController.isSearchResultFound()) {
					outState.putInt("SEARCH_RESULT_FOUND_AT_PAGE", readerSearchViewController.getSearchResultPageIndex());
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		readerViewController.clearEnrichmentInCurrentPage();
	}

	@Override
	public void onDestroy()
	{
		// The layout is destroyed before unregistering, and super.onDestroy is called last.
		readerViewController.destroyReaderLayout();

		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onThumbnailExtracted(ThumbnailExtractedEvent thumbnailExtractedEvent)
	{
		ReaderDataHolder holder = readerDataHolder;

		if (holder == null) {
			return;
		}

		File bitmapFile = new File(holder.getThumbnailPathAtIndex(thumbnailExtractedEvent.getThumbnailIndex()));
		GenericFileUtils.saveEncryptedBitmapToFile(thumbnailExtractedEvent.getThumbBitmap(), bitmapFile);

		putThumbInCacheAtIndex(thumbnailExtractedEvent.getThumbnailIndex(), thumbnailExtractedEvent.getThumbBitmap());
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes search and only leaves the reader when search is not showing.
		if (readerSearchViewController.isSearchViewVisible()) {
			readerSearchViewController.dismissSearchView();
		} else {
			finishActivity();
			super.onBackPressed();
		}
	}

	public void finishActivity()
	{
		int currentPage = readerViewController.getCurrentPageIndex();

		// With no current page, nothing is saved or torn down and super.finish is not called here.
		if (currentPage == -1) {
			return;
		}

		// Saves the controller's index unconverted, which computeStartPage reads back unflipped.
		preferencesEditor.putInt(pageNumberPrefName, currentPage);
		preferencesEditor.apply();

		// The holder is looked up again by tag before its data is destroyed and the fragment is
		// removed.
		readerDataHolder = (ReaderDataHolder) getSupportFragmentManager().findFragmentByTag("reader_data_holder");

		if (readerDataHolder != null) {
			readerDataHolder.destroyData();
			getSupportFragmentManager().beginTransaction().remove(readerDataHolder).commit();
		}

		// Nulled so the null checks in the callbacks and thumbnail code stop work after teardown.
		readerDataHolder = null;

		// The thumbnail cache belongs to a singleton, so clearing it here empties it for the whole
		// process.
		thumbnailManager.clearCache();
		readerEventsManager.destroyEventsManager();

		super.finish();

		// The custom transition is only played up to Android 6.0 (M)
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
		}
	}

	public ReaderDataHolder.ReaderOrientation getReaderOrientation()
	{
		return readerOrientation;
	}

	public String getIssueContentId()
	{
		return issueContentId;
	}

	ReaderRootView getReaderRootView()
	{
		return readerRootView;
	}

	ReaderSearchViewController getReaderSearchViewController()
	{
		return readerSearchViewController;
	}
}
