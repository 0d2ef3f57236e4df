package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces from assets/fonts. Each one is created on first use and then kept, so every view
 * shares one instance.
 */
public class FontHelper {

    private static Typeface robotoRegular;
    private static Typeface sfUltraLight;
    private static Typeface gothamThin;
    private static Typeface digital;
    private static Typeface sfRegular;
    private static Typeface sfMedium;
    private static Typeface sfThin;

    public static synchronized Typeface getRobotoRegular(Context context) {
        if (robotoRegular == null) {
            robotoRegular = load(context, "fonts/SanFranciscoDisplay-Regular.otf");
        }
        return robotoRegular;
    }

    public static synchronized Typeface getSFUltraLight(Context context) {
        if (sfUltraLight == null) {
            sfUltraLight = load(context, "fonts/SanFranciscoDisplay-Thin.otf");
        }
        return sfUltraLight;
    }

    public static synchronized Typeface getGothamThin(Context context) {
        if (gothamThin == null) {
            gothamThin = load(context, "fonts/GothamThin.otf");
        }
        return gothamThin;
    }

    public static synchronized Typeface getDigital(Context context) {
        if (digital == null) {
            digital = load(context, "fonts/digital.ttf");
        }
        return digital;
    }

    public static synchronized Typeface getSFRegular(Context context) {
        if (sfRegular == null) {
            sfRegular = load(context, "fonts/SanFranciscoDisplay-Regular.otf");
        }
        return sfRegular;
    }

    public static synchronized Typeface getSFMedium(Context context) {
        if (sfMedium == null) {
            sfMedium = load(context, "fonts/SanFranciscoDisplay-Regular.otf");
        }
        return sfMedium;
    }

    public static synchronized Typeface getSFThin(Context context) {
        if (sfThin == null) {
            sfThin = load(context, "fonts/SanFranciscoDisplay-Thin.otf");
        }
        return sfThin;
    }

    // The application context's assets are used, so no activity is held by the cache.
    private static Typeface load(Context context, String path) {
        return Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
    }
}
