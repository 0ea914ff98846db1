package com.brisalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class GraphicsUtil {

    /** The largest size a decoded image may have. */
    public enum Scale {
        SCALE_1024x1024(1024, 1024);

        final int width;
        final int height;

        Scale(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The image subsampled by the smallest power of two that makes it fit inside the scale, or
     * null when the file is missing or not an image.
     */
    public static Bitmap getScaledBitmap(Context context, File file, Scale scale) {
        BitmapFactory.Options bounds = BitmapCache.bounds(file);
        if (bounds == null) {
            return null;
        }
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > scale.width || bounds.outHeight / sampleSize > scale.height) {
            sampleSize *= 2;
        }
        return BitmapCache.decode(file, sampleSize);
    }
}
