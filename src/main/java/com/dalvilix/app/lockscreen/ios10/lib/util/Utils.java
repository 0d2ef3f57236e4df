/*
 * Gathers static helpers used across the lock screen: API-level checks, screen and density math,
 * fade animations, package lookups, a rating prompt and time formatting. Several methods read and
 * write app state through PreferenceUtil: an unlock counter, the premium flag, the stored pattern
 * string, clock and date text sizes, and the wallpaper URIs. setPremiumStatus also sets the static
 * MainApplication.isPremium flag. When premium is turned off, it resets settings reserved for
 * premium users and calls calculateLockScreenFontsSize to re-measure text for the default font.
 * setRandomWallpaper relies on the plain and blurred wallpaper arrays having the same length and
 * order.
 */
package com.dalvilix.app.lockscreen.ios10.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.FontHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import org.json.JSONArray;

/**
 * Util methods
 */
public class Utils {

    // constants
    private static String TAG = Utils.class.getSimpleName();
    // wallpapers
    public final static int[] imageIds = new int[]{
            R.drawable.wallpaper_01, R.drawable.wallpaper_02,
            R.drawable.wallpaper_03, R.drawable.wallpaper_04,
            R.drawable.wallpaper_05, R.drawable.wallpaper_06,
            R.drawable.wallpaper_07, R.drawable.wallpaper_08,
            R.drawable.wallpaper_09, R.drawable.wallpaper_10,
            R.drawable.wallpaper_11, R.drawable.wallpaper_12,
            R.drawable.wallpaper_13, R.drawable.wallpaper_14,
            R.drawable.wallpaper_15, R.drawable.wallpaper_16,
            R.drawable.wallpaper_17, R.drawable.wallpaper_18,
            R.drawable.wallpaper_19, R.drawable.wallpaper_20,
            R.drawable.wallpaper_21, R.drawable.wallpaper_22,
            R.drawable.wallpaper_23, R.drawable.wallpaper_24,
            R.drawable.wallpaper_25, R.drawable.wallpaper_26,
            R.drawable.wallpaper_27, R.drawable.wallpaper_28,
            R.drawable.wallpaper_29, R.drawable.wallpaper_30,
            R.drawable.wallpaper_31, R.drawable.wallpaper_32,
            R.drawable.wallpaper_33, R.drawable.wallpaper_34,
            R.drawable.wallpaper_35, R.drawable.wallpaper_36,
            R.drawable.wallpaper_37, R.drawable.wallpaper_38,
            R.drawable.wallpaper_39, R.drawable.wallpaper_40
    };

    /**
     * Must keep exactly the same order and length as imageIds, since one shared index picks the
     * matching blurred image.
     */
    public final static int[] imageIdsBlur = new int[]{
            R.drawable.wallpaper_01_blur, R.drawable.wallpaper_02_blur,
            R.drawable.wallpaper_03_blur, R.drawable.wallpaper_04_blur,
            R.drawable.wallpaper_05_blur, R.drawable.wallpaper_06_blur,
            R.drawable.wallpaper_07_blur, R.drawable.wallpaper_08_blur,
            R.drawable.wallpaper_09_blur, R.drawable.wallpaper_10_blur,
            R.drawable.wallpaper_11_blur, R.drawable.wallpaper_12_blur,
            R.drawable.wallpaper_13_blur, R.drawable.wallpaper_14_blur,
            R.drawable.wallpaper_15_blur, R.drawable.wallpaper_16_blur,
            R.drawable.wallpaper_17_blur, R.drawable.wallpaper_18_blur,
            R.drawable.wallpaper_19_blur, R.drawable.wallpaper_20_blur,
            R.drawable.wallpaper_21_blur, R.drawable.wallpaper_22_blur,
            R.drawable.wallpaper_23_blur, R.drawable.wallpaper_24_blur,
            R.drawable.wallpaper_25_blur, R.drawable.wallpaper_26_blur,
            R.drawable.wallpaper_27_blur, R.drawable.wallpaper_28_blur,
            R.drawable.wallpaper_29_blur, R.drawable.wallpaper_30_blur,
            R.drawable.wallpaper_31_blur, R.drawable.wallpaper_32_blur,
            R.drawable.wallpaper_33_blur, R.drawable.wallpaper_34_blur,
            R.drawable.wallpaper_35_blur, R.drawable.wallpaper_36_blur,
            R.drawable.wallpaper_37_blur, R.drawable.wallpaper_38_blur,
            R.drawable.wallpaper_39_blur, R.drawable.wallpaper_40_blur
    };

