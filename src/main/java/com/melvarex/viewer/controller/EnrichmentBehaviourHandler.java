package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Defines the callbacks to handle the various animations a given enrichment
 * unit can require depending on user interaction. The behaviour differs if the
 * animation comes from a global animation (like button activation) or a local
 * animation (double tap on an enrichment).
 */
public class EnrichmentBehaviourHandler extends ContextWrapper {
	/** The document page to which the enrichments belong to. */
	private DocumentPage documentPage;
	/**
	 * The enrichment parent layout that renders all the enrichment units having
	 * a child relationship to this one.
	 */
	private EnrichmentLayout enrichmentLayout;
	/** The absolute path for the enrichment resources. */
	private String enrichmentPath;

	/**
	 * Builds an enrichment callback handler. A given callback handler
	 * receives all the animation events coming from the enrichments
	 * belonging to the same {@link EnrichmentLayout}.
	 * 
	 * @param documentPage
	 *            The document page object.
	 * @param enrichmentLayout
	 *            The corresponding parent layout.
	 * @param enrichmentPath
	 *            The enrichment absolute path on device storage.
	 */
	public EnrichmentBehaviourHandler(DocumentPage documentPage, EnrichmentLayout enrichmentLayout, final String enrichmentPath) {
		// All intents are started with the layout's context.
		super(enrichmentLayout.getContext());
		this.documentPage = documentPage;
		this.enrichmentLayout = enrichmentLayout;
		this.enrichmentPath = enrichmentPath;
	}

