/*
 * Static helpers for the reader: joining two page bitmaps side by side, converting dp to pixels,
 * testing for blank strings, opening a URL in a browser, and reading a local text file into one
 * string.
 */
package com.melvarex.viewer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ReaderUtils {

    public static final double GOLDEN_RATIO = 1.6180339887;
    public static final double ISO_A4_RATIO = 1.4142;


    /**
     * Draws the first bitmap at the left and the second right after it on a white ARGB_8888 canvas
     * as wide as both together.
     */
    public static Bitmap combineTowImagesIntoOne(Bitmap firstBitmap, Bitmap secondBitmap){

        // A missing side is replaced by a white copy of the other bitmap with the same size, so a
        // lone page still leaves a blank half; two nulls return null.
        if (firstBitmap == null && secondBitmap != null) {
            firstBitmap = secondBitmap.copy(Bitmap.Config.ARGB_8888, true);
            firstBitmap.eraseColor(Color.WHITE);
        }
        else if (secondBitmap == null && firstBitmap != null){
            secondBitmap = firstBitmap.copy(Bitmap.Config.ARGB_8888, true);
            secondBitmap.eraseColor(Color.WHITE);
        }
        else if (secondBitmap == null && firstBitmap == null)
            return null;

        float firstBitmapRatio = ((float)firstBitmap.getHeight())/((float)firstBitmap.getWidth());
        float secondBitmapRatio = ((float)secondBitmap.getHeight())/((float)secondBitmap.getWidth());

        // Height comes from the bitmap with the larger height-to-width ratio, e.g. 100x200 (ratio
        // 2) and 300x400 (ratio 1.33) give a 400x200 result, and the second bitmap is drawn only
        // down to row 200.
        Bitmap result = Bitmap.createBitmap(firstBitmap.getWidth()+ secondBitmap.getWidth(), // Width
                (firstBitmapRatio > secondBitmapRatio) ? firstBitmap.getHeight() : secondBitmap.getHeight(), // Height
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(firstBitmap, 0f, 0f, null);
        canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0f, null);
        return result;
    }

    public static int convertDpToPx(Context context, int valueInDp){
        // Scales by the display density and truncates, e.g. 10 dp at density 2.75 gives 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
    }

    public static boolean  isEmptyString(String string){
        // Null, empty, whitespace only, and the literal text "null" all count as empty; the null
        // check comes first, so trim() is never called on null.
        return  TextUtils.isEmpty(string) || TextUtils.isEmpty(string.trim()) || TextUtils.equals(string,"null");
    }

    public static void openWebPageInBrowser(Context context, String webPageUrl){
        Uri bestApproachURI = Uri.parse(webPageUrl);
        Intent useBrowserIntent = new Intent(Intent.ACTION_VIEW, bestApproachURI);
        // The activity is started only if some app can handle the URL, so no
        // ActivityNotFoundException is raised when none exists.
        if (useBrowserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(useBrowserIntent);
        }
    }

    /**
     * Returns the same text as readDataFromLocalFile, joining path and file name with the platform
     * separator.
     */
    public static String readClearDataFromLocalFile(String path, String fileName) throws IOException {
        return readDataFromLocalFile(path, fileName);
    }


    private static String readDataFromLocalFile(String path, String fileName) throws IOException {

        StringBuilder text = new StringBuilder();

        String filePath = path + File.separatorChar + fileName;
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        String line;
        while ((line = br.readLine()) != null) {
            // readLine drops line endings, so the lines are joined with no separator between them.
            text.append(line);
        }
        String result = text.toString();
        br.close();
        return result;
    }
}
