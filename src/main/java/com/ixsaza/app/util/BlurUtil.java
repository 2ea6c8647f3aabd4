package com.ixsaza.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Blurred, darkened copies of images, used as header backgrounds.
 */
public class BlurUtil {

    /**
     * Returns a new bitmap the size of source: source shrunk by scaleFactor, blurred with the
     * given radius (in shrunk pixels), stretched back and covered with overlayColor, which should
     * be translucent. source itself is left untouched.
     */
    public static Bitmap blurImage(Context context, Bitmap source, float scaleFactor, float radius, int overlayColor) {
        int width = source.getWidth();
        int height = source.getHeight();
        int smallWidth = Math.max(1, Math.round(width / scaleFactor));
        int smallHeight = Math.max(1, Math.round(height / scaleFactor));
        Bitmap small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);

        int[] pixels = new int[smallWidth * smallHeight];
        small.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
        int r = Math.max(1, Math.round(radius));
        // Three box blur passes in each direction come close to a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, smallWidth, smallHeight, r, true);
            boxBlur(pixels, smallWidth, smallHeight, r, false);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        if (small != source) small.recycle();

        Bitmap result = Bitmap.createScaledBitmap(blurred, width, height, true);
        if (result != blurred) blurred.recycle();
        if (!result.isMutable()) {
            Bitmap copy = result.copy(Bitmap.Config.ARGB_8888, true);
            result.recycle();
            result = copy;
        }
        new Canvas(result).drawColor(overlayColor);
        return result;
    }

    // Averages each pixel with the r pixels on either side along one direction, edges clamped.
    private static void boxBlur(int[] pixels, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        int window = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = line[Math.min(length - 1, Math.max(0, i))];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                pixels[horizontal ? l * width + i : i * width + l] =
                        ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int out = line[Math.max(0, i - r)];
                int in = line[Math.min(length - 1, i + r + 1)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
