/*
 * Wraps Android SharedPreferences in static helpers that read and write one preferences file,
 * named by KEY_SHARED_PREFERENCES, for the whole app. The public KEY_* strings name entries inside
 * that file. Each save helper opens the file, sets one or two entries and calls commit, which
 * finishes the write before returning and blocks the calling thread meanwhile. Each read helper
 * returns a fixed default (false, 0 or the empty string), or a default the caller passes in, when
 * the key is missing. The wallpaper helpers supply default resource URIs for their two entries,
 * and the blur read also clears Picasso's cached image for the URI it returns.
 */
package com.dalvilix.app.lockscreen.ios10.main.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.R;
import com.squareup.picasso.Picasso;

/**
 * Silences the lint warning about editors left uncommitted; each helper below ends its own edit
 * with commit.
 */
@SuppressLint("CommitPrefEdits")
public class PreferenceUtil {

    private static final String TAG = "PreferenceUtil";

    /**
     * Name of the single preferences file that every helper opens. Most keys use it as a prefix
     * only to keep their names unique. Changing this string would point all helpers at a new,
     * empty file.
     */
    private static final String KEY_SHARED_PREFERENCES = "COM_TFD_APP_LOCKSCREEN_IOS10" + ".PREF";

    /**
     * These two keys are private, so only the wallpaper helpers below read or write these entries.
     */
    private static final String KEY_WALLPAPER = KEY_SHARED_PREFERENCES + ".prefwallpaper";
    private static final String KEY_WALLPAPER_BLUR = KEY_SHARED_PREFERENCES + ".preffwallpaperblurr";

    public static final String KEY_SECURITY_TYPE = KEY_SHARED_PREFERENCES + ".securitytypekey";
    public static final String KEY_SECURITY_PIN = KEY_SHARED_PREFERENCES + ".pinkey";
    public static final String KEY_SECURITY_PIN_ENABLED = KEY_SHARED_PREFERENCES + ".pinenabledkey";
    public static final String KEY_SECURITY_PATTERN = KEY_SHARED_PREFERENCES + ".patternkey";
    public static final String KEY_SECURITY_PATTERN_ENABLED = KEY_SHARED_PREFERENCES + ".patternenabledkey";
    public static final String KEY_UNLOCK_TEXT = KEY_SHARED_PREFERENCES + ".unlocktextkey";
    /**
     * This key is spelled out in full instead of being built from KEY_SHARED_PREFERENCES, so its
     * prefix differs. A key is only a name inside the same file, and editing any key string leaves
     * values saved under the old name unreachable.
     */
    public static final String KEY_UNLOCK_TEXT_DISPLAY = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.unlocktextdisplay";
    public static final String KEY_LOCKSCREEN_VIBRATION = KEY_SHARED_PREFERENCES + ".lockscreenvibrationkey";
    public static final String KEY_LOCKSCREEN_STABILISE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.lockscreenstabilise";
    public static final String KEY_LOCKSCREEN_UNLOCK_SOUND = KEY_SHARED_PREFERENCES + ".lockscreenunloaksoundkey";
    public static final String KEY_LOCKSCREEN_ACTIVE_KEY = KEY_SHARED_PREFERENCES + ".lockscreenactivekey";
    public static final String KEY_LOCKSCREEN_FIRST_TIME = KEY_SHARED_PREFERENCES + ".firsttime";

    public static final String KEY_STATUS_RING = KEY_SHARED_PREFERENCES + ".ringkey";
    public static final String KEY_STATUS_CELL = KEY_SHARED_PREFERENCES + ".cellkey";
    public static final String KEY_STATUS_WIFI = KEY_SHARED_PREFERENCES + ".wifikey";
    public static final String KEY_STATUS_BRIGHTNESS = KEY_SHARED_PREFERENCES + ".brightkey";
    public static final String KEY_STATUS_BLUETOOTH = KEY_SHARED_PREFERENCES + ".bluetoothkey";
    public static final String KEY_STATUS_FLASH = KEY_SHARED_PREFERENCES + ".flashkey";
    public static final String KEY_STATUS_AIR_PLANE = KEY_SHARED_PREFERENCES + ".airplanekey";

    public static final String KEY_CHECK_UPDATE = KEY_SHARED_PREFERENCES + ".checkupdate";
    public static final String KEY_LAST_UPDATED = KEY_SHARED_PREFERENCES + ".lastupdated";
    public static final String KEY_APP_RATED = KEY_SHARED_PREFERENCES + ".appratedkey";
    public static final String KEY_UNLOCK_COUNT = KEY_SHARED_PREFERENCES + ".unlockcountkey";
    public static final String KEY_NEXT_ALARM_DISPLAY = KEY_SHARED_PREFERENCES + ".nextalarmdisplay";
    public static final String KEY_TIME_FORMAT = KEY_SHARED_PREFERENCES + ".timeformat";
    public static final String KEY_TIME_AM_PM = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.timeampm";
    public static final String KEY_FONT_TYPE = KEY_SHARED_PREFERENCES + ".fonttype";
    public static final String KEY_FONT_SIZE = KEY_SHARED_PREFERENCES + ".fontsize";
    public static final String KEY_FONT_COLOR = KEY_SHARED_PREFERENCES + ".fontcolor";
    public static final String KEY_WALLPAPER_TYPE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.wallpapertype";
    public static final String KEY_CARRIER_TEXT = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.carriertext";
    public static final String KEY_BATTERY_PERCENTAGE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.batterypercentage";
    public static final String KEY_BATTERY_ICON = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.batteryicon";
    public static final String KEY_NOTIFY_APP_UPDATE = KEY_SHARED_PREFERENCES + ".notifyappupdate";
    public static final String KEY_NOTIFICATION_TYPE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtype";
    public static final String KEY_NOTIFICATION_SCREEN_ON = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationsscreenon";
    public static final String KEY_NOTIFICATION_BLUR_BACKGROUND = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationblurbackground";
    public static final String KEY_NOTIFICATION_STYLE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationstyle";
    public static final String KEY_NOTIFICATION_TYPE_SELECTED_APPS = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtypeselectedapps";
    public static final String KEY_TEXT_SIZE_CLOCK = KEY_SHARED_PREFERENCES + ".textsizeclock";
    public static final String KEY_TEXT_SIZE_DATE = KEY_SHARED_PREFERENCES + ".textsizedate";
    public static final String KEY_TEXT_SIZE_ALARM = KEY_SHARED_PREFERENCES + ".textsizenextalarm";
    public static final String KEY_MUSIC_PLAYER = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.musicplayer";
    public static final String KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.musicplayerplayafterunlock";
    public static final String KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.musicplayerfullscreenalbum";

