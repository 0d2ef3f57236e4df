package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts. Each file is loaded on first use and then kept, so every view
 * shares one instance per file.
 */
public class FontHelper {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static Typeface getRobotoRegular(Context context) {
        return load(context, "fonts/SanFranciscoDisplay-Regular.otf");
    }

    public static Typeface getSFUltraLight(Context context) {
        return load(context, "fonts/SanFranciscoDisplay-Thin.otf");
    }

    public static Typeface getGothamThin(Context context) {
        return load(context, "fonts/GothamThin.otf");
    }

    public static Typeface getDigital(Context context) {
        return load(context, "fonts/digital.ttf");
    }

    public static Typeface getSFRegular(Context context) {
        return load(context, "fonts/SanFranciscoDisplay-Regular.otf");
    }

    public static Typeface getSFMedium(Context context) {
        return load(context, "fonts/SanFranciscoDisplay-Regular.otf");
    }

    public static Typeface getSFThin(Context context) {
        return load(context, "fonts/SanFranciscoDisplay-Thin.otf");
    }

    // The application context's assets are used, so no activity is held by the cache.
    private static synchronized Typeface load(Context context, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
