/*
 * Exercises the corporate account screen through the real UI action of the home tab's web links.
 * The test finds the "Espace entreprise" link, performs its action, and fills the native login
 * form. It then waits until the signed-in layout shows with its documents loaded. Finally it
 * confirms sign-out through the dialog and checks both the stored account state and the form shown
 * again. AppParameters is changed as static state before the action runs.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The corporate screen that the home tab's "open_corporate_sign_in_view" web link opens: signing in
 * with the form shows the account and its documents, signing out shows the form again.
 */
@RunWith(RobolectricTestRunner.class)
public class CorporateAccountFragmentTest {

    /**
     * The tag under which the screen is looked up in MainActivity's fragment manager.
     */
    private static final String TAG = "corporate_connection_fragment";

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void signInWithTheFormThenSignOut() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // The server's app offers the web login page; without one the app shows its own form.
        AppParameters.CORPORATE_WEB_LOGIN_URL = "";
        // The link is picked by its label from the "liens" web-links entry; if no label matches,
        // no action runs.
        for (WebLink link : ((WebLinksEntry) GenericMagDataHolder.getSharedInstance().getOverviewEntryById("liens")).getWebLinkList()) {
            if (link.label.equals("Espace entreprise")) {
                UIActionManager.performUIAction(mainActivity, link.action);
            }
        }
        View screen = MainScreenSupport.screenIn(mainActivity, TAG, CorporateAccountFragment.class).getView();
        // The native form's layout being visible shows that the web login page was not used.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.native_login_parent_layout).getVisibility());

        ((EditText) screen.findViewById(R.id.input_login)).setText("bibliotheque");
        ((EditText) screen.findViewById(R.id.input_password)).setText("lecture2026");
        screen.findViewById(R.id.login_button).performClick();
        // Both conditions are needed: the logout layout shows once signed in, but the documents
        // have loaded only when the spinner is gone.
        KioskTestSupport.waitUntil("the signed-in view with its documents",
                () -> screen.findViewById(R.id.logout_parent_layout).getVisibility() == View.VISIBLE
                        && screen.findViewById(R.id.content_loading_spinner).getVisibility() != View.VISIBLE);
        assertEquals("Bienvenue dans l'espace de la bibliothèque.", ShadowToast.getTextOfLatestToast());
        assertEquals("bibliotheque", ((TextView) screen.findViewById(R.id.account_name_text_view)).getText().toString());

        screen.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirmation posted before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The account state is checked in SecureDataHandler as well as on screen.
        assertFalse(SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount().isAccountSignedIn());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_parent_layout).getVisibility());
    }
}
