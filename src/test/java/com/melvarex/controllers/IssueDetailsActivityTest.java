package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageFetcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The details page of an issue, opened from the home tab's "Détails" button: its page extracts,
 * its suggestions and supplements, and the share button.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsActivityTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void extractOpensTheSlideshowAtItsPage() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        assertNotNull(ScreenTaps.findText(details.findViewById(R.id.extracts_view), "Page 2"));
        assertTrue(details.findViewById(R.id.cover_image_view).getHeight() > details.findViewById(R.id.cover_image_view).getWidth());

        ScreenTaps.tapItem(ScreenTaps.find(details.findViewById(R.id.extracts_view), RecyclerView.class), 1);

        ExtractsSlideshowFragment slideshow = (ExtractsSlideshowFragment)
                details.getSupportFragmentManager().findFragmentByTag("extracts_fragment");
        assertNotNull(slideshow);
        assertEquals(1, ((ViewPager) slideshow.getView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void suggestionOpensItsDetailsWhoseSupplementAsksToBuyTheIssue() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();

        ScreenTaps.tapItem(ScreenTaps.find(details.findViewById(R.id.suggestions_view), RecyclerView.class), 0);
        Intent suggestionIntent = shadowOf(details).getNextStartedActivity();
        assertEquals("PLS-579", suggestionIntent.getStringExtra("contentId"));

        IssueDetailsActivity suggestion = Robolectric.buildActivity(IssueDetailsActivity.class, suggestionIntent).setup().get();
        assertNotNull(ScreenTaps.findText(suggestion.getWindow().getDecorView(), "Pour la Science n°579"));
        ScreenTaps.tapItem(ScreenTaps.find(suggestion.findViewById(R.id.supplements_view), RecyclerView.class), 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(ScreenTaps.findText(dialog.getWindow().getDecorView(),
                suggestion.getString(R.string.buy_issue_to_access_supplement)));
    }

    @Test
    public void shareSendsTheIssueNameAppLinkAndCover() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        final File cover = new File(ImageFetcher.getImageFilePathFromURL(
                GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-580").coverURL, Bitmap.CompressFormat.JPEG));
        KioskTestSupport.waitUntil("the cached cover", cover::exists);

        details.findViewById(R.id.action_share).performClick();

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Pour la Science n°580"));
        assertTrue(text, text.contains(KioskTestSupport.startServer().getRoot() + "pages/application.html"));
        Uri coverUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(details.getPackageName() + ".provider", coverUri.getAuthority());
    }

    /** The home tab's headline issue (PLS-580), opened through its "Détails" button. */
    private static IssueDetailsActivity openHeadlineDetails() throws Exception {
        MainActivity main = ScreenTaps.startMainActivity().get();
        ScreenTaps.tapText(main.findViewById(R.id.main_fragment_container), "Détails");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PLS-580", intent.getStringExtra("contentId"));
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        TextView title = ScreenTaps.findText(details.getWindow().getDecorView(), "Pour la Science n°580");
        assertNotNull(title);
        return details;
    }
}
