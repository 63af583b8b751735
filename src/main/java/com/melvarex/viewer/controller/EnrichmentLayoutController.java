/*
 * Builds the views for one document page's enrichments and places them inside an EnrichmentLayout.
 * placeEnrichmentOnPageAtIndex loads the page and the enrichment path from ReaderDataHolder and
 * makes a fresh behaviour handler. It then sends each enrichment through placeOneEnrichment, which
 * picks a create method by type, sets the zone factors, adds the view and applies the shared
 * properties. Audio, embedded-web and video views are also kept in pausableMediasList for
 * pauseMediaViews. Every view is tagged with its enrichment id, and hideNonPermanentViews uses
 * those tags to find views again.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.melvarex.viewer.events.EnrichmentTagEvent;
import com.melvarex.viewer.model.AudioProperties;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.MaskProperties;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.BitmapExtractor;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.MaskView;
import com.melvarex.viewer.view.PausableMedia;
import com.melvarex.viewer.view.PlaceableView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Wraps the layout's context, so getBaseContext supplies the context for every view this class
 * creates.
 */
public class EnrichmentLayoutController extends ContextWrapper {

    /**
     * Filled by the audio, embedded-web and video create methods. It is emptied only by
     * clearAllEnrichment, so entries from earlier page placements stay until that runs.
     */
    private List<PausableMedia> pausableMediasList;
    private EnrichmentLayout enrichmentLayout;
    /**
     * Assigned before the null check in placeEnrichmentOnPageAtIndex, so a failed lookup replaces
     * the previous page with null, and hideNonPermanentViews then does nothing.
     */
    private DocumentPage documentPage;
    private EnrichmentBehaviourHandler enrichmentBehaviourHandler;
    /**
     * Joined to local file names by plain string concatenation, with no separator added here.
     */
    private String enrichmentPath;

    /**
     * Page index handed to each BitmapExtractor so it reads the matching page.
     */
    private int pageNumber;

    public EnrichmentLayoutController(EnrichmentLayout layout) {
        super(layout.getContext());
        enrichmentLayout = layout;
        pausableMediasList = new ArrayList<PausableMedia>();
    }

    /**
     * Copies the enrichment's shared settings into an adapter bound to this view and lets the view
     * apply them in one call. A shape overlay is added afterwards only for maskable views whose
     * zone is not a rectangle.
     */
    private void configureEnrichmentLayoutProperties(BaseEnrichmentView enrichmentLayout, Enrichment enrichment) {
        BaseEnrichmentView.EnrichmentViewAdapter enrichmentAdapter = enrichmentLayout.new EnrichmentViewAdapter();

        enrichmentAdapter.backgroundColor = enrichment.placementZone.color;
        enrichmentAdapter.activationDelay = enrichment.enrichmentLifeCycle.activationDelay;
        enrichmentAdapter.deactivationDelay = enrichment.enrichmentLifeCycle.deactivationDelay;
        enrichmentAdapter.permanent = enrichment.isPermanent;
        enrichmentAdapter.entryAnimationType = enrichment.enrichmentLifeCycle.onShowEnrichmentAnimation;
        enrichmentAdapter.exitAnimationType = enrichment.enrichmentLifeCycle.onHideEnrichmentAnimation;
        enrichmentAdapter.animationEffectList = enrichment.animationEffectList;

        // Only DEFAULT display enables double tap, so ZONE_ONLY and any other display type get
        // false here.
        enrichmentAdapter.handlesDoubleTap = (enrichment.displayType == Enrichment.DisplayType.DEFAULT);

        enrichmentLayout.fillViewFromAdapter(enrichmentAdapter);

        // The overlay is added after fillViewFromAdapter, so it is the last child added to the
        // view.
        if (enrichmentLayout.isLayoutMaskable()
                && enrichment.placementZone.zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            coverLayoutWithCustomShape(enrichmentLayout, enrichment);
        }
    }

