/*
 * Checks that PreviewManager keeps the time spent in a timed preview. setUp registers a 60-second
 * preview issue, and restartPreviewManager clears the static singleton so the next
 * getPreviewManager builds a fresh instance, as at an app start. Time passes by advancing the
 * paused main looper's clock instead of sleeping. With the AsyncTask executor replaced by
 * Runnable::run, background work runs inline on the calling thread.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.PreviewMode;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The timed preview of an issue that is not owned: the time spent is kept across reader sessions
 * and starts of the app, so reopening the issue does not give the full preview again.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewManagerTest {

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.setDeviceId();
        // Makes AsyncTask work run at once on the calling thread, so saves and loads finish before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Duration mode is the one in which startPreviewForContentId counts time and the callback
        // fires when it runs out.
        AppParameters.PREVIEW_MODE = PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY;
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"PLS-577\",\"publicationDate\":\"2026-08-01\","
                + "\"previewDurationInSeconds\":60}"));
        // Registered in the shared holder, so the manager finds issue PLS-577 by its content id.
        GenericMagDataHolder.getSharedInstance().addIssue(issue);
    }

    /** As at a new start of the app: the manager is made again and reads its file. */
    private static PreviewManager restartPreviewManager() throws Exception {
        // The name must match PreviewManager's private static field; if that field is renamed,
        // this throws NoSuchFieldException.
        Field instance = PreviewManager.class.getDeclaredField("previewManager");
        instance.setAccessible(true);
        instance.set(null, null);
        PreviewManager previewManager = PreviewManager.getPreviewManager();
        // Lets the fresh instance finish reading its stored state before the test queries it.
        shadowOf(Looper.getMainLooper()).idle();
        return previewManager;
    }

    @Test
    public void previewTimeSpentIsKeptAcrossStarts() throws Exception {
        final boolean[] finished = {false};
        PreviewManager.PreviewManagerCallback callback = () -> finished[0] = true;
        PreviewManager previewManager = restartPreviewManager();
        assertTrue(previewManager.previewSessionNotStartedYetForContentId("PLS-577"));
        previewManager.setPreviewManagerCallback(callback);
        previewManager.startPreviewForContentId("PLS-577", 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        previewManager.pausePreview();
        // Pausing after 15 simulated seconds stores the time spent before the restart below.
        shadowOf(Looper.getMainLooper()).idle();

        previewManager = restartPreviewManager();
        // The new instance read the stored session, so it no longer counts as not started.
        assertFalse(previewManager.previewSessionNotStartedYetForContentId("PLS-577"));
        previewManager.setPreviewManagerCallback(callback);
        previewManager.startPreviewForContentId("PLS-577", 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // 15 seconds were kept, so 45 remain: after 40 more (55 in all) the preview is still
        // running.
        assertFalse(finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 more (65 in all) it has ended; a preview restarted at 60 seconds would still be
        // running here, so this proves the saved 15 seconds were counted.
        assertTrue(finished[0]);
    }
}
