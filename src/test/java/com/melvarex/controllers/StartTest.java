package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start as Android's launcher does it: the launcher activity of the manifest opens, the splash
 * hands on to MainActivity once the security provider is installed, and MainActivity shows the
 * home tab, filled with the modules of the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() {
        KioskTestSupport.startServer();
    }

    @Test
    public void launcherOpensSplashThenHomeTab() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KioskTestSupport.setDeviceId();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launchIntent);
        assertEquals(SplashScreenActivity.class.getName(), launchIntent.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcherClass, launchIntent).setup().get();

        // The provider install answers on the main thread, and the splash stays one more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertTrue(splash.isFinishing());
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView bottomNavigationView = mainActivity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.action_home, bottomNavigationView.getSelectedItemId());
        Fragment shownFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shownFragment instanceof OverviewFragment);
        assertTrue(shownFragment.isVisible());

        // The server data arrive on background threads; the overview is built from them.
        ViewGroup overviewContent = mainActivity.findViewById(R.id.content_view);
        for (int i = 0; i < 100 && overviewContent.getChildCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(overviewContent.getChildCount() > 0);
    }
}
