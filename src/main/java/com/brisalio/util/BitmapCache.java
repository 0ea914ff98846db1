package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files into bitmaps no larger than their views need. Safe to use from any thread.
 */
public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();

    /** An owner of cached bitmaps: false while the given bitmap is still on screen. */
    public interface ICleanup {
        boolean cleanupCachedBitmap(Bitmap bitmap);
    }

    public static BitmapCache get() {
        return instance;
    }

    /**
     * The image subsampled by the largest power of two that still gives full detail when it is
     * scaled to fit inside width x height (fit) or to cover it (!fit). A size of 0 or less sets no
     * limit in that direction. Null when the file is missing or not an image.
     */
    public Bitmap loadUncached(File file, int width, int height, boolean fit) {
        BitmapFactory.Options bounds = bounds(file);
        if (bounds == null) {
            return null;
        }
        double noLimit = fit ? 0 : Double.MAX_VALUE;
        double shrinkX = width > 0 ? (double) bounds.outWidth / width : noLimit;
        double shrinkY = height > 0 ? (double) bounds.outHeight / height : noLimit;
        double shrink = fit ? Math.max(shrinkX, shrinkY) : Math.min(shrinkX, shrinkY);
        int sampleSize = 1;
        while (shrink < Double.MAX_VALUE && sampleSize * 2 <= shrink) {
            sampleSize *= 2;
        }
        return decode(file, sampleSize);
    }

    /** The image's size in outWidth and outHeight, or null when the file is missing or not an image. */
    static BitmapFactory.Options bounds(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0 ? options : null;
    }

    /** The image subsampled by sampleSize, or null when it cannot be decoded. */
    static Bitmap decode(File file, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
