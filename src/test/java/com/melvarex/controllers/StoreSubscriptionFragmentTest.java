/*
 * Finds the home tab's banner for the offer entry, opens the store subscriptions from its button,
 * and checks the plan list as it is built from the server and the store. Tapping the monthly plan
 * shows the usage terms, and accepting them starts a purchase that is left unpaid; the terms
 * close, the store screen shows the contact-support error, the product stays without a valid
 * subscription and both plans remain listed. The second test puts an unparseable title colour into
 * every highlight entry and then reshows the home tab, to check that the banner is still built and
 * still shows its text. Banners are found by a recursive walk that matches each BannerWidget's
 * view tag against an entry id.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.OverviewEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.BannerWidget;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home tab's offer banner opens the store subscriptions: the server's two plans are listed
 * at the store's price, and accepting the terms of one starts a purchase that the store leaves
 * unpaid, which that screen tells. A title colour that does not parse leaves the banner shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionFragmentTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void plansListedAndPurchaseEndsUnpaid() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // A lambda may only capture effectively final locals, so the found banner is passed out
        // through this one-element array.
        View[] offerBanner = new View[1];
        // The condition searches the view tree again on each check, because the banner is added
        // only once the overview entries have been turned into views.
        KioskTestSupport.waitUntil("the offer banner", () -> (offerBanner[0] = findBanner(
                mainActivity.findViewById(R.id.main_fragment_container), "offre")) != null);
        offerBanner[0].findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment storeScreen = (DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("store_subscription_fragment");
        RecyclerView plans = storeScreen.getView().findViewById(R.id.recycler_view);
        // Two rows, one for each of the server's plans; the same count is checked again after the
        // failed purchase.
        assertEquals(2, plans.getAdapter().getItemCount());
        View monthlyPlan = plans.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(mainActivity.getString(R.string.subscription_for_period, mainActivity.getString(R.string.one_month)),
                ((TextView) monthlyPlan.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("Pour la Science, Hors-série", ((TextView) plans.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.description_text_view)).getText().toString());
        // The price is the one the store returns for the product, formatted for the locale, and
        // not one taken from the server.
        assertEquals("4,90 €", ((TextView) monthlyPlan.findViewById(R.id.price_text_view)).getText().toString());

        MainScreenSupport.tapInRecycler(plans, monthlyPlan);
        // The terms dialog uses the same tag as the search details screen.
        DialogFragment terms = (DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("terms_fragment");
        assertEquals(AppParameters.SUBSCRIPTION_USAGE_INFO,
                ((TextView) terms.getView().findViewById(R.id.content_text_view)).getText().toString());

        terms.getView().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the terms closes their dialog before the purchase result is shown.
        assertNull(mainActivity.getSupportFragmentManager().findFragmentByTag("terms_fragment"));
        // A DialogFragment is drawn in its own window, so the error text is searched under that
        // window's decor view and not under the activity's views.
        assertNotNull(ScreenTaps.findText(storeScreen.getDialog().getWindow().getDecorView(),
                mainActivity.getString(R.string.error_contact_support)));
        // The purchase was never paid, so no subscription may be recorded as valid for the monthly
        // product.
        assertFalse(SecureDataHandler.getSecureDataHandler().isSubscriptionStillValidForProductId("com.melvarex.pls.abo.mensuel"));
        assertEquals(2, plans.getAdapter().getItemCount());
    }

    @Test
    public void offerBannerWithAnUnreadableTitleColourStillShows() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // The colour is replaced only in HighlightEntry objects; the other overview entry types
        // keep their values.
        for (OverviewEntry entry : GenericMagDataHolder.getSharedInstance().getOverviewEntries()) {
            if (entry instanceof HighlightEntry) {
                ((HighlightEntry) entry).titleColor = "blanc";
            }
        }
        // Going to the More tab and back shows the home tab again after the entries have been
        // changed.
        MainScreenSupport.selectTab(mainActivity, R.string.more);
        MainScreenSupport.selectTab(mainActivity, R.string.home);

        View[] offerBanner = new View[1];
        KioskTestSupport.waitUntil("the offer banner", () -> (offerBanner[0] = findBanner(
                mainActivity.findViewById(R.id.main_fragment_container), "offre")) != null);
        // The banner's title text must still be there even though its colour could not be read.
        assertNotNull(ScreenTaps.findText(offerBanner[0], "Abonnez-vous et lisez tous les numéros"));
    }

    /**
     * Walks the tree depth-first and returns the first BannerWidget whose tag under view_tag_key
     * equals entryId, or null when there is none. Unlike the search helpers in ScreenTaps, it also
     * looks inside views that are not visible.
     */
    private static View findBanner(View view, String entryId) {
        // When a view has no tag, getTag returns null and equals is false, so views without a tag
        // are passed over.
        if (view instanceof BannerWidget && entryId.equals(view.getTag(R.string.view_tag_key))) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findBanner(group.getChildAt(index), entryId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
