/*
 * Signs in through EditorSubscriptionManager against the stub server and checks the ownership that
 * SecureDataHandler then reports. Each test first runs the full data chain, so the issues and
 * rubrics are loaded and the managers' static instances start fresh. The shared callback stores
 * whichever message arrives. waitUntil polls for it because the answer arrives asynchronously
 * while the main looper is idled.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.pourlascience.GenericMagDataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Signing in with a paper subscriber's account unlocks the issues of its rubric and period.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionManagerTest {

    private ActivityController<FragmentActivity> activityController;
    /**
     * Null until the callback reports success. JUnit makes a new test instance per test method, so
     * it starts null in each test.
     */
    private String connectionMessage;
    /**
     * Null until the callback reports a refusal; a test that waits on one message times out if the
     * other arrives instead.
     */
    private String failureMessage;
    /**
     * One listener serves all three tests, and each test waits on the field its case should fill.
     */
    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback callback =
            new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
                @Override
                public void connectedToEditorSubscriptionWithMessage(String message) {
                    connectionMessage = message;
                }

                @Override
                public void failedToConnectWithMessage(String message) {
                    failureMessage = message;
                }
            };

    @BeforeClass
    public static void startServer() {
        // The returned server is not needed here; the sign-in only needs it running.
        KioskTestSupport.startServer();
    }

    @Before
    public void startDataChain() throws Exception {
        // Clears the static managers, so ownership granted by an earlier test's sign-in does not
        // carry over.
        activityController = KioskTestSupport.startDataChain();
    }

    @After
    public void stopDataChain() {
        activityController.destroy();
    }

    @Test
    public void editorSignInUnlocksItsRubricIssues() throws Exception {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Checked before sign-in, so the later true can only come from the connection.
        assertFalse(secureDataHandler.isIssueOwned(genericMagDataHolder.getIssueByContentId("PLS-580")));

        EditorSubscriptionManager editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
        editorSubscriptionManager.setEditorSubscriptionManagerCallback(callback);
        editorSubscriptionManager.connectToEditor("abonne@exemple.fr", "papier2026", false);
        // Only success sets connectionMessage, so a refused sign-in would end here in a timeout
        // rather than a wrong assertion.
        KioskTestSupport.waitUntil("editor sign-in", () -> connectionMessage != null);

        assertEquals("Bienvenue, abonné papier.", connectionMessage);
        assertTrue(secureDataHandler.isIssueOwned(genericMagDataHolder.getIssueByContentId("PLS-580")));
        // DOS-12 stays locked: the sign-in unlocks only the issues of the account's own rubric.
        assertFalse(secureDataHandler.isIssueOwned(genericMagDataHolder.getIssueByContentId("DOS-12")));
    }

    @Test
    public void accountWithoutRubricsUnlocksItsIssues() throws Exception {
        EditorSubscriptionManager editorSubscriptionManager =
                new EditorSubscriptionManager(GenericMagDataHolder.getSharedInstance());
        editorSubscriptionManager.setEditorSubscriptionManagerCallback(callback);
        // This account grants issues without naming rubrics; PLS-580 must still end up owned.
        editorSubscriptionManager.connectToEditor("lecteur@exemple.fr", "numero2026", false);
        KioskTestSupport.waitUntil("editor sign-in", () -> connectionMessage != null);

        assertEquals("Bienvenue, lecteur.", connectionMessage);
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(
                GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-580")));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        EditorSubscriptionManager editorSubscriptionManager =
                new EditorSubscriptionManager(GenericMagDataHolder.getSharedInstance());
        editorSubscriptionManager.setEditorSubscriptionManagerCallback(callback);
        editorSubscriptionManager.connectToEditor("abonne@exemple.fr", "mauvais", false);
        // Waits on failureMessage, the field the refusal path fills.
        KioskTestSupport.waitUntil("editor refusal", () -> failureMessage != null);

        assertEquals("Identifiant ou mot de passe incorrect.", failureMessage);
        // A refused sign-in must leave the editor subscription disconnected, so no editor
        // ownership applies.
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
    }
}
