/*
 * Applies one issue download event to cover views: the visitor keeps the event, maps its download
 * state onto a cover layer's visibility, progress and flags, and for a full issue cover view
 * forwards to that view's layer before marking the issue readable once the download succeeded.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class DownloadEventVisitor {

    private IssueDownloadEvent event;

    public DownloadEventVisitor(IssueDownloadEvent event) {
        this.event = event;
    }

    public void visit(CoverLayerView coverLayerView) {
        // Successful, cancelled and failed states all hide the layer, while paused only sets the
        // flag and leaves visibility as it was; a started download clears both the waiting and
        // paused flags.
        switch (event.getDownloadState()) {
            case STARTED:
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(false);
                coverLayerView.setPaused(false);
                break;
            case RUNNING:
                coverLayerView.showLayer();
                coverLayerView.setProgress(event.getProgress());
                break;
            case SUCCESSFUL:
                coverLayerView.hideLayer();
                break;
            case PAUSED:
                coverLayerView.setPaused(true);
                break;
            case PENDING:
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(true);
                break;
            case DOWNLOAD_CANCELLED:
                coverLayerView.hideLayer();
                break;
            case PENDING_CANCELLED:
                coverLayerView.hideLayer();
                break;
            case FAILED:
                coverLayerView.hideLayer();
                break;
            default:
                break;
        }
    }

    public void visit(IssueCoverView issueCoverView) {
        // A null cover view is ignored, so its layer is never fetched.
        if (issueCoverView == null) return;

        visit(issueCoverView.getCoverLayerView());

        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            issueCoverView.setIssueReadableIcon(true);
        }
    }
}
