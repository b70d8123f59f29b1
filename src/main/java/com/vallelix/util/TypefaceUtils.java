/*
 * Caches one icon typeface per process in a static field; synchronized access keeps concurrent
 * first calls from creating two, and only the first caller's context is used.
 */
package com.vallelix.util;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceUtils {
    private static Typeface awesome;

    private TypefaceUtils() {
    }

    /** The icon font, loaded once from the app's assets. */
    public static synchronized Typeface getTypefaceAwesome(Context context) {
        if (awesome == null) {
            awesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        }
        return awesome;
    }
}
