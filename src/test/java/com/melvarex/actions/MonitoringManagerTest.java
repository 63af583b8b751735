/*
 * Sends one monitoring message through MonitoringManager against the stub server. It then checks
 * the newest request on the server's monitoring endpoint for the file name, the download context
 * string and the device id.
 */
package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.stubserver.KioskServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A monitoring message reaches the server with its context and its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringManagerTest {

    private static KioskServer server;

    @BeforeClass
    public static void startServer() {
        server = KioskTestSupport.startServer();
    }

    @Test
    public void monitoringMessageReachesTheServer() throws Exception {
        KioskTestSupport.setDeviceId();
        KioskTestSupport.loadApplicationParameters();
        // Counting first lets the wait below tell this message apart from requests the server had
        // already received.
        final int messagesBefore = server.getReceivedRequests("monitoring").size();

        MonitoringManager.sendMonitoringMessage(RuntimeEnvironment.getApplication(),
                MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, "fichier-introuvable.pdf");
        KioskTestSupport.waitUntil("monitoring message",
                () -> server.getReceivedRequests("monitoring").size() > messagesBefore);

        List<KioskServer.ReceivedRequest> messages = server.getReceivedRequests("monitoring");
        // The newest request is taken to be the one sent above.
        KioskServer.ReceivedRequest message = messages.get(messages.size() - 1);
        assertTrue(message.parameters.get("message").contains("fichier-introuvable.pdf"));
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.melvarex.pourlascience.R.string.monitoring_download_context), message.parameters.get("context"));
        // The expected id is the one the test relies on setDeviceId to have set.
        assertEquals("appareil-de-test", message.parameters.get("uuId"));
    }
}
