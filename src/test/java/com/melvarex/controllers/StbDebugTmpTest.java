package com.melvarex.controllers;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StbDebugTmpTest {
    boolean seen;
    @org.greenrobot.eventbus.Subscribe
    public void on(com.melvarex.events.DisplayInterstitialEvent e) { seen = true; }
    @Test
    public void debug() throws Exception {
        KioskServer.shared(); org.robolectric.shadows.ShadowLog.stream = System.out;
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        MainActivity mainActivity = MainScreenSupport.startMainActivity();
        for (int i = 0; i < 30; i++) {
            long t0 = System.currentTimeMillis(); try { KioskTestSupport.waitUntil("x", () -> seen); } catch (Throwable t) { } System.out.println("STB waited " + (System.currentTimeMillis() - t0) + " tag=" + mainActivity.getSupportFragmentManager().findFragmentByTag("interstitial_fragment"));
            System.out.println("STB fcad requests " + KioskServer.shared().getReceivedRequests("fcad").size() + " id=" + AppParameters.FCAD_INTERSTITIAL_ID + " url=" + AppParameters.FCAD_SERVER_URL
                + " frags=" + mainActivity.getSupportFragmentManager().getFragments());
            System.out.println("STB seen=" + seen);
            break;
        }
    }
}
