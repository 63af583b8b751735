/*
 * Boots the app under Robolectric from its manifest launcher activity and waits on the main looper
 * until that activity starts another. It then builds MainActivity with the started intent and
 * polls until content_view is filled. Finally it renders the decor view into a 1080 by 1920
 * bitmap, saves it as a PNG and prints the visible texts.
 */
package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.stubserver.KioskServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): the replacement server starts, the launcher activity opens as
 * Android's launcher would, hands on to MainActivity and its home tab; a screenshot is saved to
 * target/start-screenshot.png and the visible texts are printed. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startServer() { // before the app reads its server setting
        // Touching KioskServer.shared() in class setup makes the server exist before any activity
        // is built.
        System.out.println("Replacement server: " + KioskServer.shared().getRoot());
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the app a device id under Robolectric.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "appareil-de-demarrage");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcherClass, launchIntent).setup().get();
        Intent next = null;
        // Each round advances the simulated main-looper clock by 100 ms, for at most 100 rounds or
        // 10 s of simulated time, until the launcher starts an activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ViewGroup overviewContent = main.findViewById(R.id.content_view);
        // Thread.sleep gives background threads real time, while idleFor runs what they post to
        // the main looper. The loop stops once content_view gets a child or after 100 rounds.
        for (int i = 0; i < 100 && overviewContent.getChildCount() == 0; i++) { // the server's data arrive
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Runs a fixed 30 rounds, about 3 s of real time, with no condition to stop early.
        for (int i = 0; i < 30; i++) { // and the covers
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View decor = main.getWindow().getDecorView();
        // Measures and lays out the decor view at the bitmap's size so the drawing fills it
        // exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The native graphics mode set on the class makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with their whole subtree, then prints each
        // non-empty TextView text depth first, including buttons since they are TextViews.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
