/*
 * Shrinks a bitmap so its longer side is at most size, keeping the aspect ratio.
 */
package com.nortalia.fullscreencallerid.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    public static Bitmap scaleBitmap(Bitmap src, Integer size) {
        Integer width = src.getWidth();
        Integer height = src.getHeight();

        float minScale;
        if (width > height) {
            // A 2000x1000 image with size 500 gives 0.25, so the result is 500x250; squares take
            // the height branch with the same result.
            minScale = size / (float) width;
        } else {
            minScale = size / (float) height;
        }

        // Smaller images come back unchanged; when scaling happens the source is recycled, so
        // callers must use only the returned bitmap.
        if (minScale < 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(minScale, minScale);

            Bitmap scaledBitmap = Bitmap.createBitmap(src, 0, 0, width, height, matrix, false);
            src.recycle();

            return scaledBitmap;
        } else {
            return src;
        }
    }
}
