/*
 * Tests IssueDetailsActivity for the headline issue; each test opens it through
 * openHeadlineDetails. That helper taps "Détails" on the main screen, checks the started intent,
 * pauses and stops the main screen, and builds the details activity. The tests cover the price
 * button and a posted BillingEvent, the extracts slideshow, and a suggestion's details with its
 * supplement. They also cover a supplement download stopped from its cover after an editor
 * sign-in, and the share chooser. The main field keeps the main screen so that dialogs can be told
 * apart by the activity that owns them.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageFetcher;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The details page of an issue, opened from the home tab's "Détails" button: its price button and
 * the outcomes of buying, its page extracts, its suggestions and supplements, and the share button.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsActivityTest {

    /**
     * Set by openHeadlineDetails and compared against each dialog's activity in the restore test.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void priceButtonPurchaseEndsUnpaidAndRestoreEndsOnThisPage() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        TextView priceButton = details.findViewById(R.id.main_action_button);
        // While the issue is not owned, the button shows the formatted price.
        assertEquals("4,90 €", priceButton.getText().toString());

        priceButton.performClick();
        // Once the looper runs, the page is expected to show the support error text, so the
        // purchase ends unpaid.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ScreenTaps.findText(details.getWindow().getDecorView(), details.getString(R.string.error_contact_support)));

        // A store that finds the issue already owned offers to restore, on this page and not on the
        // main screen behind it (pages the other tests left open offer it too): the account holds
        // nothing.
        BillingEvent alreadyOwned = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
        // Code 7 is the store's already-owned response, which is what leads to the restore offer.
        alreadyOwned.setErrorCode(7);
        // Posted on the default EventBus, so any open page subscribed to it may react.
        EventBus.getDefault().post(alreadyOwned);
        AlertDialog restoreDialog = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context screen = dialog.getContext();
            // A dialog's context can be a wrapper such as a themed one, so base contexts are
            // unwrapped until the owning activity is reached.
            while (!(screen instanceof Activity)) {
                screen = ((ContextWrapper) screen).getBaseContext();
            }
            // No showing dialog may belong to the main screen.
            assertFalse(dialog.isShowing() && screen == main);
            if (dialog.isShowing() && screen == details) {
                restoreDialog = (AlertDialog) dialog;
            }
        }
        restoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the restore finish and its progress text go away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ScreenTaps.findText(details.getWindow().getDecorView(), details.getString(R.string.restore_success_no_purchase)));
        assertNull(ScreenTaps.findText(details.getWindow().getDecorView(), details.getString(R.string.restore_in_progress)));
    }

    @Test
    public void extractOpensTheSlideshowAtItsPage() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        assertNotNull(ScreenTaps.findText(details.findViewById(R.id.extracts_view), "Page 2"));
        // The cover view must be laid out taller than it is wide.
        assertTrue(details.findViewById(R.id.cover_image_view).getHeight() > details.findViewById(R.id.cover_image_view).getWidth());

        // Tapping position 1 must open the slideshow at pager index 1.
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
        // The first suggestion is the next issue, PLS-579.
        Intent suggestionIntent = shadowOf(details).getNextStartedActivity();
        assertEquals("PLS-579", suggestionIntent.getStringExtra("contentId"));

        IssueDetailsActivity suggestion = Robolectric.buildActivity(IssueDetailsActivity.class, suggestionIntent).setup().get();
        assertNotNull(ScreenTaps.findText(suggestion.getWindow().getDecorView(), "Pour la Science n°579"));
        ScreenTaps.tapItem(ScreenTaps.find(suggestion.findViewById(R.id.supplements_view), RecyclerView.class), 0);

        // Tapping the supplement of an issue the user does not own shows a dialog asking to buy
        // the issue.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(ScreenTaps.findText(dialog.getWindow().getDecorView(),
                suggestion.getString(R.string.buy_issue_to_access_supplement)));
    }

    @Test
    public void supplementDownloadStopsFromItsCoverAfterSignIn() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        ScreenTaps.tapItem(ScreenTaps.find(details.findViewById(R.id.suggestions_view), RecyclerView.class), 0);
        IssueDetailsActivity suggestion = Robolectric.buildActivity(IssueDetailsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // The paper subscriber's sign-in unlocks the issue while its supplement is shown.
        new EditorSubscriptionManager(GenericMagDataHolder.getSharedInstance()).connectToEditor("abonne@exemple.fr", "papier2026", false);
        KioskTestSupport.waitUntil("the sign-in", () -> SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        Issue supplement = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-579-S");
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // At 1024 bytes per second, the supplement is still downloading when pause is tapped.
        System.setProperty("kiosk.server.bytesPerSecond", "1024");
        try {
            RecyclerView supplements = ScreenTaps.find(suggestion.findViewById(R.id.supplements_view), RecyclerView.class);
            ScreenTaps.tapItem(supplements, 0);
            // Progress above zero means bytes have arrived, so the pause acts on a running
            // download.
            KioskTestSupport.waitUntil("the supplement's first bytes", () -> downloadManager.getCurrentlyDownloadingIssueProgress() > 0);
            // The pause icon sits in the supplement's cover row at position 0.
            supplements.getLayoutManager().findViewByPosition(0).findViewById(R.id.pause_image_view).performClick();
            KioskTestSupport.waitUntil("the download stopped", () -> !downloadManager.isDownloadRunning());
            // The stopped download must leave no supplement on storage.
            assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(supplement));
        } finally {
            // Cleared in finally so that a failed wait cannot leave the server throttled for other
            // tests.
            System.clearProperty("kiosk.server.bytesPerSecond");
        }
    }

    @Test
    public void shareSendsTheIssueNameAppLinkAndCover() throws Exception {
        IssueDetailsActivity details = openHeadlineDetails();
        // The cached file's path is derived from the cover URL and the JPEG format, and the test
        // waits for it before sharing so the cover can be attached.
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
        // The link is expected to point to the stub server's application page.
        assertTrue(text, text.contains(KioskTestSupport.startServer().getRoot() + "pages/application.html"));
        Uri coverUri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cover is shared as a content URI whose authority is the package name plus
        // ".provider".
        assertEquals(details.getPackageName() + ".provider", coverUri.getAuthority());
    }

    /**
     * The home tab's headline issue (PLS-580), opened through its "Détails" button; the main screen
     * leaves the front, as on a device.
     */
    private IssueDetailsActivity openHeadlineDetails() throws Exception {
        ActivityController<MainActivity> mainController = ScreenTaps.startMainActivity();
        main = mainController.get();
        // The started intent checked below confirms that this tap opened the headline issue,
        // PLS-580.
        ScreenTaps.tapText(main.findViewById(R.id.main_fragment_container), "Détails");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PLS-580", intent.getStringExtra("contentId"));
        mainController.pause().stop();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        // Finding the title confirms that the page has bound the issue's data.
        TextView title = ScreenTaps.findText(details.getWindow().getDecorView(), "Pour la Science n°580");
        assertNotNull(title);
        return details;
    }
}
