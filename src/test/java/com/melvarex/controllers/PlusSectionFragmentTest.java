/*
 * Opens each link of the More tab through MainScreenSupport and checks the screen it shows in its
 * full-screen dialog. Results are checked at the edges: the URL a WebView loaded, the intents
 * Robolectric recorded as started, values stored in SecureDataHandler, and requests the stub
 * server received. A fresh MainActivity is started before each test, while the server is started
 * once for the class.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.stubserver.KioskServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab's links to the support page, the credits, the backup account, the site's page and
 * the reset of the cached data.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusSectionFragmentTest {

    /**
     * Set by startApp before each test, so no test sees the screens another test opened.
     */
    private MainActivity mainActivity;

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Before
    public void startApp() throws Exception {
        // Waits until the server's data is loaded, because the More tab's links come from that
        // data.
        mainActivity = MainScreenSupport.startMainActivity();
    }

    /**
     * The support page must load the server's "pages/aide.html". The contact button starts a
     * chooser, so the mail intent is read from the chooser's EXTRA_INTENT extra, and its first
     * recipient and its body are then checked.
     */
    @Test
    public void supportShowsItsPageAndWritesToTheSupportAddress() {
        View screen = MainScreenSupport.openMoreLink(mainActivity, "Nous contacter", "support_fragment", SupportFragment.class).getView();
        assertEquals(KioskServer.shared().getRoot() + "pages/aide.html",
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
        screen.findViewById(R.id.contact_button).performClick();
        Intent email = shadowOf(mainActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@kiosk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("appareil-de-test"));
    }

    /**
     * The about screen must show AppParameters.ABOUT_VIEW_DESCRIPTION, compared as plain text.
     */
    @Test
    public void aboutShowsTheServerDescription() {
        View screen = MainScreenSupport.openMoreLink(mainActivity, "À propos", "about_fragment", AboutFragment.class).getView();
        assertEquals(AppParameters.ABOUT_VIEW_DESCRIPTION,
                ((TextView) screen.findViewById(R.id.description_text_view)).getText().toString());
    }

    /**
     * The button starts an account picker for a result, and its description override must be the
     * backup text. Feeding back RESULT_OK with an account name acts as the user's choice, which
     * must be both stored and shown.
     */
    @Test
    public void backupKeepsTheChosenAccount() {
        View screen = MainScreenSupport.openMoreLink(mainActivity, "Sauvegarde", "backup_fragment", BackupFragment.class).getView();
        screen.findViewById(R.id.config_mail_button).performClick();
        Intent picker = shadowOf(mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(mainActivity.getString(R.string.backup_description), picker.getStringExtra("descriptionTextOverride"));
        shadowOf(mainActivity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "lecteur@exemple.fr"));
        assertEquals("lecteur@exemple.fr", SecureDataHandler.getSecureDataHandler().getBackupMail());
        assertEquals("lecteur@exemple.fr", ((TextView) screen.findViewById(R.id.backup_mail_text_view)).getText().toString());
    }

    /**
     * The WebView here sits deeper in the screen than a fixed id lookup reaches, so it is found by
     * walking the view tree.
     */
    @Test
    public void sitePageOpensInside() {
        View screen = MainScreenSupport.openMoreLink(mainActivity, "Notre site", "web_fragment", WebFragment.class).getView();
        assertEquals(KioskServer.shared().getRoot() + "pages/site.html", shadowOf(findWebView(screen)).getLastLoadedUrl());
    }

    /**
     * Counts the update-check requests before the reset, then waits until a new one arrives and
     * issue PLS-580 has a timestamp above 0 again. Both happen after the reset toast, in the
     * background.
     */
    @Test
    public void resetDataFetchesTheIssuesAgain() throws Exception {
        int updateChecks = KioskServer.shared().getReceivedRequests("checkContentUpdate").size();
        MainScreenSupport.selectTab(mainActivity, R.string.more);
        MainScreenSupport.tapMoreLink(mainActivity, "Réinitialiser les données");
        assertEquals(mainActivity.getString(R.string.data_reset), ShadowToast.getTextOfLatestToast());
        KioskTestSupport.waitUntil("the update check and the issues timestamped again",
                () -> KioskServer.shared().getReceivedRequests("checkContentUpdate").size() > updateChecks
                        && GenericMagDataHolder.getSharedInstance().getIssueByContentId("PLS-580").issueTimestamp > 0);
    }

    /**
     * Depth-first search that returns the first WebView met, the view itself before its children,
     * or null when none exists. For a view that is not a ViewGroup, the loop condition fails at
     * once.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            WebView webView = findWebView(((ViewGroup) view).getChildAt(index));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }
}
