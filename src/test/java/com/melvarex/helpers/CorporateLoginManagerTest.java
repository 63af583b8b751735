/*
 * Signs in to a corporate account through CorporateLoginManager and checks the result that is
 * passed to its callback and the account kept by SecureDataHandler. Sign-in finishes on another
 * thread, so each test waits until the callback has set the message field it expects before it
 * asserts. Before each test the device id is set and the application parameters are loaded, so
 * that the manager has both ready when it is called.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvarex.model.CorporateData;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Corporate sign-in: the server's token is kept for the signed-in account; wrong credentials show
 * the server's message and sign nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class CorporateLoginManagerTest {

    /**
     * Set by the callback when a sign-in succeeds; it stays null until then.
     */
    private String connectionMessage;
    /**
     * Set by the callback when a sign-in is refused, and null until then.
     */
    private String failureMessage;
    /**
     * JUnit makes a new test instance for each test, so both messages start out null and the
     * callback of one test never writes into another test's fields.
     */
    private final CorporateLoginManager.CorporateLoginManagerCallback callback =
            new CorporateLoginManager.CorporateLoginManagerCallback() {
                @Override
                public void connectedToCorporateWithMessage(String message) {
                    connectionMessage = message;
                }

                @Override
                public void failedToConnectWithMessage(String message) {
                    failureMessage = message;
                }
            };

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Before
    public void loadApplicationParameters() throws Exception {
        KioskTestSupport.setDeviceId();
        KioskTestSupport.loadApplicationParameters();
    }

    @Test
    public void goodCredentialsSignInWithTheServerToken() throws Exception {
        CorporateLoginManager corporateLoginManager = new CorporateLoginManager(GenericMagDataHolder.getSharedInstance());
        corporateLoginManager.setCorporateLoginManagerCallback(callback);
        corporateLoginManager.connectToCorporate("bibliotheque", "lecture2026");
        // The server's welcome message arrives through the callback, and the account is read only
        // after it has arrived.
        KioskTestSupport.waitUntil("corporate sign-in", () -> connectionMessage != null);

        CorporateData.CorporateAccount account =
                SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        assertEquals("Bienvenue dans l'espace de la bibliothèque.", connectionMessage);
        // The token that is stored must be the exact one the server sent back for this login.
        assertEquals("kut-bibliotheque-7f3a", account.getCorporateToken());
        assertEquals("bibliotheque", account.getCorporateLogin());
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        CorporateLoginManager corporateLoginManager = new CorporateLoginManager(GenericMagDataHolder.getSharedInstance());
        corporateLoginManager.setCorporateLoginManagerCallback(callback);
        corporateLoginManager.connectToCorporate("bibliotheque", "mauvais");
        // The refusal also arrives through the callback, so the test waits for it before checking
        // anything.
        KioskTestSupport.waitUntil("corporate refusal", () -> failureMessage != null);

        assertEquals("Identifiant ou mot de passe incorrect.", failureMessage);
        // After a refused sign-in the stored account must still report that nobody is signed in.
        assertFalse(SecureDataHandler.getSecureDataHandler().getCorporateData()
                .getSignedInCorporateAccount().isAccountSignedIn());
    }
}
