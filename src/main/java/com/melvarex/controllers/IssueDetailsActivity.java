/*
 * Builds a detail page for one issue, looked up by a content id. The id comes from the intent on
 * first launch and from saved state after recreation. onCreate fills one IssueDetailsViewAdapter
 * with the cover, extracts, supplements and suggestions, then hands it to the layout in a single
 * fillViewWithData call. Main-thread EventBus events then keep the page current: download, unlock
 * and price events update the large cover through XlCoverDelegate and rebuild or update the
 * supplement and suggestion lists. All three horizontal lists share one click callback, which
 * routes each click by the view tag string set while that list was configured.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsContentView;
import com.melvarex.views.cover.IssueDetailsLayout;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueDetailsActivity extends AppCompatActivity
{
	private IssueDetailsLayout issueDetailsLayout;

	/**
	 * These three strings are set as view tags in the configure methods and compared against the
	 * tag passed to onItemClickedAtIndex, so they must stay distinct from one another.
	 */
	private static String SUPPLEMENT_TAG_NAME = "supplement_tag";
	private static String SUGGESTION_TAG_NAME = "suggestion_tag";
	private static String EXTRACTS_TAG_NAME = "extract_tag";

	private SecureDataHandler secureDataHandler;
	private GenericMagDataHolder genericMagDataHolder;
	private DownloadManager downloadManager;
	private WorkerFragment workerFragment;
	private LocalStorageManager localStorageManager;
	private ImageFetcher imageFetcher;

	/**
	 * This id is written to the saved state bundle so that a recreated activity reloads the same
	 * issue.
	 */
	private String selectedContentId;
	private Issue issue;
	private IssueRubric associatedRubric;
	/**
	 * Entries are added in the same order as the suggestion cover adapters, so position i in the
	 * widget, the download index lookup and refreshCovers all refer to the same issue.
	 */
	private List<Issue> suggestedIssueList;
	/**
	 * The type is ArrayList rather than List because it is passed with putSerializable. Each entry
	 * lines up with the cover at the same position in the extracts widget.
	 */
	private ArrayList<ExtractsSlideshowFragment.IssueExtract> extractList;

	private XlCoverDelegate xlCoverDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On Lollipop and later, the layout is drawn behind the system bars, which gives a
		// full-screen cover.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window w = getWindow();
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		setContentView(R.layout.issue_details_activity);

		issueDetailsLayout = findViewById(R.id.issue_details_layout);
		issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

		// This registration is paired with the unregister in onDestroy, so no event handler runs
		// after the activity is destroyed.
		EventBus.getDefault().register(this);

		if (savedInstanceState == null)
		{
			selectedContentId = getIntent().getStringExtra("contentId");
		}
		else
		{
			selectedContentId = savedInstanceState.getString("contentId");
		}

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		downloadManager = DownloadManager.getDownloadManager();
		workerFragment = WorkerFragment.getWorkerFragment();
		localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
		// The lines below dereference issue directly, so they rely on this lookup returning an
		// object for selectedContentId.
		this.issue = genericMagDataHolder.getIssueByContentId(selectedContentId);
		this.suggestedIssueList = new ArrayList<>();
		extractList = new ArrayList<>();

		IssueDetailsContentView.IssueDetailsViewAdapter adapter = new IssueDetailsContentView.IssueDetailsViewAdapter();

		// The delegate must exist before configureCover, which calls configureViewWithData on it.
		xlCoverDelegate = new XlCoverDelegate(
				issueDetailsLayout.getCoverImageView(),
				issueDetailsLayout.getCoverLayerView(),
				issueDetailsLayout.getPreviewButtonTextView(),
				issueDetailsLayout.getMainActionButtonTextView()
		);

		configureCover(issue, adapter);
		adapter.enrichmentAvailable = issue.hasEnrichment;
		adapter.reflowAvailable = issue.hasReflow;

		// The rubric is kept in a field because onIssueDownloadEventReceived uses it later to find
		// suggestion indexes.
		associatedRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

		if (!issue.getExtractPagesList().isEmpty())
		{
			issueDetailsLayout.showExtractsList();
			configureExtractsList(adapter);
		}

		if (!issue.getSupplementsList().isEmpty())
		{
			issueDetailsLayout.showSupplementList();
			configureSupplementList(adapter);
		}

		// configureSuggestionList drops the current issue, so the suggestion section only appears
		// when the rubric has at least one other issue.
		if (associatedRubric.getIssueCount() > 1)
		{
			issueDetailsLayout.showSuggestionList();
			configureSuggestionList(adapter, associatedRubric);
		}

		// This runs after every configure call has filled its part of the adapter. The list
		// adapters for sections that are not shown stay unset.
		issueDetailsLayout.fillViewWithData(adapter);

		// This call creates imageFetcher, which the share callback reads to decide whether to
		// attach the cover file.
		downloadIssueCover();

		sendAnalyticTag("fiche_\u00e9dition_ouverte");
		AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
	}

	@Override
	public void finish()
	{

		super.finish();
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("contentId", selectedContentId);
	}

	/**
	 * The large cover is always updated. Each list then gets the event with that issue's index,
	 * which is -1 when the issue is not in the list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent)
	{
		xlCoverDelegate.handleDownloadEvent(downloadEvent);
		handleDownloadEvent(issueDetailsLayout.getSupplementsHorizontalListView(),
				downloadEvent,
				issue.getSupplementsList(),
				getSupplementIndexByContentId(downloadEvent.getIssueContentId()));
		handleDownloadEvent(issueDetailsLayout.getSuggestionsHorizontalListView(),
				downloadEvent,
				suggestedIssueList,
				associatedRubric.getIssueIndexByContentId(suggestedIssueList, downloadEvent.getIssueContentId()));
	}

	/**
	 * Purchases started on this page end here, shown on its own view.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBillingEventReceived(BillingEvent billingEvent)
	{
		new OnBillingEventAction(this).handleBillingEvent(billingEvent, findViewById(android.R.id.content));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQueryPriceResultEventReceived(QueryPriceResultEvent event)
	{
		// A price result only changes the main button title, so nothing else is redrawn.
		xlCoverDelegate.refreshMainButtonTitle();
	}

	/**
	 * Rebuilds each cover adapter from issueList after an unlock and refills the widget. Like
	 * refreshCovers, it copies over the layer callback.
	 */
	public void handleUnlockContentEvent(HorizontalCoverListWidget listWidget, List<Issue> issueList)
	{
		HorizontalCoverListWidget.HorizontalCoverListAdapter oldAdapter = listWidget.getHorizontalCoverListAdapter();
		// Lists that were never configured have no adapter
		if (oldAdapter == null) return;
		List<IssueCoverView.IssueCoverViewAdapter> oldAdaptersList = oldAdapter.getCoverViewAdaptersList();
		// The loop relies on issueList having the same order as the widget's adapters and at least
		// as many entries. The supplements list and suggestedIssueList were built in that order.
		for (int i = 0; i < oldAdaptersList.size(); i++)
		{
			IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(i));
			IssueCoverView.IssueCoverViewAdapter adapter = binderVisitor.getFullAdapterForCoverThumb();
			// Copying the old callback keeps the download stop and restart handling on supplement
			// covers. Suggestion covers never had a callback set, so they carry over whatever the
			// fresh adapters replaced.
			adapter.coverLayerViewAdapter.coverLayerViewCallback = oldAdaptersList.get(i).coverLayerViewAdapter.coverLayerViewCallback;
			oldAdapter.getCoverViewAdaptersList().set(i, adapter);
		}
		listWidget.fillViewWithData(oldAdapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent unlockEvent)
	{
		// An unlock can change which main and preview buttons apply, so the delegate recomputes
		// them before the lists are rebuilt.
		xlCoverDelegate.configureButtons();

		handleUnlockContentEvent(issueDetailsLayout.getSupplementsHorizontalListView(), issue.getSupplementsList());
		handleUnlockContentEvent(issueDetailsLayout.getSuggestionsHorizontalListView(), suggestedIssueList);
	}

	/**
	 * A linear scan that returns the first matching position, or -1 when no supplement has that
	 * id. TextUtils.equals also accepts a null id.
	 */
	public int getSupplementIndexByContentId(String contentId)
	{
		for (int i = 0; i < this.issue.getSupplementsList().size(); i++)
		{
			if (TextUtils.equals(this.issue.getSupplementsList().get(i).contentId, contentId))
			{
				return i;
			}
		}
		return -1;
	}

	private void configureCover(Issue issue, IssueDetailsContentView.IssueDetailsViewAdapter adapter)
	{
		// The cover is loaded from a normal URL, an HD URL and a spare HD URL, along with the
		// cover timestamp.
		issueDetailsLayout.loadCover(issue.coverURL, issue.coverHDURL, issue.coverHDSpareURL, issue.coverTimestamp);
		adapter.title = issue.issueName;
		adapter.date = issue.publicationDate;
		xlCoverDelegate.configureViewWithData(issue);
	}

	private void configureSupplementList(IssueDetailsContentView.IssueDetailsViewAdapter adapter)
	{
		issueDetailsLayout.getSupplementsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
		issueDetailsLayout.getSupplementsHorizontalListView().setTag(R.string.view_tag_key, SUPPLEMENT_TAG_NAME);

		adapter.supplementsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

		// getQuantityString picks the plural form from the count. The description then formats
		// that same count into it, so 3 supplements select the plural text filled with 3.
		adapter.supplementsHorizontalCoverListAdapter.title = getResources()
				.getQuantityString(R.plurals.associated_supplements, this.issue.getSupplementsList().size());
		adapter.supplementsHorizontalCoverListAdapter.description = String.format(
				Locale.getDefault(),
				getResources().getQuantityString(R.plurals.discover_supplements, this.issue.getSupplementsList().size()),
				issue.getSupplementsList().size());

		for (Issue supplement : this.issue.getSupplementsList())
		{
			IssueBinderVisitor binderVisitor = new IssueBinderVisitor(supplement);
			IssueCoverView.IssueCoverViewAdapter supplementCoverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();
			// Only supplement covers get the download stop and restart callback.
			supplementCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = supplementsLayerViewCallback;
			adapter.supplementsHorizontalCoverListAdapter.addCoverViewAdapter(supplementCoverViewAdapter);
		}
	}

	private void configureExtractsList(IssueDetailsContentView.IssueDetailsViewAdapter adapter)
	{
		issueDetailsLayout.getExtractsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
		issueDetailsLayout.getExtractsHorizontalListView().setTag(R.string.view_tag_key, EXTRACTS_TAG_NAME);

		adapter.extractsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

		// Clearing the list keeps extractList aligned with the newly created adapter if this
		// method runs again.
		if (!extractList.isEmpty())
		{
			extractList.clear();
		}

		for (int pageNo : this.issue.getExtractPagesList())
		{
			// Extract pages are 1-based. For example, with pageCount 100 and extract pages [1, 50,
			// 120], page 120 is skipped. Page 50 becomes index 49 for the thumbnail URLs and is
			// labelled 50 again through pageNo + 1.
			if (pageNo > this.issue.pageCount) continue;

			pageNo = pageNo - 1;

			String bigPageThumbUrl = Utils.getHDThumbUrlForIssueAtPageIndex(this.issue, pageNo);

			ExtractsSlideshowFragment.IssueExtract extractObject =
					new ExtractsSlideshowFragment.IssueExtract(bigPageThumbUrl, String.format(Locale.getDefault(), getString(R.string.page_number), pageNo + 1));

			// The extract and its cover adapter are added together, so a click at a given position
			// opens the slideshow on the same page.
			extractList.add(extractObject);

			IssueCoverView.IssueCoverViewAdapter extractCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
			extractCoverViewAdapter.coverURL = Utils.getSmallThumbUrlForIssueAtPageIndex(this.issue, pageNo);
			extractCoverViewAdapter.title = extractObject.getLabel();

			adapter.extractsHorizontalCoverListAdapter.addCoverViewAdapter(extractCoverViewAdapter);
		}
	}

	private void configureSuggestionList(IssueDetailsContentView.IssueDetailsViewAdapter adapter,
										 IssueRubric rubric)
	{
		issueDetailsLayout.getSuggestionsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
		issueDetailsLayout.getSuggestionsHorizontalListView().setTag(R.string.view_tag_key, SUGGESTION_TAG_NAME);

		Issue suggestion;
		// The loop is bounded by both the issue count and the display range. With 10 issues and a
		// range of 6, the first 6 related ids are checked. Nil lookups and the current issue are
		// dropped, so fewer than 6 may remain.
		for (int i = 0; i < rubric.getIssueCount() && i < rubric.getOverviewIssueDisplayRange(); ++i)
		{
			String suggestionContentId = rubric.getRelatedContentIdsList().get(i);
			suggestion = genericMagDataHolder.getIssueByContentId(suggestionContentId);
			if (!suggestion.isNil() && !suggestion.equals(this.issue))
			{
				this.suggestedIssueList.add(suggestion);
			}
		}

		adapter.suggestionsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

		// This loop variable hides the issue field, so inside the loop issue means the suggestion.
		for (Issue issue : this.suggestedIssueList)
		{
			IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
			IssueCoverView.IssueCoverViewAdapter suggestedIssuAdapter = binderVisitor.getFullAdapterForCoverThumb();
			adapter.suggestionsHorizontalCoverListAdapter.addCoverViewAdapter(suggestedIssuAdapter);
		}
	}

	private void downloadIssueCover()
	{
		// The fetcher targets the normal cover URL and timestamp as JPEG, and downloads only when
		// the file is not already stored.
		this.imageFetcher = new ImageFetcher(this, issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);
		if (!this.imageFetcher.isImageDownloaded())
		{
			this.imageFetcher.loadImage();
		}
	}

	private void handleDownloadEvent(HorizontalCoverListWidget listWidget,
									 IssueDownloadEvent downloadEvent,
									 List<Issue> issueList,
									 int issueIndexInList)
	{
		// Any state other than RUNNING rebuilds the whole list from issueList. A running download
		// touches only the one matching cover.
		if (downloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING)
		{
			refreshCovers(listWidget, issueList);

			return;
		}

		// -1 means the downloading issue is not in this list, so there is no cover to update.
		if (issueIndexInList < 0)
		{
			return;
		}

		// The DownloadEventVisitor applies the event to that single cover view.
		IssueCoverView coverView = listWidget.getCoverViewAtIndex(issueIndexInList);

		DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(downloadEvent);

		downloadEventVisitor.visit(coverView);
	}

	private void refreshCovers(HorizontalCoverListWidget listWidget, List<Issue> issueList)
	{
		// This method has the same body as handleUnlockContentEvent and the same ordering
		// requirement on issueList. A widget with no adapter is left alone.
		HorizontalCoverListWidget.HorizontalCoverListAdapter oldAdapter = listWidget.getHorizontalCoverListAdapter();
		if (oldAdapter == null) return;
		List<IssueCoverView.IssueCoverViewAdapter> oldAdaptersList = oldAdapter.getCoverViewAdaptersList();
		for (int i = 0; i < oldAdaptersList.size(); i++)
		{
			IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(i));
			IssueCoverView.IssueCoverViewAdapter adapter = binderVisitor.getFullAdapterForCoverThumb();
			adapter.coverLayerViewAdapter.coverLayerViewCallback = oldAdaptersList.get(i).coverLayerViewAdapter.coverLayerViewCallback;
			oldAdapter.getCoverViewAdaptersList().set(i, adapter);
		}
		listWidget.fillViewWithData(oldAdapter);
	}

	/**
	 * Initialized with the instance before onCreate runs, so configureSupplementList always
	 * attaches a non-null callback.
	 */
	private CoverLayerView.CoverLayerViewCallback supplementsLayerViewCallback =
			new CoverLayerView.CoverLayerViewCallback()
			{
				@Override
				public void onRestartDownloadButtonClicked()
				{
					// A restart resumes the download manager's current issue, not necessarily the
					// supplement whose button was clicked, and does nothing while a download is
					// running.
					if (!downloadManager.isDownloadRunning())
					{
						downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
					}
				}

				@Override
				public void onStopDownloadButtonClicked()
				{
					if (downloadManager.isDownloadRunning())
					{
						downloadManager.stopDownload();
					}
				}
			};

	/**
	 * A single callback serves all three lists. The tag string decides which branch handles the
	 * position.
	 */
	private HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback =
			new HorizontalCoverListWidget.HorizontalCoverListCallback()
			{
				@Override
				public void onItemClickedAtIndex(String tag, int position)
				{
					if (TextUtils.equals(EXTRACTS_TAG_NAME, tag))
					{
						Bundle bundle = new Bundle();
						// The slideshow receives the full extract list and opens at the clicked
						// position.
						bundle.putSerializable("extracts_list", extractList);
						bundle.putInt("extract_position", position);
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						ExtractsSlideshowFragment slideshowFragment = ExtractsSlideshowFragment.newInstance();
						slideshowFragment.setArguments(bundle);
						slideshowFragment.show(fragmentTransaction, "extracts_fragment");
					}
					else if (TextUtils.equals(SUPPLEMENT_TAG_NAME, tag))
					{
						// Access to a supplement depends on owning the parent issue, not the
						// supplement itself.
						if (secureDataHandler.isIssueOwned(issue))
						{
							// A click position beyond the supplement list is ignored.
							if (position >= issue.getSupplementsList().size())
							{
								return;
							}
							Issue supplementIssue = issue.getSupplementsList().get(position);
							// A stored supplement opens at once. Otherwise every part is marked
							// for download before the download action starts.
							if (localStorageManager.isIssueOnStorage(supplementIssue))
							{
								new ReadIssueAction(IssueDetailsActivity.this).execute(supplementIssue);
							}
							else
							{
								supplementIssue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
								DownloadIssueAction.execute(IssueDetailsActivity.this, supplementIssue);
							}

						}
						else
						{
							// If the parent issue is not owned, the user sees a dialog that offers
							// to buy the parent issue, using its content id, product id and item
							// type.
							MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog
									.MaterialDialogBuilder(IssueDetailsActivity.this)
									.withTitle(getString(com.melvarex.fcad.R.string.app_name))
									.withMessage(getString(R.string.buy_issue_to_access_supplement));
							builder.setPositiveButton(R.string.purchase, new Runnable()
							{
								@Override
								public void run()
								{
									workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
								}
							});
							builder.build().showDialog();
						}
					}
					else if (TextUtils.equals(SUGGESTION_TAG_NAME, tag))
					{
						UIAction suggestionSelectedAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
						// Position indexes suggestedIssueList, which shares its order with the
						// suggestion covers.
						suggestionSelectedAction.addParameter("contentId", suggestedIssueList.get(position).contentId);
						UIActionManager.performUIAction(IssueDetailsActivity.this, suggestionSelectedAction);
					}
				}

				// The plus button does nothing on this page.
				@Override
				public void onPlusButtonClicked(String tag)
				{
				}
			};

	private IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback =
			new IssueDetailsLayout.IssueDetailsLayoutCallback()
			{
				@Override
				public void onBackButtonPressed()
				{
					finish();
				}

				@Override
				public void onShareButtonPressed()
				{
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					// The MIME type is left generic because the intent may carry an image stream
					// as well as text.
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(com.melvarex.fcad.R.string.app_name)));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_message, issue.issueName, getString(com.melvarex.fcad.R.string.app_name), AppParameters.SHARE_APP_URL));
					// The cover is attached through the FileProvider authority packageName +
					// ".provider" only once it is on disk. Otherwise only the subject and text are
					// shared.
					if (imageFetcher.isImageDownloaded())
					{
						intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(imageFetcher.getImageFilePath())));
					}

					startActivity(Intent.createChooser(intent, getString(R.string.select_app_to_share)));

					sendAnalyticTag("\u00e9dition_partag\u00e9e");
				}
			};

	/**
	 * Every tag sent from this activity carries the current issue's publisher code and content id,
	 * so this must only be called once issue is set.
	 */
	private void sendAnalyticTag(String basicTag)
	{
		AnalyticTag tag = AnalyticTag.newInstance(basicTag);
		tag.addParameter("code", issue.idForPublisher);
		tag.addParameter("contentId", issue.contentId);
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
	}
}