    /**
     * Puts a ShapedImageView on top of the view that paints outside the zone shape, so the view
     * shows only through the shape. The image is filled in later by a background BitmapExtractor,
     * so this method returns before that image exists.
     */
    private void coverLayoutWithCustomShape(BaseEnrichmentView enrichmentLayout, Enrichment enrichment) {
        ShapedImageView roundedImageView = new ShapedImageView(getBaseContext());
        enrichmentLayout.addView(roundedImageView);
        roundedImageView.bringToFront();
        roundedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.OUTSIDE);
        roundedImageView.setZoneShape(enrichment.placementZone.zoneShape);
        // With an empty points list the view keeps only the shape set just above.
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            roundedImageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        BitmapExtractor bitmapExtractor = new BitmapExtractor(roundedImageView,
                enrichment.placementZone, pageNumber);

        // The thread pool lets several extractions run in parallel instead of queuing on
        // AsyncTask's serial executor.
        bitmapExtractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A valid URL is streamed directly; anything else is treated as a file under enrichmentPath.
     * Only the local branch passes loop and player visibility.
     */
    private PlaceableView createAudioView(Enrichment enrichment) {
        AudioProperties properties = (AudioProperties) enrichment.specificProperties;
        AudioView audioView = new AudioView(getBaseContext());
        audioView.setTag(enrichment.id);

        if (URLUtil.isValidUrl(properties.source)) {
            audioView.initMediaPlayerWithURL(properties.source);
        } else {
            audioView.initMediaPlayerWithLocalPath(enrichmentPath + properties.source, properties.loop, properties.playerVisible);
        }

        // Registered so pauseMediaViews can stop this player when the page is left.
        pausableMediasList.add(audioView);
        return audioView;
    }

