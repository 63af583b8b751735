/*
 * Builds the corner band adapter drawn over an issue cover. The band is enabled only when the
 * placement strategy is not NONE and getRotatedText gives a non-empty label. That label is, in
 * order of preference, a pluralised supplement count, then a free label, then an offered label.
 * The supplement count placed on the adapter follows the same areSupplementsConsidered rule. The
 * context comes from the shared GenericMagDataHolder, which also answers whether an issue is
 * offered.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;

public class TriangleViewBinder extends ContextWrapper {
    private GenericMagDataHolder genericMagDataHolder;

    public TriangleViewBinder() {
        super(GenericMagDataHolder.getSharedInstance());
        // The base context is the shared GenericMagDataHolder passed to super, so the cast gives
        // back that same instance.
        genericMagDataHolder = (GenericMagDataHolder) getBaseContext();
    }

    private boolean areSupplementsConsidered(Issue issue) {
        // Supplements count in a free app, or for an issue that is neither free nor offered; a
        // free or offered issue in a paid app shows its free or offered label even when it has
        // supplements.
        return AppParameters.IS_APPLICATION_FREE || (!issue.isFree && !genericMagDataHolder.isContentIdOffered(issue.contentId));
    }

    private String getRotatedText(Issue issue) {
        if (areSupplementsConsidered(issue) && issue.getSupplementsList().size() > 0) {
            return getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size());
        } else if (AppParameters.IS_APPLICATION_FREE) {
            // A free app with no supplements gets an empty label, which turns the band off.
            return "";
        } else if (issue.isFree) {
            return getString(R.string.free);
        } else if (genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return getString(R.string.offered);
        }

        return "";
    }

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        // The label is computed here only to test for emptiness; a label that is computed empty
        // leaves the other adapter fields at their defaults.
        boolean isItemTriangleViewEnabled = AppParameters.COVER_BAND_PLACEMENT_STRATEGY != CoverBandPlacement.NONE
                && !Utils.isEmptyString(getRotatedText(issue));
        triangleViewAdapter.triangleViewEnabled = isItemTriangleViewEnabled;
        if (triangleViewAdapter.triangleViewEnabled) {
            // Any strategy other than LEFT and NONE leaves rotatedToLeft false.
            triangleViewAdapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;
            triangleViewAdapter.rotatedText = getRotatedText(issue);
            triangleViewAdapter.supplementCount = areSupplementsConsidered(issue) ? issue.getSupplementsList().size() : 0;
        }
        return triangleViewAdapter;
    }

}
