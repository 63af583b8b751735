/*
 * Starts the data chain as the app starts it, through KioskTestSupport.startDataChain before each
 * test and a destroy of the returned activity after it, with one stub server shared by the whole
 * class. The tests check that the holder receives every overview entry type, the rubric's four
 * content ids in order, the issue details and an encrypted copy of the loaded-issue list. They
 * also check that newer issues come back after the cached timestamps are reset, that a refreshed
 * push token is sent to the server, and that application data are requested again once the stored
 * call times lie ahead of the clock. The server's log of received requests is what shows that a
 * request went out.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.stubserver.KioskServer;
import com.melvarex.utils.GenericFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data chain, started as the app starts it (the worker fragment), against the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataWebServicesHelperTest {

    private static KioskServer server;
    private GenericMagDataHolder genericMagDataHolder;
    private ActivityController<FragmentActivity> activityController;

    @BeforeClass
    public static void startServer() {
        server = KioskTestSupport.startServer();
    }

    @Before
    public void startDataChain() throws Exception {
        activityController = KioskTestSupport.startDataChain();
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    @After
    public void stopWorker() {
        // Destroying the activity ends the worker, so a chain started for one test does not carry
        // on into the next.
        activityController.destroy();
    }

    @Test
    public void dataChainFillsTheHolderAndStoresTheContentList() throws Exception {
        List<OverviewEntry.EntryType> entryTypes = new ArrayList<>();
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            entryTypes.add(overviewEntry.entryType);
        }
        // containsAll ignores order and duplicates, so any extra entry types do not make the test
        // fail.
        assertTrue(entryTypes.containsAll(Arrays.asList(OverviewEntry.EntryType.A_LA_UNE,
                OverviewEntry.EntryType.RUBRIC_PREVIEW, OverviewEntry.EntryType.HIGHLIGHT,
                OverviewEntry.EntryType.RUBRIC_SHORTCUT, OverviewEntry.EntryType.ASSOCIATED_APPLICATIONS,
                OverviewEntry.EntryType.SAS_BANNER, OverviewEntry.EntryType.RSS_FEED,
                OverviewEntry.EntryType.WEB_LINKS, OverviewEntry.EntryType.INFO)));
        KioskTestSupport.waitUntil("content ids list", () ->
                genericMagDataHolder.getRubricById("pls").getIssueCount() == 4);
        assertEquals(Arrays.asList("PLS-580", "PLS-579", "PLS-578", "PLS-577"),
                genericMagDataHolder.getRubricById("pls").getRelatedContentIdsList());
        assertTrue(genericMagDataHolder.isContentIdOffered("PLS-577"));
        // Parsing a new list of ids directly shows that it replaces the rubric's ids: [PLS-581,
        // PLS-580] takes the place of the four ids loaded above.
        FetchContentIdsJSONParser.parseJson(new JSONObject("{\"rubrics\":[{\"rubricId\":\"pls\",\"contentIds\":[\"PLS-581\",\"PLS-580\"]}]}"));
        assertEquals(Arrays.asList("PLS-581", "PLS-580"), genericMagDataHolder.getRubricById("pls").getRelatedContentIdsList());

        Issue issue = genericMagDataHolder.getIssueByContentId("PLS-579");
        assertEquals(1, issue.getSupplementsList().size());
        assertTrue(issue.pdfSize > 0);
        // The file is stored encrypted, so it is read back through the same helper before its
        // array length is compared with the holder's loaded issues.
        JSONArray storedIssues = new JSONArray(GenericFileUtils.readEncryptedFileFromInternalStorage(
                genericMagDataHolder, DataWebServicesHelper.LOADED_ISSUES_LIST_FILE_NAME));
        assertEquals(genericMagDataHolder.getLoadedIssuesList().size(), storedIssues.length());
    }

    @Test
    public void updateCheckBringsBackNewerIssues() throws Exception {
        // Every cached timestamp goes to 0, which makes the server's timestamp for PLS-580 newer,
        // so the update check loads that issue again.
        WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
        assertEquals(0, genericMagDataHolder.getIssueByContentId("PLS-580").issueTimestamp);

        KioskTestSupport.waitUntil("updated issue", () ->
                genericMagDataHolder.getIssueByContentId("PLS-580").issueTimestamp == 1796000000L);
    }

    @Test
    public void pushTokenIsRegistered() throws Exception {
        EventBus.getDefault().post(new PushTokenRefreshedEvent("jeton-push-1"));

        KioskTestSupport.waitUntil("push registration", () -> {
            // Every registerToPush request received so far is checked, because calls made earlier
            // in the class are also in the log.
            for (KioskServer.ReceivedRequest request : server.getReceivedRequests("registerToPush")) {
                if ("jeton-push-1".equals(request.parameters.get("regId"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void applicationDataIsFetchedAgainAfterARestart() throws Exception {
        // Last calls stored before the device restarted lie ahead of the new clock since boot.
        SharedPreferences userPrefs = genericMagDataHolder.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        for (String key : userPrefs.getAll().keySet()) {
            if (key.endsWith("_last_call")) {
                // Each stored last-call time is set to one hour (3600000 ms) after the current
                // time since boot, a value that could only have been saved before a restart.
                editor.putLong(key, SystemClock.elapsedRealtime() + 3600000L);
            }
        }
        // commit writes the preferences before it returns, so the calls launched below already
        // read the changed times.
        editor.commit();
        // The count is taken before the launch, so the wait below can only be met by a new request
        // and not by one sent earlier.
        final int applicationDataRequests = server.getReceivedRequests("fetchApplicationData").size();

        // The argument true is passed to the worker's launch of its web-service calls.
        WorkerFragment.getWorkerFragment().launchDataWebServicesCalls(true);

        KioskTestSupport.waitUntil("application data request", () ->
                server.getReceivedRequests("fetchApplicationData").size() > applicationDataRequests);
    }
}