    /**
     * The inner mask draws inside the zone shape, and the two state images come from the off and
     * on names under enrichmentPath.
     */
    private PlaceableView createButtonView(Enrichment enrichment) {
        ButtonProperties properties = (ButtonProperties) enrichment.specificProperties;

        ButtonView buttonView = new ButtonView(getBaseContext());
        buttonView.setTag(enrichment.id);

        ShapedImageView mask = buttonView.getShapedImageView();
        mask.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
        buttonView.setZoneShape(enrichment.placementZone.zoneShape);

        if (!enrichment.placementZone.pointsList.isEmpty()) {
            mask.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        buttonView.setDefaultStateImagePath(enrichmentPath + properties.imageOffName);
        buttonView.setClickedStateImagePath(enrichmentPath + properties.imageOnName);
        // Only SWITCH buttons keep a checked state; other types act as plain push buttons.
        buttonView.setCheckable(properties.buttonType == ButtonProperties.ButtonType.SWITCH);

        buttonView.setRotation(properties.angle);

        // Reads the handler built in placeEnrichmentOnPageAtIndex, which must run before any
        // create method.
        buttonView.setOnButtonViewEventListener(enrichmentBehaviourHandler.onButtonViewEventListener);

        return buttonView;
    }

    /**
     * FROM_MAG fills the mask from the page's own pixels in the background. A non-null imageName
     * also sets an image path, so both sources can apply to one mask.
     */
    private PlaceableView createMaskView(Enrichment enrichment) {
        MaskProperties properties = (MaskProperties) enrichment.specificProperties;
        MaskView maskView = new MaskView(getBaseContext());
        maskView.setTag(enrichment.id);

        ShapedImageView roundedImageView = maskView.getShapedImageView();
        roundedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
        maskView.setZoneShape(enrichment.placementZone.zoneShape);

        if (!enrichment.placementZone.pointsList.isEmpty()) {
            roundedImageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        if (properties.maskContent == MaskProperties.MaskContent.FROM_MAG) {
            BitmapExtractor bitmapExtractor = new BitmapExtractor(roundedImageView,
                    enrichment.placementZone, pageNumber);
            bitmapExtractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (properties.imageName != null) {
            maskView.setImagePath(enrichmentPath + properties.imageName);
        }

        return maskView;
    }

    /**
     * Embedded content is launched from source unchanged, without enrichmentPath.
     */
    private PlaceableView createMediaWebView(Enrichment enrichment) {
        WebProperties webEnrichmentProperties = (WebProperties) enrichment.specificProperties;

        WebMediaView webMediaView = new WebMediaView(getBaseContext());
        webMediaView.setTag(enrichment.id);

        webMediaView.setOnWebMediaViewEventListener(enrichmentBehaviourHandler.onWebMediaViewEventListener);
        webMediaView.launchUrl(webEnrichmentProperties.source);

        pausableMediasList.add(webMediaView);
        return webMediaView;
    }

    /**
     * Each child resource becomes a page adapter whose path is prefixed with enrichmentPath, and
     * the list keeps the children's order.
     */
    private PlaceableView createSlideshowView(Enrichment enrichment) {
        SlideshowProperties properties = ((SlideshowProperties) enrichment.specificProperties);

        SlideshowView slideshowView = new SlideshowView(getBaseContext());
        slideshowView.setTag(enrichment.id);

        slideshowView.setOnSlideshowViewEventListener(enrichmentBehaviourHandler.onDiapoViewEventListener);

        List<SlideshowView.SlideshowPageAdapter> slideshowPageAdapterList = new ArrayList<>();

        for (SlideshowProperties.SlideshowChild child : properties.slideshowChildrenList) {
            SlideshowView.SlideshowPageAdapter adapter = new SlideshowView.SlideshowPageAdapter();
            adapter.resourcePath = enrichmentPath + child.resource;
            adapter.childType = child.childType;
            adapter.scaleType = child.scaleType;
            adapter.legend = child.legend;
            slideshowPageAdapterList.add(adapter);
        }

        slideshowView.initSlideshowView(slideshowPageAdapterList, properties.loop);
        slideshowView.setShowPageIndicator(properties.slideMarksShown);
        // A duration of zero or less leaves the slideshow on manual paging.
        if (properties.durationBeforeAutomaticSlide > 0) {
            slideshowView.setAutoSlideWithPeriod(properties.durationBeforeAutomaticSlide);
        }

        return slideshowView;
    }

    /**
     * Same URL-or-local choice as audio, but loop and player visibility are passed on both
     * branches.
     */
    private PlaceableView createVideoView(Enrichment enrichment) {
        VideoProperties videoProperties = (VideoProperties) enrichment.specificProperties;

        FileVideoView fileVideoView = new FileVideoView(getBaseContext());
        fileVideoView.setTag(enrichment.id);

        fileVideoView.setOnFileVideoViewEventListener(enrichmentBehaviourHandler.onFileVideoViewEventListener);

        if (URLUtil.isValidUrl(videoProperties.source)) {
            fileVideoView.initMediaPlayerWithURL(videoProperties.source, videoProperties.loop,
                    videoProperties.playerVisible);
        } else {
            fileVideoView.initMediaPlayerWithLocalPath(enrichmentPath + videoProperties.source,
                    videoProperties.loop, videoProperties.playerVisible);
        }

        pausableMediasList.add(fileVideoView);
        return fileVideoView;
    }

    private PlaceableView createWebView(Enrichment enrichment) {
        WebProperties webEnrichmentProperties = (WebProperties) enrichment.specificProperties;

        HTMLView webView = new HTMLView(getBaseContext());
        webView.setTag(enrichment.id);

        if (webEnrichmentProperties.sourceType == WebProperties.SourceType.WEB) {
            webView.setUrl(webEnrichmentProperties.source);
        } else {
            // enrichmentPath is absolute, so it brings the third slash.
            webView.setUrl("file://" + enrichmentPath + webEnrichmentProperties.source);
        }

        webView.setOnHTMLViewEventListener(enrichmentBehaviourHandler.onHTMLViewEventListener);

        return webView;
    }

    /**
     * FULLSCREEN_ONLY enrichments get no view on the page. Only slideshow, video and web
     * enrichments also post a tag event. The zone factors are set before the view is added, and
     * the shared properties are applied after it.
     */
    private void placeOneEnrichment(Enrichment enrichment) {
        if (enrichment.displayType != Enrichment.DisplayType.FULLSCREEN_ONLY) {
            PlaceableView newView = null;

            switch (enrichment.enrichmentType) {
                case AUDIO:
                    newView = createAudioView(enrichment);
                    break;
                case BUTTON:
                    newView = createButtonView(enrichment);
                    break;
                case MASK:
                    newView = createMaskView(enrichment);
                    break;
                case SLIDESHOW:
                    newView = createSlideshowView(enrichment);
                    postEnrichmentEvent(enrichment);
                    break;
                case VIDEO:
                    newView = createVideoView(enrichment);
                    postEnrichmentEvent(enrichment);
                    break;
                case WEB:
                    // EMBED sources go to the pausable WebMediaView; every other source type goes
                    // to the HTML view.
                    WebProperties properties = (WebProperties) enrichment.specificProperties;
                    if (properties.sourceType == WebProperties.SourceType.EMBED) {
                        newView = createMediaWebView(enrichment);
                    } else {
                        newView = createWebView(enrichment);
                    }
                    postEnrichmentEvent(enrichment);
                    break;
                default:
                    break;
            }

            // This cast, like the one below, requires every created view to be a
            // BaseEnrichmentView.
            if (enrichment.displayType == Enrichment.DisplayType.ZONE_ONLY) {
                ((BaseEnrichmentView) newView).disableDoubleTap();
            }

            // Zone origin and size factors are copied unchanged from the enrichment's placement
            // zone.
            newView.getEnrichmentLayoutZone().setOriginXFactor(enrichment.placementZone.originXFactor);
            newView.getEnrichmentLayoutZone().setOriginYFactor(enrichment.placementZone.originYFactor);
            newView.getEnrichmentLayoutZone().setWidthFactor(enrichment.placementZone.widthFactor);
            newView.getEnrichmentLayoutZone().setHeightFactor(enrichment.placementZone.heightFactor);

            enrichmentLayout.addView((View) newView);
            configureEnrichmentLayoutProperties((BaseEnrichmentView) newView, enrichment);
        }
    }

    /**
     * Posts the enrichment type's name and the enrichment name on the default EventBus, for any
     * subscriber registered there.
     */
    private void postEnrichmentEvent(Enrichment enrichment) {
        EventBus.getDefault().post(
                new EnrichmentTagEvent(enrichment.enrichmentType.toString(), enrichment.name));
    }

    /**
     * Clears views and the media list together, so later pauses do not reach removed players.
     */
    public void clearAllEnrichment() {
        enrichmentLayout.removeAllViews();
        pausableMediasList.clear();
    }

    /**
     * For each non-permanent enrichment, scans every child and deactivates those whose tag string
     * equals the id. The cost is enrichments times children. Each child must be a
     * BaseEnrichmentView with a non-null tag.
     */
    public void hideNonPermanentViews() {
        if (documentPage == null) {
            return;
        }

        // Read once, because the loop only deactivates views and never adds or removes children.
        int childCount = enrichmentLayout.getChildCount();

        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (enrichment.isPermanent) {
                continue;
            }

            for (int i = 0; i < childCount; i++) {
                BaseEnrichmentView view = (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
                if (TextUtils.equals(view.getTag().toString(), enrichment.id)) {
                    view.deactivate();
                }
            }
        }
    }

    /**
     * Pauses every media view registered since the last clearAllEnrichment, in registration order.
     */
    public void pauseMediaViews() {
        for (PausableMedia mediaView : pausableMediasList) {
            mediaView.pauseMedia();
        }
    }

    /**
     * Adds views without removing any already present; clearing is left to clearAllEnrichment. A
     * new behaviour handler is built on every call.
     */
    public void placeEnrichmentOnPageAtIndex(int pageNumber) {
        documentPage = ReaderDataHolder.getReaderDataHolder().getDocumentPageAtIndex(pageNumber);

        if (documentPage == null) {
            return;
        }

        // Stored only after the page lookup succeeds, so a missing page keeps the old number.
        this.pageNumber = pageNumber;

        enrichmentPath = ReaderDataHolder.getReaderDataHolder().getEnrichmentPath();
        enrichmentBehaviourHandler = new EnrichmentBehaviourHandler(documentPage, enrichmentLayout, enrichmentPath);

        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            placeOneEnrichment(enrichment);
        }

        // Layout and redraw are requested once, after all enrichments have been added.
        enrichmentLayout.requestLayout();
        enrichmentLayout.invalidate();
    }


}
