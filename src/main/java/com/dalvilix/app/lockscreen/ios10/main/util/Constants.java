/*
 * Holds the fixed codes, request numbers, intent action strings and text labels that the lock
 * screen app shares across its classes, grouped by feature with one literal per constant. Nothing
 * here is computed or changes at run time. Every primitive and String field is a static final
 * compile-time constant, so its value is copied into each class that uses it, and changing one
 * means rebuilding those classes.
 */
package com.dalvilix.app.lockscreen.ios10.main.util;

/**
 * Provider for application constants
 */
public class Constants {

    // Time format values
    public static final int CLOCK_TIME_FORMAT_12H = 0;  // 12H
    /**
     * Each option group in this class uses small consecutive ints starting at 0, so a code can be
     * compared directly with these fields. Renumbering one changes what any value saved earlier
     * under that code means.
     */
    public static final int CLOCK_TIME_FORMAT_24H = 1;  // 24H

    // Font type values
    public static final int CLOCK_FONT_TYPE_ANDROID = 0;  // Android
    public static final int CLOCK_FONT_TYPE_IOS = 1;  // iOS
    public static final int CLOCK_FONT_TYPE_GOTHAM = 2;  // Gotham
    public static final int CLOCK_FONT_TYPE_DIGITAL = 3;  // Digital

    // Font size values
    public static final int CLOCK_FONT_SIZE_SMALL = 0;  // S
    public static final int CLOCK_FONT_SIZE_MEDIUM = 1;  // M
    public static final int CLOCK_FONT_SIZE_LARGE = 2;  // L

    // Font color values
    public static final int FONT_COLOR_AUTO = 0;  // Auto
    public static final int FONT_COLOR_WHITE = 1;  // White
    public static final int FONT_COLOR_BLACK = 2;  // Black

    // Wallpaper type values
    public static final int WALLPAPER_TYPE_IN_BUILT = 0;  // Internal wallpapers
    public static final int WALLPAPER_TYPE_GALLERY = 1;  // From Gallery
    public static final int WALLPAPER_TYPE_RANDOM = 2;  // Internal Wallpapers shown randomly

    // Start activity results
    public static final int RESULT_CHANGED_PIN = 900;  // Setting PIN
    /**
     * The result codes form one block from 900 to 905, each distinct, so a single result handler
     * can tell them apart with a switch.
     */
    public static final int RESULT_SET_AND_ENABLED_PIN = 901;  // Setting and enabling PIN
    public static final int RESULT_SET_AND_ENABLED_PATTERN = 902;  // Setting and enabling Pattern
    public static final int RESULT_PRELOADED = 903;  // Preloaded wallpapers
    public static final int RESULT_GALLERY = 904;  // Gallery
    public static final int RESULT_NOTIFICATION_PERMISSION = 905;  // Setting permission for notifications

    // Intent keys
    public static final String ACTION_SIGNAL_STATE = "com.dalvilix.app.lockscreen.ios10.ACTION_SIGNAL_STATE";
    /**
     * The action and the extra name share the package-style prefix. A sender and a receiver only
     * match when both use these exact strings.
     */
    public static final String EXTRA_SIGNAL_STATE = "com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE";

    // Analytics event keys
    public static final String ANALYTIC_EVENT_CATEGORY = "iOS10 Lock Screen";
    public static final String ANALYTIC_EVENT_ACTION_SUBSCRIBED = "Subscribed";
    public static final String ANALYTIC_EVENT_ACTION_ACTIVATE = "Activated";
    public static final String ANALYTIC_EVENT_ACTION_DEACTIVATE = "Deactivated";
    public static final String ANALYTIC_EVENT_ACTION_LOCKED = "Locked";
    public static final String ANALYTIC_EVENT_ACTION_UNLOCKED = "Unlocked";

    public static final int SHOW_UNLOCK_AD_AFTER = 5;

