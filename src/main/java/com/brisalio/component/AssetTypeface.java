package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from font files in the APK assets, one per file.
 */
public class AssetTypeface {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * The typeface of the asset path held by the string resource, e.g. "fonts/Name.ttf";
     * Typeface.DEFAULT when it cannot be loaded.
     */
    public static Typeface getTypeface(Context context, int stringResId) {
        return getTypeface(context, context.getString(stringResId));
    }

    /** The typeface of the font file at that asset path; Typeface.DEFAULT when it cannot be loaded. */
    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            cache.put(path, typeface);
        }
        return typeface;
    }
}