	/**
	 * Returns the enrichment base object by searching in the layout.
	 * 
	 * @param id
	 *            The enrichment id.
	 * @return The base enrichment view or null if not found.
	 */
	private BaseEnrichmentView getBaseEnrichmentViewById(String id) {
		for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
			// Every child must carry a tag. Its string form is compared with the id, and the first
			// match is returned.
			if (TextUtils.equals(enrichmentLayout.getChildAt(i).getTag().toString(), id)) {
				return (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Returns the enrichment associated with a given ID among the page
	 * enrichments.
	 * 
	 * @param id
	 *            The searched enrichment ID.
	 * @return The enrichment or <code>null</code> if the enrichment ID doesn't
	 *         exist.
	 */
	private Enrichment getEnrichmentPropertiesFromId(String id) {
		for (Enrichment enrichment : documentPage.getEnrichmentList()) {
			// The first enrichment with this id wins; null is returned when none matches.
			if (TextUtils.equals(enrichment.id, id)) {
				return (enrichment);
			}
		}
		return (null);
	}

	/**
	 * Launches HTML content in fullscreen.
	 * 
	 * @param webProperties
	 *            The web properties including the HTML page path.
	 */
	private void launchFullscreenHTML(final WebProperties webProperties) {
		Intent htmlIntent = new Intent(getBaseContext(), FullScreenHTMLActivity.class);
		if (webProperties.sourceType == WebProperties.SourceType.WEB) {
			// WEB sources are passed unchanged. Any other source type is treated as a path
			// appended directly to enrichmentPath, with no separator inserted.
			htmlIntent.putExtra("url_link_key", webProperties.source);
		} else {
			htmlIntent.putExtra("url_link_key", "file://" + enrichmentPath + webProperties.source);
		}
		startActivity(htmlIntent);
	}

	/**
	 * Launches the full screen diapo and specifies which diapo to start at and
	 * if it's a repetitive one.
	 * 
	 * @param slideFrameIndex
	 *            The slide frame index to start at (0 is the first diapo frame).
	 * @param enrichment
	 *            The slideshow enrichment object.
	 */
	private void launchFullscreenSlideshow(int slideFrameIndex, Enrichment enrichment) {
		SlideshowProperties slideshowProperties = (SlideshowProperties) enrichment.specificProperties;

		// Builds the diapo list. Adds the scale type and the legend after
		// a # separator.
		ArrayList<String> diapoList = new ArrayList<String>();
		for (SlideshowProperties.SlideshowChild slideshowChild : slideshowProperties.slideshowChildrenList) {
			// Each entry is "path#scaleType#legend", with an empty legend when none is set, so it
			// always has two "#" separators. For example, resource "a.jpg" under "/e/" without a
			// legend gives "/e/a.jpg#<scaleType>#".
			String mediaItem = String.format(Locale.getDefault(), "%s#%s#%s", enrichmentPath + slideshowChild.resource, slideshowChild.scaleType, (ReaderUtils.isEmptyString(slideshowChild.legend) ? "" : slideshowChild.legend));
			diapoList.add(mediaItem);
		}

		// Launches the new activity.
		Intent diapoIntent = new Intent(getBaseContext(), FullScreenDiapoActivity.class);
		diapoIntent.putStringArrayListExtra("diapo_slide_list_key", diapoList);
		diapoIntent.putExtra("diapo_is_repeated_key", slideshowProperties.loop);
		diapoIntent.putExtra("diapo_position_key", slideFrameIndex);
		diapoIntent.putExtra("diapo_show_marks_key", slideshowProperties.slideMarksShown);
		diapoIntent.putExtra("diapo_auto_slide_key", slideshowProperties.durationBeforeAutomaticSlide);
		diapoIntent.putExtra("background_color_key", enrichment.placementZone.color);
		startActivity(diapoIntent);
	}

	/**
	 * Launches video file in full screen and specifies where to start the video
	 * as well as if it's a repetitive one.
	 * 
	 * @param timeToLaunchInMilliSec
	 *            The time to launch the video at.
	 * @param videoProperties
	 *            The video properties.
	 */
	private void launchFullscreenVideoFile(int timeToLaunchInMilliSec, VideoProperties videoProperties) {
		Intent videoIntent = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);
		// A valid URL goes under the streaming key. Anything else is resolved under enrichmentPath
		// and sent under the file key, so the activity receives only one of the two.
		if (URLUtil.isValidUrl(videoProperties.source)) {
			videoIntent.putExtra("video_url_path_key", videoProperties.source);
		} else {
			videoIntent.putExtra("file_video_path_key", enrichmentPath + videoProperties.source);
		}
		videoIntent.putExtra("playback_position_key", timeToLaunchInMilliSec);
		videoIntent.putExtra("video_is_repeated_key", videoProperties.loop);
		startActivity(videoIntent);
	}

	/**
	 * Launches web media in full screen.
	 *
	 * @param webProperties
	 *            The web properties including the web media link.
	 */
	private void launchFullscreenWebMedia(WebProperties webProperties) {
		Intent webMediaIntent = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
		webMediaIntent.putExtra("web_media_link_key", webProperties.source);
		startActivity(webMediaIntent);
	}

	/**
	 * Callback called when a {@link ButtonView} object is clicked and requests
	 * actions to occur.
	 */
	protected ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
		@Override
		public void onButtonClicked(String enrichmentId) {
			// Loop over all the buttons actions in order to get the
			// different actions to occur.
			ButtonProperties buttonProperties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
			// The clicked id must name an enrichment with ButtonProperties, otherwise the lookup
			// or cast above fails.
			for (ButtonProperties.ButtonAction buttonAction : buttonProperties.buttonActionsList) {
				switch (buttonAction.buttonAction) {
				case ACTIVATION:
					Enrichment enrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);

					// If this is not an existing enrichment, can't
					// activate a button for controlling it...
					if (enrichment == null) {
						// This break only leaves the switch; the loop goes on with the next
						// action.
						break;
					}

					if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
						if (enrichment.specificProperties instanceof SlideshowProperties) {
							// The first slide is at pager index 1 only when looping adds a copy before it.
							launchFullscreenSlideshow(((SlideshowProperties) enrichment.specificProperties).loop ? 1 : 0, enrichment);
						}
						if (enrichment.specificProperties instanceof VideoProperties) {
							launchFullscreenVideoFile(0, (VideoProperties) enrichment.specificProperties);
						}
						if (enrichment.specificProperties instanceof WebProperties) {
							WebProperties webProperties = (WebProperties) enrichment.specificProperties;
							// EMBED sources open the web media player, and every other source type
							// opens the HTML viewer.
							if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
								launchFullscreenWebMedia(webProperties);
							} else {
								launchFullscreenHTML(webProperties);
							}
						}
					} else {
						// A slave on the other page of a spread has no view in this layout.
						if (getBaseEnrichmentViewById(buttonAction.slaveId) == null) {
							break;
						}
						if (enrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
							((ButtonView) getBaseEnrichmentViewById(buttonAction.slaveId)).activateAsSlave();
						} else {
							getBaseEnrichmentViewById(buttonAction.slaveId).activate();
						}
					}
					break;
				case GO_TO_PAGE:
					// Scrolls directly through the reader view controller. goToPage counts pages in
					// reading order, which is mirrored when reading right to left.
					ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
					int destinationPage = buttonAction.destinationPageNumber;
					if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
						destinationPage = readerDataHolder.getDocumentPagesCount() - destinationPage - 1;
					}
					ReaderViewController.getReaderViewControllerInstance().goToPage(destinationPage);
					break;
				case OPEN_URL:
					ReaderUtils.openWebPageInBrowser(getBaseContext(), buttonAction.destinationURL);
					break;
				case OPEN_EMAIL:
					// Present the email activity for the user to choose the
					// e-mail application.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					// destinationURL holds the recipient address here. EXTRA_EMAIL expects an
					// array, hence the one-element array.
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { buttonAction.destinationURL });
					startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onButtonChecked(String enrichmentId, boolean isChecked) {
			// Loops over all the buttons actions in order to get the
			// different actions to occur.
			ButtonProperties buttonProperties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
			// As in onButtonClicked, the checked id must name an enrichment with ButtonProperties.
			// Slaves that do not exist are skipped, and the remaining actions still run.
			for (ButtonProperties.ButtonAction buttonAction : buttonProperties.buttonActionsList) {
				Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);

				// If this is not an existing enrichment, can't activate
				// a button for controlling it...
				if (slaveEnrichment == null) {
					continue;
				}

				if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
					if (slaveEnrichment.specificProperties instanceof SlideshowProperties) {
						launchFullscreenSlideshow(((SlideshowProperties) slaveEnrichment.specificProperties).loop ? 1 : 0, slaveEnrichment);
					}
					if (slaveEnrichment.specificProperties instanceof VideoProperties) {
						launchFullscreenVideoFile(0, (VideoProperties) slaveEnrichment.specificProperties);
					}
					if (slaveEnrichment.specificProperties instanceof WebProperties) {
						WebProperties webProperties = (WebProperties) slaveEnrichment.specificProperties;
						if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
							launchFullscreenWebMedia(webProperties);
						} else {
							launchFullscreenHTML(webProperties);
						}
					}
				} else {
					BaseEnrichmentView baseEnrichment = getBaseEnrichmentViewById(buttonAction.slaveId);
					// A slave on the other page of a spread has no view in this layout.
					if (baseEnrichment == null) {
						continue;
					}

					if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
						// A slave button needs ButtonProperties and a ButtonView in this layout.
						// Types other than PUSH and SWITCH are left untouched.
						ButtonProperties buttonProperties2 = (ButtonProperties) slaveEnrichment.specificProperties;

						// If the button is a push button, so a simple
						// button who does an action once tapped,
						// triggers it directly. For switched buttons,
						// activates or deactivates it.
						if (buttonProperties2.buttonType == ButtonProperties.ButtonType.PUSH) {
							((ButtonView) baseEnrichment).activateAsSlave();
						} else if (buttonProperties2.buttonType == ButtonProperties.ButtonType.SWITCH) {
							((ButtonView) baseEnrichment).setChecked(isChecked);
						}
					} else {
						// The state changes only when it differs from isChecked, so repeating the
						// same event does nothing.
						if (baseEnrichment.isViewActivated() && !isChecked) {
							// Deactivates non button views.
							baseEnrichment.deactivate();
						} else if (!baseEnrichment.isViewActivated() && isChecked) {
							// Activates non button views.
							baseEnrichment.activate();
						}
					}
				}
			}
		}
	};

	/**
	 * Callback called when a {@link FileVideoView} object is double tapped.
	 */
	protected FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = new FileVideoView.OnFileVideoViewEventListener() {
		@Override
		public void onDoubleTapOccurredAtTime(String enrichmentId, int timeInMilliSecs) {
			// The tapped id must map to VideoProperties. Full-screen playback starts at the tapped
			// time.
			VideoProperties videoModel = (VideoProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
			launchFullscreenVideoFile(timeInMilliSecs, videoModel);
		}
	};

	/**
	 * Callback called when a {@link WebMediaView} object is double tapped.
	 */
	protected WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = new WebMediaView.OnWebMediaViewEventListener() {
		@Override
		public void onDoubleTapOccurred(String enrichmentId) {
			// The tapped id must map to WebProperties. The source goes to the web media player
			// whatever its sourceType.
			WebProperties webProperties = (WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
			launchFullscreenWebMedia(webProperties);
		}
	};

	/**
	 * Callback called when a {@link HTMLView} object is double tapped.
	 */
	protected HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = new HTMLView.OnHTMLViewEventListener() {
		@Override
		public void onDoubleTapOccurred(String enrichmentId) {
			// The tapped id must map to WebProperties. launchFullscreenHTML picks between the URL
			// and the local file from sourceType.
			WebProperties webProperties = (WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
			launchFullscreenHTML(webProperties);
		}
	};

	/**
	 * Callback called when a {@link SlideshowView} object is double tapped.
	 */
	protected SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = new SlideshowView.OnSlideshowViewEventListener() {
		@Override
		public void onDoubleTapOccurredAtIndex(String enrichmentId, int slideFrameIndex) {
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			// The id must exist. The tapped frame index is passed on, so the full-screen slideshow
			// opens at the same frame.
			launchFullscreenSlideshow(slideFrameIndex, enrichment);
		}
	};
}