    // Music intent actions
    public static final String INTENT_ACTION_MUSIC_PLAY = "com.dalvilix.app.lockscreen.ios10.music.play";
    public static final String INTENT_ACTION_MUSIC_PAUSE = "com.dalvilix.app.lockscreen.ios10.music.pause";
    public static final String INTENT_ACTION_MUSIC_WALLPAPER = "com.dalvilix.app.lockscreen.ios10.music.wallpaper";
    public static final String INTENT_ACTION_MUSIC_READY = "com.dalvilix.app.lockscreen.ios10.music.ready";
    public static final String INTENT_ACTION_MUSIC_EMPTY = "com.dalvilix.app.lockscreen.ios10.music.empty";

    // Notification listener keys
    public static final String KEY_INTENT_EXTRA_COMMAND = "extra_command";
    public static final String KEY_INTENT_EXTRA_NOTIFY = "extra_notify";
    public static final String KEY_INTENT_EXTRA_LOCK = "extra_lock";
    public static final String KEY_INTENT_EXTRA_NOTIFICATION_KEY = "extra_notification_key";

    public static final String KEY_INTENT_EXTRA_VALUE_REMOVE = "value_remove";
    public static final String KEY_INTENT_EXTRA_VALUE_REMOVE_ALL = "value_remove_all";
    public static final String KEY_INTENT_EXTRA_VALUE_LIST = "value_list";
    public static final String KEY_INTENT_EXTRA_VALUE_NOTIFY = "value_notify";

    public static final String KEY_FILTER_NOTIFICATION_LISTENER_SERVICE = "com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER_SERVICE";
    public static final String KEY_FILTER_NOTIFICATION_LISTENER = "com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER";

    // Notification listener preference values
    public static final int KEY_NOTIFICATION_TYPE_DISABLED = 0;
    public static final int KEY_NOTIFICATION_TYPE_ALL = 1;
    public static final int KEY_NOTIFICATION_TYPE_ALL_BUT_ONGOING = 2;
    public static final int KEY_NOTIFICATION_TYPE_SELECTED = 3;

    // Notification style preference values
    public static final int NOTIFICATION_STYLE_ANDROID = 0;
    public static final int NOTIFICATION_STYLE_ANDROID_DARK = 1;
    public static final int NOTIFICATION_STYLE_IOS = 2;
    public static final int NOTIFICATION_STYLE_IOS_DARK = 3;
    public static final int NOTIFICATION_STYLE_IOS_CIRCLE = 4;
    public static final int NOTIFICATION_STYLE_IOS_CIRCLE_DARK = 5;

    /**
     * This is the same text as the platform's action for the notification listener settings
     * screen, kept here as a literal string.
     */
    public static final String KEY_INTENT_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    // Intent actions
    public static final String KEY_INTENT_UNLOCK = "COM_AFD_APP_LOCKSCREEN_IOS10.INTENT.unlock";
    /**
     * These action strings use a different prefix from the package-based ones above. Intent
     * matching only compares whole strings, so the prefix carries no meaning on its own.
     */
    public static final String KEY_INTENT_VIBRATE = "COM_AFD_APP_LOCKSCREEN_IOS10.INTENT.vibrate";
    public static final String KEY_INTENT_UNLOCK_SOUND = "COM_AFD_APP_LOCKSCREEN_IOS10.INTENT.unlocksound";

    // Android system packages
    public static final String[] PACKAGE_ANDROID = { "android", "com.android.providers.media" };

    public static final int NOTIFICATION_ID_MUSIC = 56984;
    public static final int NOTIFICATION_ID_LOCK = 56984;

    /**
     * This value is kept apart from the 900 to 905 codes so that this request's result cannot be
     * mistaken for one of them.
     */
    public static final int PLUS_ONE_REQUEST_CODE = 9;

    // Music player
    public static final int MUSIC_PLAYER_DISABLED = 0;
    public static final int MUSIC_PLAYER_ANDROID = 1;
    public static final int MUSIC_PLAYER_POWERAMP = 2;

    public static final float MUSIC_ALBUM_WALLPAPER_BLUR = 20;

    public static final String APP_SKU_PRO = "com.dalvilix.app.lockscreen.ios10.premium";
    public static final String APP_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";
    public static final String PLUS_ONE_URL = "";
}
