/*
 * Static helpers for strings and hashes, time and size formatting, seek-bar math, background
 * tasks, network state, display and keyboard, preview image URLs, and internal storage sizes. Each
 * helper works on its arguments or on Android and JDK services, and none keeps state between
 * calls. A few, such as isEmptyString and convertDpToPx, hand over to ReaderUtils. executeTask
 * runs a TaskDelegate's work on the AsyncTask thread pool, then passes its String result back on
 * the main thread.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.viewer.utils.ReaderUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no state; every member is static.
 */
public class Utils {

    // region Strings and hashes
    public static boolean isEmptyString(String string) {
        return ReaderUtils.isEmptyString(string);
    }

    /**
     * Both null gives true, and one null gives false. Otherwise the lists match on equal size plus
     * equal sets of distinct strings, so order is ignored and [a, a, b] matches [a, b, b].
     */
    public static boolean compareTwoStringLists(List<String> firstList, List<String> secondList) {
        if (firstList == null || secondList == null) {
            return firstList == secondList;
        }
        return firstList.size() == secondList.size() && new HashSet<>(firstList).equals(new HashSet<>(secondList));
    }

    /**
     * Lowercase hexadecimal MD5 of the UTF-8 bytes; a null string gives null.
     */
    public static String md5(String string) {
        return hash("MD5", string);
    }

    /**
     * Lowercase hexadecimal SHA-1 of the UTF-8 bytes; null for a null string.
     */
    public static String sha1(String string) {
        return hash("SHA-1", string);
    }

    /**
     * Lowercase hexadecimal HmacSHA256 of the UTF-8 data, keyed with the UTF-8 key.
     */
    public static String HMAC(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // A null key or data throws a NullPointerException from getBytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Shared by md5 and sha1.
     */
    private static String hash(String algorithm, String string) {
        if (string == null) {
            return null;
        }
        try {
            return toHexString(MessageDigest.getInstance(algorithm).digest(string.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // MD5 and SHA-1 are part of every Java platform.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * & 0xFF maps each signed byte to 0 to 255, so -1 prints "ff", and each byte takes two digits:
     * 32 characters for MD5 and 40 for SHA-1.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte oneByte : bytes) {
            hexString.append(String.format(Locale.US, "%02x", oneByte & 0xFF));
        }
        return hexString.toString();
    }

    /**
     * Leftover milliseconds are dropped, and hours appear only when nonzero: 3,725,000 ms gives
     * "1:02:05", and 65,000 ms gives "01:05".
     */
    public static String milliSecondsToTimeString(long milliSeconds) {
        long totalSeconds = milliSeconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached; plain bytes
     * show no decimals, so 512 gives "512 o" and 1536 gives "1.5 Ko", with the default locale's
     * decimal separator.
     */
    public static String bytesToHuman(long bytes) {
        String[] units = {"o", "Ko", "Mo", "Go", "To"};
        double value = bytes;
        int unitIndex = 0;
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        return String.format(Locale.getDefault(), unitIndex == 0 ? "%.0f %s" : "%.1f %s", value, units[unitIndex]);
    }
    // endregion

    // region Media progress
    /**
     * Position in milliseconds for a seek bar progress between 0 and 100.
     */
    public static int progressToDuration(int progress, long totalDuration) {
        // totalDuration is a long, so the product is computed in long before dividing; 50 of
        // 240,000 ms gives 120,000.
        return (int) (progress * totalDuration / 100);
    }

    /**
     * Progress between 0 and 100 of a position in a duration, both in milliseconds.
     */
    public static int getProgressFromDuration(int position, int totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // 100L makes the product a long, so long positions cannot overflow int; 30,000 of 120,000
        // gives 25, and a zero or negative duration gives 0.
        return (int) (100L * position / totalDuration);
    }
    // endregion

    // region Background tasks
    /**
     * Runs the delegate's work off the main thread, then hands its result to the delegate on the
     * main thread.
     */
    public static void executeTask(Context context, TaskDelegate taskDelegate) {
        // The thread-pool executor lets several delegates run in parallel rather than one after
        // another as with execute.
        new DelegateTask(taskDelegate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the raw TaskDelegate type, so the result travels as a String from doInBackground to
     * onPostExecute.
     */
    private static class DelegateTask extends AsyncTask<Void, Void, String> {

        private final TaskDelegate taskDelegate;

        private DelegateTask(TaskDelegate taskDelegate) {
            this.taskDelegate = taskDelegate;
        }

        @Override
        protected String doInBackground(Void... arguments) {
            return taskDelegate.executeAsynchronously();
        }

        @Override
        protected void onPostExecute(String result) {
            taskDelegate.executeOnCompletion(result);
        }
    }
    // endregion

    // region Network
    public static boolean isNetworkReachable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        // Gives false when the system has no connectivity service or no active network.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        // Only an active, connected Wi-Fi network counts; mobile data and other networks give
        // false.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public static void openWebPageInBrowser(Context context, String webPageUrl) {
        ReaderUtils.openWebPageInBrowser(context, webPageUrl);
    }
    // endregion

    // region Display
    public static int convertDpToPx(Context context, int valueInDp) {
        return ReaderUtils.convertDpToPx(context, valueInDp);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        // A theme without actionBarSize gives 0; otherwise the dimension is converted to pixels
        // for this screen.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The same color with its brightness lowered by a fifth.
     */
    public static int darkenColor(int color) {
        // Scales the HSV value by 0.8 and keeps alpha; white drops from value 1.0 to 0.8, about
        // #CCCCCC.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input service or a null view does nothing.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Dismisses the editor subscription screen shown by UIActionManager or PlusSectionFragment.
     */
    public static void closeEditorSubscriptionScreen(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        // No fragment with that tag, or one that is not a dialog, leaves nothing to dismiss;
        // dismissAllowingStateLoss still works after the activity has saved its state.
        Fragment editorSubscriptionFragment = activity.getSupportFragmentManager().findFragmentByTag(GenericConst.EDITOR_SUBSCRIPTION_FRAGMENT_TAG);
        if (editorSubscriptionFragment instanceof DialogFragment) {
            ((DialogFragment) editorSubscriptionFragment).dismissAllowingStateLoss();
        }
    }
    // endregion

    // region Issue preview pages
    /**
     * URL of the small preview image of a page; pageIndex starts at 0, the file names at 1.
     */
    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        // File names start at 1, so page index 0 maps to small/1.jpg.
        return AppParameters.PREVIEW_IMAGES_BASE_URL + issue.contentId + "/small/" + (pageIndex + 1) + ".jpg";
    }

    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        // Uses the same page numbering as the small image, in the hd folder.
        return AppParameters.PREVIEW_IMAGES_BASE_URL + issue.contentId + "/hd/" + (pageIndex + 1) + ".jpg";
    }
    // endregion

    // region Internal storage
    public static long getTotalInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size of the data partition, computed in long.
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    public static long getAvailableInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only the blocks free for applications, multiplied by the block size.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
    // endregion
}
