/*
 * Averages a bitmap's color by summing each channel over the pixels of its top row only, then
 * dividing by the width.
 */
package app.color;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ImageColors {
    private static int[] scratchA = new int[4];
    private static int[] scratchB = new int[4];
    private static HsvRange hsvRange = new HsvRange(15);

    public static void setHsvRange(HsvRange range) {
        hsvRange = range;
    }

    public static int averageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int width = bitmap.getWidth();
        int[] pixels = new int[width];
        // Reads a single row (y 0, height 1) into the buffer sized to the width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);

        int rSum = 0;
        int gSum = 0;
        int bSum = 0;
        int aSum = 0;

        for (int i = 0; i < width; i++) {
            int px = pixels[i];
            rSum += px >> 16 & 0xFF;
            gSum += px >> 8 & 0xFF;
            bSum += px & 0xFF;
            if (hasAlpha) {
                // The unsigned shift keeps alpha in 0..255 instead of going negative when the high
                // bit is set.
                aSum += px >>> 24;
            }
        }

        int divisor = width;
        // Integer division truncates, so opaque red and opaque blue average to r 127, g 0, b 127.
        // Bitmaps without alpha come out fully opaque.
        int finalA = hasAlpha ? aSum / divisor : 255;
        int finalR = rSum / divisor;
        int finalG = gSum / divisor;
        int finalB = bSum / divisor;

        return Color.argb(finalA, finalR, finalG, finalB);
    }
}