    // extra
    public static final String EXTRA_WALLPAPER_ID = "com.dalvilix.app.oslockscreen.extrawallpaperid";
    public static final String EXTRA_BLUR_ID = "com.dalvilix.app.ioslockscreen.extrawallpaperidblur";

    // Releases a sound's player once the sound has played.
    public static final MediaPlayer.OnCompletionListener releaseWhenPlayed = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // After release the player cannot be used again, so this listener only suits players
            // that play once.
            mp.release();
        }
    };

    /**
     * Is API Level at least 16
     *
     * @return true if Android API Level >=16
     */
    public static boolean checkIsJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Is API Level at least 17
     *
     * @return true if Android API Level >=17
     */
    public static boolean checkIsJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Is API Level at least 18
     *
     * @return true if Android API Level >=18
     */
    public static boolean checkIsJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Is API Level at least 19
     *
     * @return true if Android API Level >=19
     */
    public static boolean checkIsKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Is API Level at least 20
     *
     * @return true if Android API Level >=20
     */
    public static boolean checkIsKitkatWatch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Is API Level at least 21
     *
     * @return true if Android API Level >=21
     */
    public static boolean checkIsLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Is API Level at least 23
     *
     * @return true if Android API Level >=23
     */
    public static boolean checkIsMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * get width of the screen
     *
     * @return screen width
     */
    public static int getScreenWidth(final Context context) {
        // Display.getSize reports the area available to the app, which can be smaller than the
        // physical panel when system bars are excluded.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * convert density independent pixels to screen pixels
     *
     * @param dp value in dp
     * @return value in pixels
     */
    public static float convertDpToPixel(final float dp, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Baseline density is 160 dpi; for example, 10 dp on a 480 dpi screen gives 10 * (480 /
        // 160) = 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * @param duration      duration
     * @param startingDelay starting delay
     * @return fade out animation
     */
    public static Animation getAnimationFadeOut(final long duration, final long startingDelay) {
        // Goes from fully opaque to fully transparent; the start offset delays the fade without
        // shortening its duration.
        final Animation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animationFadeOut.setDuration(duration);
        animationFadeOut.setStartOffset(startingDelay);
        return animationFadeOut;
    }

    /**
     * @param duration duration
     * @return fade in animation
     */
    public static Animation getAnimationFadeIn(final long duration) {
        // Goes from fully transparent to fully opaque, starting as soon as the animation starts.
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(duration);
        return alphaAnimation;
    }

    /**
     * Check if Package/application exists or not
     *
     * @param packageName package name to look up
     * @return 1 or 0 for existence, followed by the version code if requested
     */
    public static ArrayList<Integer> getPackageExists(final Context context,
                                                      String packageName, boolean withVersionCode) {
        // The result is [0] when the package is missing, [1] when it exists, or [1, versionCode]
        // when the version was also requested; for example, an installed package with version code
        // 42 yields [1, 42].
        ArrayList<Integer> packageExists = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            packageExists.add(1);
            if (withVersionCode)
                packageExists.add(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            packageExists.add(0);
        }
        return packageExists;
    }

    /**
     * Get app url on play store
     *
     * @return play store url of this app
     */
    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Get the unlock count and advance it, wrapping back to 0 after 6
     *
     * @param context
     * @return unlock count before advancing
     */
    public static int getUnlockCount(Context context) {
        // Missing values default to 0.
        int unlockCount = PreferenceUtil.readIntFromSharedPreferences(context,
                PreferenceUtil.KEY_UNLOCK_COUNT, 0);
        int newUnlockCount;
        // Counts 0 through 5 advance by one and anything above 5 wraps to 0; for example, a stored
        // 5 saves 6 and returns 5, and the next call reads 6, saves 0 and returns 6, so callers
        // see the seven values 0..6 in turn.
        if (unlockCount <= 5)
            newUnlockCount = unlockCount + 1;
        else
            newUnlockCount = 0;
        PreferenceUtil.saveIntInSharedPreferences(context, PreferenceUtil.KEY_UNLOCK_COUNT,
                newUnlockCount);
        return unlockCount;
    }

    /**
     * Verify if App is pro version
     *
     * @param context
     * @return true if pro
     */
    public static boolean isPremium(Context context) {
        // Reads only the stored preference, defaulting to false; it does not look at
        // MainApplication.isPremium.
        return PreferenceUtil.readBooleanFromSharedPreferences(context,
                "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.ispro", false);
    }

    /**
     * Set the app premium status
     *
     * @param isPremium
     * @param context
     */
    public static void setPremiumStatus(Context context, boolean isPremium) {

        // Both branches update the in-memory static flag and the stored preference together, so
        // the two stay in step.
        if (isPremium) {
            MainApplication.isPremium = true;
            PreferenceUtil.saveBooleanInSharedPreferences(context,
                    "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.ispro", true);
        } else {
            MainApplication.isPremium = false;
            PreferenceUtil.saveBooleanInSharedPreferences(context,
                    "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.ispro", false);
            // font pro
            int fontType = PreferenceUtil.readIntFromSharedPreferences(context,
                    "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.fonttype");
            // Font types 2 and 3 are reset to type 1, and the text sizes are re-measured with the
            // stored font size and type 1 so the saved sizes match the new font.
            if (fontType == 2 || fontType == 3) {
                // set font type to default
                PreferenceUtil.saveIntInSharedPreferences(context, "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.fonttype", 1);
                calculateLockScreenFontsSize(context,
                        PreferenceUtil.readIntFromSharedPreferences(context,
                                "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.fontsize"), 1);
            }

            // notification style pro
            int notifactionStyle = PreferenceUtil.readIntFromSharedPreferences(context,
                    "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationstyle");
            // Notification styles 3, 4 and 5 fall back to style 2; other values are left
            // unchanged.
            if (notifactionStyle == 3 || notifactionStyle == 4 || notifactionStyle == 5) {
                PreferenceUtil.saveIntInSharedPreferences(context,
                        "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationstyle", 2);
            }

            // wallpaper
            int wallpaperType = PreferenceUtil.readIntFromSharedPreferences(context,
                    "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.wallpapertype");
            // Wallpaper type 2 is switched to type 0, and fixed resource URIs are stored in place
            // of the current plain and blurred wallpapers.
            if (wallpaperType == 2) {
                PreferenceUtil.saveIntInSharedPreferences(context,
                        "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.wallpapertype", 0);
                PreferenceUtil.saveWallpaperUriPref(context,
                        "android.resource://" + context.getPackageName() + "/2130837857");
                PreferenceUtil.saveWallpaperBlurUriPref(context, "android.resource://" +
                        context.getPackageName() + "/2130837858");
            }

        }

    }

    /**
     * Rate the app
     *
     * @param activity
     */
    public static void rateApp(AppCompatActivity activity) {
        // The prompt is configured to appear once at least 1 day has passed since install and the
        // app has been launched 3 times, and to remind again 2 days after "later". The button
        // callback does nothing.
        AppRate.with(activity)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                    }
                })
                .monitor();
        // monitor() above records this launch first, so the check here counts it.
        AppRate.showRateDialogIfMeetsConditions(activity);
    }

    /**
     * Get bitmap options
     *
     * @return bitmap options
     */
    public static BitmapFactory.Options getBitmapOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel with no alpha channel, and dithering reduces the
        // banding this causes. With inScaled off, resources decode at their stored pixel size
        // instead of being scaled for screen density.
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = false;
        return options;
    }

    /**
     * Formatted the time
     *
     * @param time
     * @return formatted String
     */
    public static String getFormattedTime(long time) {
        long now = System.currentTimeMillis();
        long timeOffset = now - time;
        // Any offset of one minute or less, including a time in the future, which gives a negative
        // offset, is shown as "Just now". Older times get an abbreviated relative span at minute
        // resolution, such as minutes or hours ago.
        if (timeOffset <= DateUtils.MINUTE_IN_MILLIS)
            return "Just now";
        else
            return (String) DateUtils.getRelativeTimeSpanString(time, now,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
    }


    /**
     * Set pattern in sharedPreference.
     *
     * @param pattern pattern code
     */
    public static void setPattern(List<PatternView.Cell> pattern, Context context) {
        // The stored value is the string PatternUtils builds from the cells, not the cells
        // themselves.
        PreferenceUtil.saveStringInSharedPreferences(context,
                PreferenceUtil.KEY_SECURITY_PATTERN, PatternUtils.patternToSha1String(pattern));
    }

    /**
     * Get Pattern stored in sharedpreference
     *
     * @param context
     * @return pattern
     */
    public static String getPattern(Context context) {
        // Returns that stored string, so an entered pattern must go through the same PatternUtils
        // conversion before it is compared.
        return PreferenceUtil.readStringFromSharedPreferences(context,
                PreferenceUtil.KEY_SECURITY_PATTERN);
    }

    /**
     * LockScreen font sizes
     *
     * @param context
     * @param fontSize
     * @param fontStyle
     */
    public static void calculateLockScreenFontsSize(Context context, int fontSize, int fontStyle) {
        float cFactor = 0.5f;
        float dFactor = 0.5f;
        float textSizeClock, textSizeDate;

        Typeface typeFace;
        // An unknown size keeps the 0.5 factors, the same as medium; the clock and date factors
        // are always equal here.
        switch (fontSize) {
            case Constants.CLOCK_FONT_SIZE_SMALL:
                cFactor = 0.35f;
                dFactor = 0.35f;
                break;
            case Constants.CLOCK_FONT_SIZE_MEDIUM:
                cFactor = 0.5f;
                dFactor = 0.5f;
                break;
            case Constants.CLOCK_FONT_SIZE_LARGE:
                cFactor = 0.7f;
                dFactor = 0.7f;
                break;
            default:
                break;
        }
        // An unknown font type falls back to Roboto Regular, the same as the Android type.
        switch (fontStyle) {
            case Constants.CLOCK_FONT_TYPE_ANDROID:
                typeFace = FontHelper.getRobotoRegular(context);
                break;
            case Constants.CLOCK_FONT_TYPE_IOS:
                typeFace = FontHelper.getSFUltraLight(context);
                break;
            case Constants.CLOCK_FONT_TYPE_GOTHAM:
                typeFace = FontHelper.getGothamThin(context);
                break;
            case Constants.CLOCK_FONT_TYPE_DIGITAL:
                typeFace = FontHelper.getDigital(context);
                break;
            default:
                typeFace = FontHelper.getRobotoRegular(context);
                break;
        }
        // text size of clock
        textSizeClock = ViewHelper.calculateTextSize(context, "88:88",
                typeFace, cFactor);
        // The size is measured for a sample of widest-looking digits at the chosen factor and
        // saved for the clock view to read.
        PreferenceUtil.saveFloatInSharedPreferences(
                context,
                PreferenceUtil.KEY_TEXT_SIZE_CLOCK,
                textSizeClock);
        // text size of date
        textSizeDate = ViewHelper.calculateTextSize(context,
                "MMM MMM 30 MM 88  C", typeFace, dFactor);
        // The date size is measured the same way from a sample date-like string with the date
        // factor.
        PreferenceUtil.saveFloatInSharedPreferences(
                context,
                PreferenceUtil.KEY_TEXT_SIZE_DATE,
                textSizeDate);

    }

    public static void displayToast(TextView tvToast, String msg) {
        tvToast.setText(msg);
        // The message stays fully visible for 2000 ms, then fades out over 3000 ms.
        tvToast.startAnimation(Utils.getAnimationFadeOut(3 * 1000, 2 * 1000));
    }

    public static boolean isPackageNamesMatched(String regularAppsString, String packageName) {
        boolean isPackageMatched = false;
        try {
            // The string must be a JSON array of package names; matching is exact and stops at the
            // first hit.
            JSONArray jsonArray = new JSONArray(regularAppsString);
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getString(i).equals(packageName)) {
                    isPackageMatched = true;
                    break;
                }
            }
        } catch (Throwable t) {
            // Any parse or read failure, such as malformed JSON, yields false.
            return isPackageMatched;
        }
        return isPackageMatched;
    }


    public static String getVersionName(Context context) {
        // "0" is returned only when the package lookup fails.
        String versionName = "0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /* random wallpaper */
    public static void setRandomWallpaper(Context context) {
        // nextInt(imageIds.length) gives an index from 0 to length - 1, and each choice is stored
        // as an android.resource URI built from the package name and the drawable's resource id.
        Random randomGenerator = new Random();
        // the same index keeps the blurred wallpaper paired with the wallpaper
        int wallpaperIndex = randomGenerator.nextInt(imageIds.length);
        PreferenceUtil.saveWallpaperUriPref(context, "android.resource://" +
                context.getPackageName() + "/"
                + imageIds[wallpaperIndex]);
        PreferenceUtil.saveWallpaperBlurUriPref(context,
                "android.resource://" + context.getPackageName() + "/" +
                        imageIdsBlur[wallpaperIndex]);
    }
}
