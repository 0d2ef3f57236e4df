/*
 * Drives the app's first-run and settings journeys end to end under Robolectric: the launcher
 * splash, the permission wizard, the settings screen, the wallpaper chooser and crop, and the lock
 * screen, plus premium gating, the rate prompt, ads and tracker logging. Tests build real
 * activities with Robolectric controllers and tap their views. They read each intent a screen
 * starts and hand its result back by hand, because no other activity runs on the host. State is
 * shared through the app's SharedPreferences, read with PreferenceUtil, and through the lockScreen
 * field that openLockScreen fills. The main looper is idled after each step so that posted work
 * has run before anything is asserted.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.Screens;
import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run (launcher, permission wizard, settings; premium behind the store, rate prompt, ads,
 * analytics) and the wallpaper row, followed to the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // also needed where the clock size is measured
public class SettingsJourneysTest {

    /**
     * Preference keys read and written directly. They are matched as exact strings, so they must
     * equal the app's own keys as written.
     */
    private static final String TYPE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.wallpapertype";
    private static final String FONT = "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.fonttype";
    private static final String STYLE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationstyle";
    private static final String CLOCK_SIZE = "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.textsizeclock";

    /**
     * TITLES, COLORS and IMAGES are parallel arrays indexed by wizard page. Page i shows title
     * TITLES[i], background colour COLORS[i] and image IMAGES[i], and the wizard loop runs
     * TITLES.length (four) pages.
     */
    private static final String[] TITLES = {"PERMISSION TO DISPLAY ON TOP", "PERMISSION TO CHANGE BRIGHTNESS SETTINGS",
            "PERMISSION TO ACCESS WALLPAPERS", "PERMISSION TO ACCESS CAMERA FLASH"};
    private static final int[] COLORS = {R.color.permission_wizard_color_1, R.color.permission_wizard_color_2,
            R.color.permission_wizard_color_3, R.color.permission_wizard_color_4};
    private static final int[] IMAGES = {R.drawable.wizard_overlay, R.drawable.wizard_brightness,
            R.drawable.wizard_wallpapers, R.drawable.wizard_flashlight};

    private final Application app = RuntimeEnvironment.getApplication();
    private final String res = "android.resource://" + app.getPackageName() + "/";
    /**
     * Set by openLockScreen to the controller of the most recently opened lock screen. Later steps
     * use it to check isFinishing and to run the remaining lifecycle.
     */
    private ActivityController<ActivityLockScreen> lockScreen;

    /**
     * Running each AsyncTask on the caller's thread makes background work finish inside the call
     * that starts it. Later idle() calls then see its effects. The override is static, so it holds
     * for every test in the class.
     */
    @Before
    public void runBackgroundWorkInline() {
        // billing answers, and the lock screen loads its blurred layer, through AsyncTasks: run them when started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void firstRunGoesThroughTheWizardToSettingsThenStraightToSettings() throws Exception {
        // On a fresh install the splash opens the wizard, not settings.
        Intent wizardIntent = launch();
        assertEquals(ActivityPermission.class.getName(), wizardIntent.getComponent().getClassName());
        ActivityPermission wizard = Robolectric.buildActivity(ActivityPermission.class, wizardIntent).setup().get();

        // answered remembers the last permission request already granted. The shadow keeps
        // returning that same object, so seeing it again means the latest click made no new
        // request.
        ShadowActivity.PermissionsRequest answered = null;
        for (int page = 0; page < TITLES.length; page++) {
            // One second of simulated time lets the pager finish moving to the page before it is
            // searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = wizard.getWindow().getDecorView();
            // The pager keeps neighbouring pages attached, so the page is found by its title
            // rather than by position.
            View shown = pageTitled(root, TITLES[page]);
            assertNotNull(TITLES[page], shown);
            TextView title = (TextView) shown.findViewById(com.fastaccess.permission.R.id.title);
            // The title must use a custom typeface, not the default one.
            assertNotSame(Typeface.DEFAULT, title.getTypeface());
            assertEquals(IMAGES[page], shadowOf(((android.widget.ImageView) shown.findViewById(com.fastaccess.permission.R.id.image))
                    .getDrawable()).getCreatedFromResId());
            // The whole window is drawn into a bitmap and sampled 4 px from the left edge at
            // mid-height. That point lies on the page background, which must match the colour
            // resource for this page.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            assertEquals(app.getColor(COLORS[page]), bitmap.getPixel(4, root.getHeight() / 2));

            // the user taps the page's button; the host answers as a user granting it would
            shown.findViewById(com.fastaccess.permission.R.id.request).performClick();
            // A button click may either request runtime permissions or start a settings screen for
            // a result. Both are read here, and the branch below picks whichever happened.
            ShadowActivity.IntentForResult settingsScreen = shadowOf(wizard).getNextStartedActivityForResult();
            ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // The permissions are granted in the shadow application first, so later permission
                // checks agree with the result that is about to be delivered.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
            } else if (settingsScreen != null) {
                // The overlay flag is set before the result arrives, so whatever the wizard checks
                // on return already reads as granted. The result itself is RESULT_CANCELED with no
                // data.
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(wizard).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
            }
        }
        // After the fourth page the wizard must finish and start settings.
        idle();
        assertTrue(wizard.isFinishing());
        Intent settingsIntent = shadowOf(wizard).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), settingsIntent.getComponent().getClassName());
        // Both task flags must be present; masking ignores any other flags on the intent.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, settingsIntent.getFlags() & task);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, settingsIntent).setup().get();
        idle();
        ShadowDialog.getLatestDialog().dismiss(); // the first run's note on the system lock
        idle();
        Screens.save(settings.getWindow().getDecorView(), "screens/settings-after-wizard");

        // settings have run: the launcher now opens them directly
        assertEquals(ActivitySettings.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void builtInWallpaperIsStoredAndShownOnTheLockScreen() throws Exception {
        ActivitySettings settings = startSettings();
        // Entry 0 of the wallpaper row's list opens the grid, and the returned intent is reused
        // below as the request the result answers.
        Intent request = choose(settings, R.id.textChangeWallpaper, 0);
        ActivityWallpapers wallpapers = Robolectric.buildActivity(ActivityWallpapers.class, request).setup().get();
        // The grid is found as the first child of the content view, since it is looked up without
        // an id.
        GridView grid = (GridView) ((ViewGroup) wallpapers.findViewById(android.R.id.content)).getChildAt(0);
        // Position 4 is the fifth tile, so the expected stored wallpaper is wallpaper_05.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertTrue(wallpapers.isFinishing());
        // The picker's own result intent is handed back to settings against the same request
        // intent.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(wallpapers).getResultIntent());

        // A built-in choice stores res plus the resource id for both the image and its blurred
        // twin, with wallpaper type 0.
        assertEquals(res + R.drawable.wallpaper_05, PreferenceUtil.getWallpaperUri(app));
        assertEquals(res + R.drawable.wallpaper_05_blur, PreferenceUtil.getBlurWallpaperUri(app));
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("BUILT-IN", ((TextView) settings.findViewById(R.id.textChangeWallpaperStatus)).getText().toString());
        // Each layer must draw roughly the top-left pixel colour of its drawable, at its centre
        // and at both corners.
        View lock = openLockScreen(settings);
        assertColor(colorOf(R.drawable.wallpaper_05), lock.findViewById(R.id.backgroundWallpaper));
        assertColor(colorOf(R.drawable.wallpaper_05_blur), lock.findViewById(R.id.backgroundWallpaperBlur));
    }

    @Test
    public void galleryPictureIsCroppedBlurredAndShownOnTheLockScreen() throws Exception {
        ActivitySettings settings = startSettings();
        // Entry 1 is the gallery. Without storage permission, the app first shows an explanation
        // dialog.
        choose(settings, R.id.textChangeWallpaper, 1);
        // no storage permission yet: the app asks, then requests both
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The request must use code 103 and list write before read. Joining the two names checks
        // both the permissions and their order in one comparison.
        String[] storage = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(103, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + Manifest.permission.READ_EXTERNAL_STORAGE, storage[0] + storage[1]);
        shadowOf(app).grantPermissions(storage);
        // Two zeros mean PERMISSION_GRANTED for both permissions.
        settings.onRequestPermissionsResult(103, storage, new int[]{0, 0});

        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An opaque colour painted over a 900x1600 picture; it is the value the lock screen must
        // later draw.
        int picked = 0xFF2E7D32;
        File picture = writePicture(new File(app.getCacheDir(), "picked.png"), picked, 900, 1600);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the crop screen (its native crop cannot run on this host): check what it is asked, then do its part
        Intent crop = shadowOf(settings).getNextStartedActivity();
        // The crop request is checked through its extras. Dividing X by Y, with defaults of 0 and
        // 1, gives 9/16 = 0.5625 and never divides by zero if Y is missing. The size limits must
        // multiply to 1080*1920 = 2073600.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(9f / 16f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1), 0.001);
        assertEquals(1080 * 1920, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0) * crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        assertEquals("file", output.getScheme());
        assertTrue(output.getPath().endsWith("/Android/data/" + app.getPackageName() + "/files/background_wallpaper.jpg"));
        // The crop step is played by hand: a 540x960 picture of the same colour is written where
        // the output URI points.
        writePicture(new File(output.getPath()), picked, 540, 960);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        // The blurred copy is expected beside the cropped file, under its own fixed name.
        File blurred = new File(new File(output.getPath()).getParentFile(), "background_wallpaper_blur.jpg");
        assertEquals(output.toString(), PreferenceUtil.getWallpaperUri(app));
        assertEquals(Uri.fromFile(blurred).toString(), PreferenceUtil.getBlurWallpaperUri(app));
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("GALLERY", ((TextView) settings.findViewById(R.id.textChangeWallpaperStatus)).getText().toString());
        View lock = openLockScreen(settings);
        // The file is readable, so opening the lock screen must not replace the stored URI.
        // Compare this with unreadableWallpaperFallsBackToTheFirstOne.
        assertEquals(output.toString(), PreferenceUtil.getWallpaperUri(app));
        assertColor(picked, lock.findViewById(R.id.backgroundWallpaper));
        // The expected blurred colour is read back from the file the app wrote, not computed,
        // because the blur decides it.
        assertColor(BitmapFactory.decodeStream(new FileInputStream(blurred)).getPixel(9, 9), lock.findViewById(R.id.backgroundWallpaperBlur));
        Screens.save(lock, "screens/lock-screen-gallery-wallpaper");
    }

    /** The blurred copy of a 1080x1920 crop covers the lock screen with the panel open, at mdpi and xxhdpi. */
    @Test
    public void croppedPicturesBlurredLayerCoversTheScreen() throws Exception {
        // "+" adds the density to the class-level qualifiers w360dp-h640dp, so each pass runs at
        // the same dp size and a different pixel size.
        for (String density : new String[]{"mdpi", "xxhdpi"}) {
            RuntimeEnvironment.setQualifiers("+" + density);
            ActivitySettings settings = startSettings();
            int picked = 0xFF1565C0;
            // The pick and crop steps are skipped: a 1080x1920 file is written straight into the
            // external files dir, and the crop result is delivered with UCrop.REQUEST_CROP.
            File cropped = writePicture(new File(app.getExternalFilesDir(null), "background_wallpaper.jpg"), picked, 1080, 1920);
            settings.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
            View lock = openLockScreen(settings);
            // A down at 0 ms and an up at 50 ms on the up arrow make a tap, which opens the panel.
            lock.findViewById(R.id.slide_arrow_up).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            lock.findViewById(R.id.slide_arrow_up).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After one simulated second the blurred layer must be fully opaque and fill the view
            // edge to edge.
            assertEquals(1f, lock.findViewById(R.id.backgroundWallpaperBlur).getAlpha(), 0);
            assertColor(picked, lock.findViewById(R.id.backgroundWallpaperBlur));
            Screens.save(lock, "screens/lock-screen-panel-blur-" + density);
        }
    }

    @Test
    public void randomWallpaperNeedsPremiumAndFollowsIt() throws Exception {
        ActivitySettings settings = startSettings();
        // Entry 2, random, is refused without premium. The remove-ads dialog shows and the type
        // stays 0.
        choose(settings, R.id.textChangeWallpaper, 2);
        assertDialog(R.string.dialog_content_remove_ads);
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));

        Utils.setPremiumStatus(app, true);
        choose(settings, R.id.textChangeWallpaper, 2);
        // With premium, type 2 is stored and the pair must be a built-in image with its own
        // blurred twin.
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertRandomPair();
        // an unlock picks a new random pair (the stored one is first replaced by a pair no pick gives)
        View lock = openLockScreen(settings);
        // The stored pair is overwritten with URIs that match no entry of Utils.imageIds. A later
        // pass of assertRandomPair can only succeed if the unlock stored a new pair.
        PreferenceUtil.saveWallpapersUriPref(app, res + "2130837857", res + "2130837858");
        ((ViewPager) lock.findViewById(R.id.view_pager)).setCurrentItem(0); // the slide, drawn frame by frame
        Canvas frame = new Canvas(Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 50 steps of 20 ms, one simulated second. Drawing each frame lets the slide
        // advance, and the loop stops as soon as the lock screen finishes.
        for (int i = 0; i < 50 && !lockScreen.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            lock.draw(frame);
        }
        assertTrue(lockScreen.get().isFinishing());
        assertRandomPair(); // losing premium: see premiumStaysBehindTheStore...
    }

    @Test
    public void downloadMoreOpensItsLink() {
        // Entry 3 starts a VIEW intent for the string download_wallpapers_uri.
        Intent link = choose(startSettings(), R.id.textChangeWallpaper, 3);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(app.getString(R.string.download_wallpapers_uri)), link.getData());
    }

    @Test
    public void unreadableWallpaperFallsBackToTheFirstOne() throws Exception {
        ActivitySettings settings = startSettings();
        // The stored URI points to a file that does not exist in the cache dir.
        PreferenceUtil.saveWallpaperUriPref(app, Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")).toString());
        openLockScreen(settings);
        // Opening the lock screen must replace the unreadable URI with the first built-in
        // wallpaper.
        assertEquals(res + R.drawable.wallpaper_01, PreferenceUtil.getWallpaperUri(app));
    }

    @Test
    public void premiumStaysBehindTheStoreAndLapsesWhenBillingAnswersUnpaid() throws Exception {
        ActivitySettings settings = startSettings();
        // The clock size before any premium font is chosen; it is the value that must come back
        // once premium lapses.
        float iosSize = PreferenceUtil.readFloatFromSharedPreferences(app, CLOCK_SIZE);
        assertFalse(MainApplication.isPremium);
        // Without premium, the purchase row answers with its error dialog.
        settings.findViewById(R.id.textPurchasePremium).performClick();
        assertDialog(R.string.purchase_pro_error_google_play);
        // Font entry 2 is refused without premium, so the stored font stays 1.
        choose(settings, R.id.textFontTypeChange, 2);
        assertDialog(R.string.dialog_content_remove_ads);
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, FONT));

        // paid (set by the test alone): premium choices are stored, the purchase row says so
        Utils.setPremiumStatus(app, true);
        // With premium set, font 3 and random wallpaper are accepted, and notification style 4 is
        // written directly.
        choose(settings, R.id.textFontTypeChange, 3);
        choose(settings, R.id.textChangeWallpaper, 2);
        PreferenceUtil.saveIntInSharedPreferences(app, STYLE, 4);
        assertEquals(3, PreferenceUtil.readIntFromSharedPreferences(app, FONT));
        // Choosing font 3 must also change the stored clock size.
        assertNotEquals(iosSize, PreferenceUtil.readFloatFromSharedPreferences(app, CLOCK_SIZE), 0.01f);
        settings.findViewById(R.id.textPurchasePremium).performClick();
        assertDialog(R.string.purchase_pro_purchased);

        // a network change with the lock service running asks billing again, which answers unpaid
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // Screen-on is delivered and idled before the connectivity change is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // After billing answers unpaid, every premium choice must be reset: font 1, the earlier
        // clock size, style 2, wallpaper type 0, and this exact pair of resource URIs.
        assertFalse(Utils.isPremium(app));
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, FONT));
        assertEquals(iosSize, PreferenceUtil.readFloatFromSharedPreferences(app, CLOCK_SIZE), 0.01f);
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, STYLE));
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals(res + "2130837857", PreferenceUtil.getWallpaperUri(app));
        assertEquals(res + "2130837858", PreferenceUtil.getBlurWallpaperUri(app));

        // the same when the settings screen starts and its billing answers unpaid
        Utils.setPremiumStatus(app, true);
        // Font 2 is accepted again now that premium is set, and style 5 is written directly.
        choose(settings, R.id.textFontTypeChange, 2);
        PreferenceUtil.saveIntInSharedPreferences(app, STYLE, 5);
        // A fresh settings screen asks billing, which answers unpaid, and the same reset must
        // follow.
        startSettings();
        assertFalse(MainApplication.isPremium);
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, FONT));
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, STYLE));
    }

    @Test
    public void rateDialogShowsOnceADayAndThreeLaunchesHavePassed() throws Exception {
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null); // the library keeps its first context for the process; this is a new install
        startSettings(); // first run: not counted
        // Launches 2 to 4 must not show the rate AlertDialog. Other kinds of dialog may still be
        // the latest one.
        for (int launch = 2; launch <= 4; launch++) {
            startSettings();
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        // The stored install date is moved back 25 hours, just over a day, so the next launch
        // meets both the day and the launch-count conditions.
        app.getSharedPreferences("android_rate_pref_file", 0).edit() // a day later
                .putLong("android_rate_install_date", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        startSettings();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The dialog shown must carry the rate library's own title string.
        assertEquals(app.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
    }

    @Test
    public void adsAreAskedForButNoneShows() throws Exception {
        ActivitySettings settings = startSettings();
        // The bottom banner stays GONE because no ad loads.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_banner_ad_bottom).getVisibility());
        ActivityListAllApps apps = Robolectric.buildActivity(ActivityListAllApps.class).setup().get();
        // Six simulated seconds give the app list screen time to run its posted work, including
        // its ad request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, apps.findViewById(R.id.adviewAppList).getVisibility());
        openLockScreen(settings);
        // All AdsHelper messages are joined into one string and searched as a whole.
        String log = ShadowLog.getLogsForTag("AdsHelper").stream().map(l -> l.msg).reduce("", String::concat);
        // Each of the three screens must log a failed interstitial load.
        for (String screen : new String[]{"ActivitySettings", "ActivityListAllApps", "ActivityLockScreen"}) {
            assertTrue(log, log.contains("Error loading interstitial ad for " + screen));
        }
        assertTrue(log.contains("Error loading banner ad for ActivitySettings"));
        settings.findViewById(R.id.textSettingsExit).performClick(); // no interstitial loaded: Exit leaves at once
        assertTrue(settings.isFinishing());
    }

    @Test
    public void screensAndLockEventsAreLoggedByTheTracker() throws Exception {
        ActivitySettings settings = startSettings();
        // Overlays are allowed so that the switch can turn the lock on. The two clicks then log
        // Activated and then Deactivated.
        ShadowSettings.setCanDrawOverlays(true);
        settings.findViewById(R.id.switchActivateLockscreen).performClick();
        settings.findViewById(R.id.switchActivateLockscreen).performClick();
        openLockScreen(settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Removing the lock after three seconds should log Unlocked, and destroy ends the
        // lifecycle.
        lockScreen.get().removeLock(false);
        lockScreen.pause().stop().destroy();
        // A newline follows each message. (?s) lets ".*" cross those newlines, and [,}] makes the
        // action name end right there, so a longer name that starts the same way does not count.
        String log = ShadowLog.getLogsForTag("Tracker").stream().map(l -> l.msg + "\n").reduce("", String::concat);
        assertTrue(log, log.contains("&t=screenview"));
        for (String action : new String[]{"Activated", "Deactivated", "Locked", "Unlocked"}) {
            assertTrue(action + " in " + log, log.matches("(?s).*&ea=" + action + "[,}].*"));
        }
    }

    /** Taps the launcher icon: starts the splash and returns the activity it opened. */
    private Intent launch() {
        // The splash must finish at once. The one activity it started is returned, and reading it
        // consumes it from the shadow's queue.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The wizard page (among those the pager holds) whose title is {@code title}. */
    private static View pageTitled(View view, String title) {
        // Depth-first search that returns the first background_layout view whose title text equals
        // title, or null when no page in the tree matches.
        if (view.getId() == com.fastaccess.permission.R.id.background_layout && title.equals(
                ((TextView) view.findViewById(com.fastaccess.permission.R.id.title)).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View page = pageTitled(((ViewGroup) view).getChildAt(i), title);
                if (page != null) return page;
            }
        }
        return null;
    }

    /**
     * A new settings activity on each call. The idle lets its posted work run, such as the billing
     * answer and first-run dialogs.
     */
    private ActivitySettings startSettings() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        return settings;
    }

    /** Taps a row, picks entry {@code which} of the list dialog it opens, returns what that started. */
    private static Intent choose(ActivitySettings settings, int row, int which) {
        // The idle after each click lets the list dialog appear and then lets the chosen entry
        // act. The result is null when the choice started no activity.
        settings.findViewById(row).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView()
                .findViewHolderForAdapterPosition(which).itemView.performClick();
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Opens the lock screen through the settings' preview button and returns its window's view. */
    private View openLockScreen(ActivitySettings settings) {
        // The lock screen is shown in a window added through WindowManager, so its view is found
        // among the shadow window manager's views as the last one holding backgroundWallpaper. It
        // is null if none does.
        settings.findViewById(R.id.fabPreview).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        lockScreen = Robolectric.buildActivity(ActivityLockScreen.class, intent).setup();
        idle();
        View lock = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.backgroundWallpaper) != null) lock = view;
        }
        return lock;
    }

    private void assertDialog(int content) {
        // The latest dialog must be a showing MaterialDialog whose content text is the given
        // string.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(content), dialog.getContentView().getText().toString());
    }

    /** The stored pair is a built-in wallpaper and the blurred twin of the same index. */
    private void assertRandomPair() {
        // Index i of imageIds pairs with index i of imageIdsBlur. A URI that matches no built-in
        // image fails with that URI as the message.
        String uri = PreferenceUtil.getWallpaperUri(app);
        for (int i = 0; i < Utils.imageIds.length; i++) {
            if (uri.equals(res + Utils.imageIds[i])) {
                assertEquals(res + Utils.imageIdsBlur[i], PreferenceUtil.getBlurWallpaperUri(app));
                return;
            }
        }
        throw new AssertionError(uri);
    }

    private int colorOf(int drawable) {
        // The expected colour of a drawable is its decoded top-left pixel.
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }

    /** The view draws about the expected colour at its centre and edge to edge (decoding is lossy). */
    private static void assertColor(int expected, View view) {
        // Samples the centre, top-left and bottom-right pixels. Shifts 0, 8 and 16 compare the
        // blue, green and red channels, and alpha is ignored. Each channel may differ by up to 12;
        // for example, expected 0xFF2E7D32 against drawn 0xFF307B30 differs by 2 in each channel
        // and passes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int actual : new int[]{bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2), bitmap.getPixel(0, 0),
                bitmap.getPixel(view.getWidth() - 1, view.getHeight() - 1)}) {
            for (int shift = 0; shift <= 16; shift += 8) {
                assertTrue(String.format("expected %08x, drawn %08x", expected, actual),
                        Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 12);
            }
        }
    }

    /**
     * Fills the whole bitmap with one colour and writes it as JPEG at quality 95 whatever the file
     * name is, so alpha is dropped and colours shift slightly on decode.
     */
    private static File writePicture(File file, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs every main-looper task due now without advancing the clock; steps that wait for timed
     * work use idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