    /**
     * Stored as a plain boolean in the same file, so readBooleanFromSharedPreferences returns
     * false when it has never been saved.
     */
    public static final String KEY_IS_PREMIUM = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.ispro";

    /**
     * Opens the file, sets one boolean and commits. commit writes to disk before it returns, which
     * blocks the calling thread until the write ends.
     */
    public static void saveBooleanInSharedPreferences(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns false for a missing key. As with all typed getters, it throws ClassCastException if
     * the key holds another type, for example an int saved under the same name.
     */
    public static boolean readBooleanFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    /**
     * Opens the same file with MODE_MULTI_PROCESS, the flag that asks Android to reload it when
     * another process has changed it. Every writer here still opens the file with MODE_PRIVATE,
     * and the flag is deprecated on newer platform levels.
     */
    public static boolean readBooleanFromMultiSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        return pref.getBoolean(key, false);
    }

    /**
     * Overload for callers that need true, or another value, when the key is absent. The default
     * is only returned and is never stored.
     */
    public static boolean readBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * Longs have their own getter: reading this key with readIntFromSharedPreferences throws
     * instead of narrowing the value.
     */
    public static void saveLongInSharedPreferences(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * A missing key gives 0, so a stored 0 cannot be told apart from a value that was never saved.
     * The overload below can take a sentinel default such as -1 instead.
     */
    public static long readLongFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }

    public static long readLongFromSharedPreferences(Context context, String key, long defaultLong) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultLong);
    }

    /**
     * Deletes the entry so that later reads fall back to their defaults. Removing a key that is
     * absent still commits and changes nothing.
     */
    public static void removeFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void saveIntInSharedPreferences(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0, which is the first code of each option group in Constants, for
     * example CLOCK_TIME_FORMAT_12H or FONT_COLOR_AUTO.
     */
    public static int readIntFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    public static int readIntFromSharedPreferences(Context context, String key, int defaultInt) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultInt);
    }

    /**
     * Passing null as the value removes the key, because putString treats null like remove. A
     * later read then returns its default.
     */
    public static void saveStringInSharedPreferences(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key gives the empty string, not null. To tell an absent key from a saved empty
     * string, pass null as the default to the overload below.
     */
    public static String readStringFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static String readStringFromSharedPreferences(Context context, String key, String defaultString) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getString(key, defaultString);
    }

    /**
     * Saves the wallpaper URI as text and logs it, leaving the blur entry unchanged. Use
     * saveWallpapersUriPref when both entries must change together.
     */
    public static void saveWallpaperUriPref(Context context, String uri) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_WALLPAPER, uri);
        editor.commit();
        Log.i(TAG, "Wallpaper URI saved as " + uri);
    }

    public static void saveWallpaperBlurUriPref(Context context, String uri) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_WALLPAPER_BLUR, uri);
        editor.commit();
        Log.i(TAG, "Blur wallpaper URI saved as " + uri);
    }

    /**
     * Sets both entries on one editor and writes them in one commit, instead of two separate file
     * writes.
     */
    public static void saveWallpapersUriPref(Context context, String uri, String uriBlur) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_WALLPAPER, uri);
        editor.putString(KEY_WALLPAPER_BLUR, uriBlur);
        editor.commit();
        Log.i(TAG, "Wallpaper URI saved as " + uri);
        Log.i(TAG, "Blur wallpaper URI saved as " + uriBlur);
    }

    public static String getWallpaperUri(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String defaultWallpaperUri = "android.resource://" + context.getPackageName() + "/" + R.drawable.default_wallpaper;
        return preferences.getString(KEY_WALLPAPER, defaultWallpaperUri);
    }

    public static String getBlurWallpaperUri(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String defaultWallpaperUri = "android.resource://" + context.getPackageName() + "/" + R.drawable.default_wallpaper_blur;
        String uri = preferences.getString(KEY_WALLPAPER_BLUR, defaultWallpaperUri);
        // Drops Picasso's cached image for this URI on every read, so an image rewritten at the
        // same URI is loaded fresh rather than from cache. The uri is never null here, because a
        // missing key yields the default above.
        Picasso.with(context).invalidate(Uri.parse(uri));
        return uri;
    }

    public static void saveFloatInSharedPreferences(Context context, String key, float value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * A missing key gives 0f. Unlike the other types, floats have no overload that takes a caller
     * default.
     */
    public static float readFloatFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return pref.getFloat(key, 0);
    }
}
