package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Software blur for popup backgrounds: three passes of a box blur, run on rows then on columns,
 * which come close to a gaussian blur. Also serves the older reader code, which knew this class as
 * com.melvarex.widget.FastBlur.
 */
public class FastBlur {

    /**
     * Width and height of the snapshot are divided by this before blurring: cheaper, and smoother.
     */
    private static final int DOWNSCALE_FACTOR = 8;
    private static final int SNAPSHOT_BLUR_RADIUS = 4;
    private static final int BOX_BLUR_PASSES = 3;

    private FastBlur() {
    }

    /**
     * Draws the view into a bitmap a fraction of its size and blurs it. Scaled back to the view
     * size, as an ImageView background does, it gives a blurred picture of the view.
     */
    public static Bitmap blur(View view) {
        int width = Math.max(1, view.getWidth() / DOWNSCALE_FACTOR);
        int height = Math.max(1, view.getHeight() / DOWNSCALE_FACTOR);
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.scale(1f / DOWNSCALE_FACTOR, 1f / DOWNSCALE_FACTOR);
        view.draw(canvas);
        return doBlur(snapshot, SNAPSHOT_BLUR_RADIUS, true);
    }

    /**
     * Blurs the bitmap with the given radius in pixels. The given bitmap is blurred in place when
     * it may be reused and is mutable; otherwise a blurred copy is returned.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap
                : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pass = 0; pass < BOX_BLUR_PASSES; pass++) {
            // Rows: pixels -> buffer, then columns: buffer -> pixels.
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs lines of `length` pixels, `step` apart inside a line and `lineStep` apart between
     * lines, with a running sum over a window of 2 * radius + 1 pixels clamped to the line ends.
     */
    private static void boxBlur(int[] source, int[] target, int length, int lineCount, int radius, int step, int lineStep) {
        int windowSize = 2 * radius + 1;
        for (int line = 0; line < lineCount; line++) {
            int lineStart = line * lineStep;
            int alphaSum = 0, redSum = 0, greenSum = 0, blueSum = 0;
            for (int i = -radius; i <= radius; i++) {
                int color = source[lineStart + clamp(i, length) * step];
                alphaSum += color >>> 24;
                redSum += (color >> 16) & 0xff;
                greenSum += (color >> 8) & 0xff;
                blueSum += color & 0xff;
            }
            for (int i = 0; i < length; i++) {
                target[lineStart + i * step] = ((alphaSum / windowSize) << 24) | ((redSum / windowSize) << 16)
                        | ((greenSum / windowSize) << 8) | (blueSum / windowSize);
                int leaving = source[lineStart + clamp(i - radius, length) * step];
                int entering = source[lineStart + clamp(i + radius + 1, length) * step];
                alphaSum += (entering >>> 24) - (leaving >>> 24);
                redSum += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                greenSum += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blueSum += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
