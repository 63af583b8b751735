package com.melvarex.views.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background image falls back to its spare URL once when the main one fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedBackgroundViewTest {

    @Test
    public void spareUrlIsTriedOnceWhenBothImagesFail() throws Exception {
        final KioskServer server = KioskTestSupport.startServer();
        AnimatedBackgroundView view = new AnimatedBackgroundView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        view.animateImageWithUrl(server.getRoot() + "covers/absente.jpg", server.getRoot() + "covers/absente-secours.jpg", 1);

        KioskTestSupport.waitUntil("the spare request", () -> !server.getReceivedRequests("covers/absente-secours.jpg").isEmpty());
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // One load of the spare, making as many requests as the one load of the main URL.
        assertEquals(server.getReceivedRequests("covers/absente.jpg").size(), server.getReceivedRequests("covers/absente-secours.jpg").size());
    }
}
