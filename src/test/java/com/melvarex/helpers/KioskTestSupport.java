package com.melvarex.helpers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.DownloadService;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.stubserver.KioskServer;
import com.melvarex.utils.WebserviceProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * What the data layer tests share: the replacement server started in-process (before the app
 * reads its setting), the device id the requests carry, waiting for the network answers, and
 * running the services the app starts, as Android would.
 */
public final class KioskTestSupport {

    private static ServiceController<DownloadService> downloadServiceController;
    private static WebserviceProxy.WebserviceProxyCallback applicationDataCallback;

    private KioskTestSupport() {
    }

    /** Starts the server and points the app at it; call it from @BeforeClass. */
    public static KioskServer startServer() {
        return KioskServer.shared();
    }

    /**
     * Readies a new test's application: its device id (without ANDROID_ID every web service call
     * fails), its data loaded, and no shared manager kept from an earlier test's application.
     */
    public static void setDeviceId() throws ReflectiveOperationException {
        for (Class<?> managerClass : new Class<?>[]{SecureDataHandler.class, LocalStorageManager.class,
                DownloadManager.class, WorkerFragment.class, PreviewManager.class, BookmarksManager.class,
                IssueTableContentsHelper.class, PodcastManager.class}) {
            for (Field field : managerClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == managerClass) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "appareil-de-test");
        // As at the app's start, its data is loaded (and the native library with it) before any
        // web service call.
        final boolean[] loaded = {false};
        SecureDataHandler.getSecureDataHandler().loadData(() -> loaded[0] = true);
        try {
            waitUntil("app data", () -> loaded[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            runStartedServices();
            Thread.sleep(20);
        }
        fail("Timed out waiting for: " + what);
    }

    /**
     * Starts the app's data chain as the main screen does (its download and worker fragments in an
     * activity) and waits until the overview issues are loaded and stored. Destroy the activity
     * after the test.
     */
    public static ActivityController<FragmentActivity> startDataChain() throws Exception {
        setDeviceId();
        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        ActivityController<FragmentActivity> activityController =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        activityController.get().getSupportFragmentManager().beginTransaction()
                .add(new DownloadManager(), "download_fragment").commitNow();
        activityController.get().getSupportFragmentManager().beginTransaction()
                .add(new WorkerFragment(), "work_fragment").commitNow();
        waitUntil("overview issues and rubric contents", () ->
                !genericMagDataHolder.getIssueByContentId("PLS-580").isNil()
                        && genericMagDataHolder.getRubricById("pls").getIssueCount() > 0
                        && !GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder,
                        DataWebServicesHelper.LOADED_ISSUES_LIST_FILE_NAME).isEmpty());
        return activityController;
    }

    /** Loads the application parameters the way the data chain's first call does. */
    public static void loadApplicationParameters() throws Exception {
        final boolean[] loaded = {false};
        // The proxy holds its callback weakly, so it is kept here until the answer comes.
        applicationDataCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int taskCode, boolean isIntermediateResult, JSONObject data) {
                try {
                    FetchDataJSONParser.parseJson(data);
                    loaded[0] = true;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onNetworkError(int taskCode, int errorCode) {
                fail("Network error " + errorCode);
            }

            @Override
            public void onServiceError(int taskCode, JSONObject data) {
                fail("Service error " + data);
            }
        };
        new WebserviceProxy.WebserviceProxyBuilder(RuntimeEnvironment.getApplication(),
                GenericConst.FETCH_APPLICATION_DATA_URL)
                .withParameters(new HashMap<String, String>())
                .responseCallback(applicationDataCallback)
                .build()
                .callWebservice();
        waitUntil("application data", () -> loaded[0]);
    }

    /** Delivers the download service commands the app started, to one service instance. */
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
             intent = shadowOf(application).getNextStartedService()) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (downloadServiceController == null
                    || downloadServiceController.get().getApplication() != application
                    || shadowOf((Service) downloadServiceController.get()).isStoppedBySelf()) {
                downloadServiceController = Robolectric.buildService(DownloadService.class, intent).create();
            }
            downloadServiceController.withIntent(intent).startCommand(0, 1);
        }
    }
}
