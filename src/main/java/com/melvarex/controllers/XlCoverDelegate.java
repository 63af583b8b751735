/*
 * Binds one issue to an extra-large cover display, where the cover image, main button and preview
 * button lead to reading, downloading, cancelling or buying, and the cover layer shows download
 * progress with restart and stop controls. configureViewWithData must run before any click or
 * download event is handled, because the click handlers, the button setup and the event handling
 * all read the issue field, which starts as null. Button titles come from three shared states:
 * ownership from the secure data handler, queue state from the download manager, and whether the
 * issue is on local storage. handleDownloadEvent rebuilds the titles when a matching download
 * changes state and passes every matching event to the cover layer.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;

public class XlCoverDelegate extends ContextWrapper {

  private CoverLayerView coverLayerView;

  private DownloadManager downloadManager;

  private Issue issue;

  private TextView mainButton;

  private TextView previewButton;

  private ImageView coverImageView;

  private SecureDataHandler secureDataHandler;

  // explicit inner class used to get callbacks from download buttons
  private CoverLayerView.CoverLayerViewCallback coverLayerViewCallback =
      new CoverLayerView.CoverLayerViewCallback() {

        @Override
        public void onRestartDownloadButtonClicked() {
          // Restart only acts when nothing is running, and it resumes the manager's current
          // download issue, which is not necessarily this delegate's issue.
          if (!downloadManager.isDownloadRunning()) {
            Issue currentlyDownloadingIssue =
                downloadManager.getCurrentlyDownloadingIssue();
            downloadManager
                .continueDownloadForIssue(currentlyDownloadingIssue);
          }
        }

        @Override
        public void onStopDownloadButtonClicked() {
          // Stop acts on whichever download is running in the shared manager.
          if (downloadManager.isDownloadRunning()) {
            downloadManager.stopDownload();
          }
        }
      };

  // implicit listener for extract, main button, and cover image.
  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      int id = view.getId();
      switch (id) {
        case R.id.cover_image_view:
          // A click on the cover image passes false, so it never cancels a download in progress;
          // it only reads, downloads or starts a purchase.
          performedOnMainButtonPressed(false);
          break;
        case R.id.main_action_button:
          performedOnMainButtonPressed(true);
          break;
        case R.id.preview_button:
          performedOnExtractButtonPressed();
          break;
      }
    }

  };

  public XlCoverDelegate(ImageView coverImageView,
      CoverLayerView coverLayerView, TextView previewButton,
      TextView mainButton) {
    // The context comes from the cover image view, so getString and getBaseContext resolve against
    // that view's context.
    super(coverImageView.getContext());
    this.coverLayerView = coverLayerView;
    this.coverImageView = coverImageView;
    this.coverImageView.setOnClickListener(onClickListener);

    this.previewButton = previewButton;
    this.previewButton.setOnClickListener(onClickListener);

    this.mainButton = mainButton;
    this.mainButton.setOnClickListener(onClickListener);

    this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
    this.downloadManager = DownloadManager.getDownloadManager();
  }

  private void configureCoverLayer() {
    // A fresh adapter is built from the current issue on each call and given the restart and stop
    // callback, so after a download starts the layer shows the new state.
    IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
    CoverLayerView.CoverLayerViewAdapter highDimCoverViewAdapter =
        issueBinderVisitor.getAdapterForCoverLayerView();
    highDimCoverViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
    coverLayerView.fillViewWithData(highDimCoverViewAdapter);
  }

  private String getIssuePrice() {
    // The price stays empty until queryPriceForIssues returns a result, so "..." is shown in the
    // meantime.
    String price = secureDataHandler.getPriceForProductId(issue.productId);
    if (Utils.isEmptyString(price)) {
      price = "...";
    }
    return price;
  }

  private String getMainButtonTitleIfIssueOwned() {
    // Returns an empty string when the issue is not owned, which tells callers to show a price
    // instead. The current-download check uses ==, so only the same Issue instance matches it; the
    // queue check is made separately.
    String mainButtonTitle = "";
    if (secureDataHandler.isIssueOwned(issue)) {
      if (downloadManager.getCurrentlyDownloadingIssue() == issue
          || downloadManager.isIssueInDownloadQueue(issue)) {
        mainButtonTitle = getString(R.string.cancel);
      } else if (LocalStorageManager.getLocalStorageManagerSharedInstance()
          .isIssueOnStorage(issue)) {
        mainButtonTitle = getString(R.string.read);
      } else {
        mainButtonTitle = getString(R.string.download);
      }
    }
    return mainButtonTitle;
  }

  private String getPreviewButtonTitle() {
    // Uses the same order of checks as the main button but without the ownership test;
    // configureButtons calls it only when the issue is not owned.
    String buttonTitle = "";
    if (downloadManager.getCurrentlyDownloadingIssue() == issue
        || downloadManager.isIssueInDownloadQueue(issue)) {
      buttonTitle = getString(R.string.cancel);
    } else if (LocalStorageManager.getLocalStorageManagerSharedInstance()
        .isIssueOnStorage(issue)) {
      buttonTitle = getString(R.string.read_preview);
    } else {
      buttonTitle = getString(R.string.preview);
    }
    return buttonTitle;
  }

  /**
   * The action taken when the user clicked on the previewButton.
   */
  private void performedOnExtractButtonPressed() {
    if (downloadManager.getCurrentlyDownloadingIssue() == issue
        || downloadManager.isIssueInDownloadQueue(issue)) {
      downloadManager.cancelDownload(issue);
    } else if (LocalStorageManager.getLocalStorageManagerSharedInstance()
        .isIssueOnStorage(issue)) {
      new ReadIssueAction(getBaseContext()).execute(issue);
    } else {
      // The preview requests only the DOCUMENT part, while the main button requests ALL parts.
      issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
      DownloadIssueAction.execute(getBaseContext(), issue);
      configureCoverLayer();
    }
  }

  /**
   * The action performed when the main button (or cover image) is clicked.
   * 
   * @param canDownloadOrCancel Whether to use the mainButton or just the
   * cover image.
   */
  private void performedOnMainButtonPressed(boolean canDownloadOrCancel) {
    // An unowned issue always goes to purchase, whichever control was clicked. For an owned issue,
    // only the main button checks for a running or queued download to cancel; otherwise a stored
    // issue is read and a missing one is downloaded.
    if (secureDataHandler.isIssueOwned(issue)) {
      if (canDownloadOrCancel) {
        if (downloadManager.getCurrentlyDownloadingIssue() == issue
            || downloadManager.isIssueInDownloadQueue(issue)) {
          downloadManager.cancelDownload(issue);
          return;
        }
      }
      if (LocalStorageManager.getLocalStorageManagerSharedInstance()
          .isIssueOnStorage(issue)) {
        new ReadIssueAction(getBaseContext()).execute(issue);
      } else {
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(getBaseContext(), issue);
        configureCoverLayer();
      }
    } else {
      WorkerFragment.getWorkerFragment().purchaseItem(issue.contentId,
          issue.productId, issue.purchaseItemType);
    }

  }

  /**
   * Sets the text of the buttons.
   */
  public void configureButtons() {
    // For example, an owned issue on storage shows the read title, while an unowned issue shows
    // its price, or "..." if the price has not arrived yet.
    String mainButtonTitle = getMainButtonTitleIfIssueOwned();
    if (Utils.isEmptyString(mainButtonTitle)) {
      mainButtonTitle = getIssuePrice();
    }
    mainButton.setText(mainButtonTitle);
    // The preview button is visible only for an unowned issue with a positive preview duration; a
    // duration of 0 hides it.
    boolean hasExtractButton =
        !secureDataHandler.isIssueOwned(issue)
            && (issue.getPreviewDurationInSeconds() > 0);
    previewButton.setVisibility(hasExtractButton ? View.VISIBLE : View.GONE);
    if (previewButton.getVisibility() == View.VISIBLE) {
      String previewButtonTitle = getPreviewButtonTitle();
      previewButton.setText(previewButtonTitle);
    }
  }

  /**
   * The important method. configure the whole xl cover display with a single
   * issue. This configuration step include the init of the buttons (main
   * button and preview button if it applies) and the configuration of the
   * {@link CoverLayerView}.
   * 
   * @param issue The issue to use for the display configuration.
   */
  public void configureViewWithData(Issue issue) {
    // The issue must be set first because both configure calls read it. The price query is sent
    // last, so the first render may still show the "..." placeholder.
    this.issue = issue;
    configureButtons();
    configureCoverLayer();
    WorkerFragment.getWorkerFragment().queryPriceForIssues(issue.productId);
  }

  /**
   * Returns the issue currently displayed in the view.
   * 
   * @return The issue.
   */
  public Issue getXlCoverRelatedIssue() {
    return issue;
  }

  /**
   * Called by the containing widget when an {@link IssueDownloadEvent} has
   * been caught. If the issue of this event matches this instance of
   * {@link XlCoverDelegate}, buttons will be reconfigured (if applicable).
   * Then, download events will be forwarded to a
   * {@link DownloadEventVisitor} instance.
   * 
   * @param event The event to be handled.
   */
  public void handleDownloadEvent(IssueDownloadEvent event) {
    // Events for other issues are ignored. Content ids are compared with TextUtils.equals, which
    // also handles null ids.
    if (!TextUtils.equals(event.getIssueContentId(), issue.contentId)) {
      return;
    }

    // Progress events while a download is RUNNING skip the title rebuild; any other state updates
    // the buttons.
    if (event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
      configureButtons();
    }

    DownloadEventVisitor downloadEventVisitor =
        new DownloadEventVisitor(event);
    // The visitor updates the cover layer for every matching event, including RUNNING ones.
    downloadEventVisitor.visit(coverLayerView);
  }

  public void refreshMainButtonTitle() {
    String mainButtonTitle = getMainButtonTitleIfIssueOwned();
    if (Utils.isEmptyString(mainButtonTitle)) {
      // Unlike configureButtons, a missing price here is treated as a failure rather than as
      // pending: the title becomes the unavailable string and a billing error is reported with the
      // product id.
      mainButtonTitle =
          secureDataHandler.getPriceForProductId(issue.productId);
      if (Utils.isEmptyString(mainButtonTitle)) {
        mainButtonTitle = getString(R.string.unavailable);
        MonitoringManager.sendMonitoringMessage(getBaseContext(),
            MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
      }
    }
    mainButton.setText(mainButtonTitle);
  }
}
