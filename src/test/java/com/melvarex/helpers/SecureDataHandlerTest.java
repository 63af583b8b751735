/*
 * Tests SecureDataHandler.isIssueOwned against issues built in memory from JSON, and the round
 * trip of its encrypted purchase file. setUp turns off the global free switches so ownership comes
 * only from the rules under test. It also clears the handler singleton, makes AsyncTask work run
 * inline, and registers rubric R1 listing all five test content ids, with OFFERED marked as
 * offered. Clearing the singleton before and after each test acts like an app restart, so each
 * test gets a freshly built handler.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/**
 * The ownership rule that decides whether an issue opens in full or as a preview, and the purchase
 * data that SecureDataHandler keeps in its encrypted file across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    private GenericMagDataHolder holder;

    @Before
    public void setUp() throws Exception {
        // These static switches are global, so each is reset before each test; left true, they
        // could make every issue owned.
        AppParameters.IS_APPLICATION_FREE = false;
        AppParameters.IS_FREE_DEVICE = false;
        AppParameters.IGNORE_REGISTERED_PURCHASES = false;
        // Ensures getSecureDataHandler below builds a new handler with no purchases from an
        // earlier test.
        forgetSecureDataHandler();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        holder = GenericMagDataHolder.getSharedInstance();
        IssueRubric rubric = new IssueRubric("R1");
        // All five ids belong to R1, so a store subscription on R1 covers MARCH and SEPTEMBER and
        // only its period decides.
        rubric.addRelatedContentIdsList(Arrays.asList("FREE", "OFFERED", "PAID", "MARCH", "SEPTEMBER"));
        rubric.addOfferedContentIds(Collections.singletonList("OFFERED"));
        holder.addIssueRubric(rubric);
    }

    @After
    public void tearDown() throws Exception {
        forgetSecureDataHandler();
    }

    /** As at a new start of the app: the handler is made again over the current application. */
    private static void forgetSecureDataHandler() throws Exception {
        // The name must match SecureDataHandler's private static field; if that field is renamed,
        // this throws NoSuchFieldException.
        Field instance = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Builds an issue whose product id is "pls_" plus the content id and whose one legacy product
     * id is "old_" plus the content id. A non-null supplementId adds one supplement with the same
     * publication date.
     */
    private static Issue issue(String contentId, String publicationDate, String productType, String supplementId)
            throws Exception {
        JSONObject json = new JSONObject().put("contentId", contentId).put("publicationDate", publicationDate)
                .put("productId", "pls_" + contentId).put("legacyProductIds", new JSONArray().put("old_" + contentId))
                .put("productType", productType);
        if (supplementId != null) {
            json.put("supplements", new JSONArray().put(
                    new JSONObject().put("contentId", supplementId).put("publicationDate", publicationDate)));
        }
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        return issue;
    }

    @Test
    public void freeAndOfferedIssuesAreOwnedAndAnUnpaidOneIsNot() throws Exception {
        SecureDataHandler handler = SecureDataHandler.getSecureDataHandler();

        // FREE is owned through its "free" product type, OFFERED through R1's offered list; PAID
        // has neither and no purchase.
        assertTrue(handler.isIssueOwned(issue("FREE", "2026-01-01", "free", null)));
        assertTrue(handler.isIssueOwned(issue("OFFERED", "2026-01-01", "non-consumable", null)));
        assertFalse(handler.isIssueOwned(issue("PAID", "2026-01-01", "non-consumable", null)));
    }

    @Test
    public void buyingTheLegacyProductOwnsTheIssueAndItsSupplement() throws Exception {
        SecureDataHandler handler = SecureDataHandler.getSecureDataHandler();
        Issue paid = issue("PAID", "2026-01-01", "non-consumable", "PAID-S");
        // Adding the parent also makes its supplement findable in the holder by content id.
        holder.addIssue(paid);
        Issue supplement = holder.getIssueByContentId("PAID-S");
        assertFalse(handler.isIssueOwned(supplement));

        // Registers the parent's legacy product id, not its current one; that purchase must also
        // count for the supplement.
        handler.addManagedItem("old_PAID");

        assertTrue(handler.isIssueOwned(supplement));
        assertTrue(handler.isIssueOwned(paid));
    }

    @Test
    public void storeSubscriptionOwnsTheIssuesOfItsRubricPublishedInItsPeriodForGood() throws Exception {
        SecureDataHandler handler = SecureDataHandler.getSecureDataHandler();
        StoreSubscription storeSubscription = new StoreSubscription();
        // A store subscription tied to rubric R1 by its product id.
        storeSubscription.fillObjectFromJSON(new JSONObject("{\"productId\":\"pls_sub\",\"rubrics\":[\"R1\"]}"));
        holder.addStoreSubscription(storeSubscription);
        Issue march = issue("MARCH", "2026-03-01", "non-consumable", null);
        Issue september = issue("SEPTEMBER", "2026-09-01", "non-consumable", null);

        // The period covers the MARCH issue's publication date and ends before the SEPTEMBER one.
        assertTrue(handler.addStoreSubscriptionPeriod("pls_sub", "2026-01-01", "2026-06-30", false));

        assertTrue(handler.isIssueOwned(march));
        // SEPTEMBER is in R1 but was published after the period, so it stays locked.
        assertFalse(handler.isIssueOwned(september));
        // Cleaning against an empty list of active subscriptions still leaves MARCH owned: an
        // issue published inside a paid period stays owned.
        handler.cleanPurchasedSubscriptions(Collections.<String>emptyList());
        assertTrue(handler.isIssueOwned(march));
    }

    @Test
    public void issuesDeliveredToTheEditorAccountAreOwnedOnlyWhileConnected() throws Exception {
        SecureDataHandler handler = SecureDataHandler.getSecureDataHandler();
        EditorSubscription editorSubscription = handler.getActiveEditorSubscription();
        // Delivered ids grant ownership only together with the connected flag.
        editorSubscription.addDeliveredContentIds(Collections.singletonList("SEPTEMBER"));
        editorSubscription.setConnectedToEditor(true);
        Issue september = issue("SEPTEMBER", "2026-09-01", "non-consumable", null);

        assertTrue(handler.isIssueOwned(september));
        editorSubscription.setConnectedToEditor(false);
        // Same issue, same delivery; only disconnecting revokes ownership.
        assertFalse(handler.isIssueOwned(september));
    }

    @Test
    public void purchasesAreKeptInTheEncryptedFileAcrossStarts() throws Exception {
        SecureDataHandler handler = SecureDataHandler.getSecureDataHandler();
        handler.addOwnedItemId("PAID");
        handler.addStoreSubscriptionPeriod("pls_sub", "2026-01-01", "2026-06-30", true);
        handler.saveData();
        // Lets saveData's write finish before the handler is forgotten.
        shadowOf(Looper.getMainLooper()).idle();

        forgetSecureDataHandler();
        // A new handler with nothing in memory, so what follows can only come from the file.
        SecureDataHandler reloaded = SecureDataHandler.getSecureDataHandler();
        boolean[] loaded = {false};
        reloaded.loadData(() -> loaded[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        // Confirms loadData finished before the ownership checks below.
        assertTrue(loaded[0]);
        assertTrue(reloaded.isIssueOwned(issue("PAID", "2026-01-01", "non-consumable", null)));
        assertEquals("2026-06-30", reloaded.getPurchasedSubscriptionByProductId("pls_sub").getEndDate());
        // The stored subscription comes back with its end date and is still reported valid.
        assertTrue(reloaded.isSubscriptionStillValidForProductId("pls_sub"));
    }
}
