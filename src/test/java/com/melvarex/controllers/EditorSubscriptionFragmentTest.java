/*
 * Tests the paper subscription screen, a DialogFragment looked up by tag in MainActivity. The
 * first test signs in with the form and waits for the screen to close itself. It checks the
 * connection in SecureDataHandler and the welcome toast, reopens the screen to see the account,
 * and signs out through the confirmation dialog. The second test dismisses the screen right after
 * the sign-in tap. It checks that the late answer still connects the account and does not add the
 * fragment back.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The paper subscriber's screen, opened from the More tab: signing in with the server's account
 * closes it (closeLoginViewAfterSignIn), and signing out from it shows the form again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest {

    /**
     * The tag of the dialog fragment; when it is missing from the fragment manager, the screen has
     * closed.
     */
    private static final String TAG = "editor_subscription_fragment";

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void signInFromMoreTabThenSignOut() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        // The screen is reached through the More tab's "Abonnement papier" link, and its
        // fragment's view is what the test drives.
        View screen = MainScreenSupport.openMoreLink(mainActivity, "Abonnement papier", TAG, EditorSubscriptionFragment.class).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_parent_layout).getVisibility());

        ((EditText) screen.findViewById(R.id.input_login)).setText("abonne@exemple.fr");
        ((EditText) screen.findViewById(R.id.input_password)).setText("papier2026");
        screen.findViewById(R.id.login_button).performClick();
        // The screen closes itself after sign-in, so the test only waits for the tag to disappear.
        KioskTestSupport.waitUntil("the screen closed after sign-in",
                () -> mainActivity.getSupportFragmentManager().findFragmentByTag(TAG) == null);
        assertTrue(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        assertEquals("Bienvenue, abonné papier.", ShadowToast.getTextOfLatestToast());

        // Reopening gives a fresh screen, which now shows the signed-in layout with the account
        // name.
        screen = MainScreenSupport.openMoreLink(mainActivity, "Abonnement papier", TAG, EditorSubscriptionFragment.class).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logout_parent_layout).getVisibility());
        assertEquals("abonne@exemple.fr", ((TextView) screen.findViewById(R.id.account_name_text_view)).getText().toString());

        screen.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the confirmation before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_parent_layout).getVisibility());
    }

    @Test
    public void signInAnsweredAfterTheScreenClosed() throws Exception {
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        EditorSubscriptionFragment fragment = MainScreenSupport.openMoreLink(mainActivity, "Abonnement papier", TAG, EditorSubscriptionFragment.class);
        View screen = fragment.getView();
        ((EditText) screen.findViewById(R.id.input_login)).setText("abonne@exemple.fr");
        ((EditText) screen.findViewById(R.id.input_password)).setText("papier2026");
        screen.findViewById(R.id.login_button).performClick();
        ((DialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(TAG)).dismiss();
        // Runs the dismissal's transaction at once, so the fragment is removed before the wait
        // starts.
        mainActivity.getSupportFragmentManager().executePendingTransactions();
        KioskTestSupport.waitUntil("the sign-in answered",
                () -> SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        // The connection succeeded, yet the answer must not have added the fragment back.
        assertFalse(fragment.isAdded());
    }
}
