package com.pelvivio.vrbio;

import android.graphics.Bitmap;

/**
 * A thumbnail that outlives its Bitmap: the size and the ARGB pixels are copied when it is built,
 * so the Bitmap can be recycled right after.
 */
public class ManagedBitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public ManagedBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels;
    }
}
