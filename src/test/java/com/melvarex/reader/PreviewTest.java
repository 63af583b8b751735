/*
 * Starts the test server, downloads PLS-580 without buying it and switches
 * AppParameters.PREVIEW_MODE to a timed preview. ReadIssueAction first shows a popup, and its
 * positive button starts the reader in PREVIEW play mode with a 90-second period. The reader built
 * from that intent is checked for the issue's colour and FLAG_SECURE. The main looper is then
 * advanced 85 and then 6 more seconds to show the buy popup appears only after the period.
 * Clicking buy posts a PurchaseIssueEvent, caught by this test's subscriber while it is registered
 * on the default EventBus, and finishes the reader.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.PreviewMode;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue downloaded from the server but not bought opens, after the free preview popup, as a
 * timed preview; when the time is up the buy popup shows, and buying closes the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    /**
     * Filled by onPurchaseIssueEvent only while the test is registered on the EventBus.
     */
    private final List<String> purchasedContentIds = new ArrayList<>();

    @Subscribe
    public void onPurchaseIssueEvent(PurchaseIssueEvent event) {
        purchasedContentIds.add(event.getContentId());
    }

    @Test
    public void notOwnedIssueIsPreviewedForItsTimeThenOffersToBuyIt() throws Exception {
        KioskTestSupport.startServer();
        ActivityController<FragmentActivity> app = ReaderTestSupport.downloadIssue("PLS-580");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-580");
        // The server's app.json asks for previews by page; a timed preview is its other setting.
        AppParameters.PREVIEW_MODE = PreviewMode.PREVIEW_BY_DURATION;

        // execute only shows the popup; nothing starts until it is accepted, as the null peek
        // below checks.
        new ReadIssueAction(app.get()).execute(issue);
        // Runs the posted work so the popup is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog previewPopup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(previewPopup.isShowing());
        assertEquals(null, shadowOf(app.get()).peekNextStartedActivity());
        previewPopup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(ReadIssueAction.IssuePlayMode.PREVIEW.toString(), intent.getStringExtra("PLAY_MODE"));
        // A 90-second period; the 85 and 6 second waits below fall either side of it.
        assertEquals(90, intent.getIntExtra("PREVIEW_PERIOD", 0));

        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderViewController pages = (ReaderViewController) reader.get().getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        int issueColor = Color.parseColor("#1F5FA8");
        // The page colour is sampled at half width and 90% of the height.
        assertEquals(issueColor, ReaderTestSupport.waitForColor(pages.getView(), 0.5f, 0.9f, issueColor));
        // Previews set FLAG_SECURE, tested as a bit in the window flags.
        assertTrue((reader.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // At 85 seconds, still inside the 90-second period, no buy popup exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        assertEquals(null, reader.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment"));
        // Six more seconds bring the total to 91, past the period, so the popup must now exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        BuyIssuePopup buyPopup = (BuyIssuePopup) reader.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment");
        assertNotNull(buyPopup);
        assertTrue(buyPopup.isPopupShowing());
        TextView buyButton = buyPopup.getView().findViewById(R.id.buy_issue_button);
        String price = intent.getStringExtra("ISSUE_PRICE");
        String purchase = reader.get().getString(R.string.purchase);
        // The button shows the purchase string alone when the intent has no price or an empty one,
        // otherwise that string, a space and the price.
        assertEquals(price == null || price.isEmpty() ? purchase : purchase + " " + price, buyButton.getText().toString());

        // Registered only around the click, so only this click's purchase event is recorded.
        EventBus.getDefault().register(this);
        buyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        assertEquals("PLS-580", purchasedContentIds.get(0));
        // Buying closes the reader.
        assertTrue(reader.get().isFinishing());
        // Destroys the main app activity that downloadIssue started.
        app.destroy();
    }
}
