package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.Screens;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the wallpaper row of the settings screen, followed through to the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingsTest {

    private static final String TYPE = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.wallpapertype";

    private ActivityLockScreen lockScreen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String res = "android.resource://" + app.getPackageName() + "/";

    @Test
    public void builtInWallpaperIsStoredAndShownOnTheLockScreen() throws Exception {
        ActivitySettings settings = startSettings();
        Intent request = chooseWallpaper(settings, 0);
        ActivityWallpapers wallpapers = Robolectric.buildActivity(ActivityWallpapers.class, request).setup().get();
        GridView grid = (GridView) ((ViewGroup) wallpapers.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertTrue(wallpapers.isFinishing());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(wallpapers).getResultIntent());

        assertEquals(res + R.drawable.wallpaper_05, PreferenceUtil.getWallpaperUri(app));
        assertEquals(res + R.drawable.wallpaper_05_blur, PreferenceUtil.getBlurWallpaperUri(app));
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("BUILT-IN", ((TextView) settings.findViewById(R.id.textChangeWallpaperStatus)).getText().toString());

        View lock = openLockScreen(settings);
        assertColor(colorOf(R.drawable.wallpaper_05), lock.findViewById(R.id.backgroundWallpaper));
        assertColor(colorOf(R.drawable.wallpaper_05_blur), lock.findViewById(R.id.backgroundWallpaperBlur));
        Screens.save(lock, "screens/lock-screen-built-in-wallpaper");
    }

    @Test
    public void galleryPictureIsCroppedBlurredAndShownOnTheLockScreen() throws Exception {
        ActivitySettings settings = startSettings();
        settings.findViewById(R.id.textChangeWallpaper).performClick();
        chooseItem(1);
        // no storage permission yet: the app asks, then requests both
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(103, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        settings.onRequestPermissionsResult(103, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        int picked = 0xFF2E7D32;
        File picture = writePicture(new File(app.getCacheDir(), "picked.png"), picked, 900, 1600, Bitmap.CompressFormat.PNG);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the crop screen (its native crop does not run on this host): check what it is asked, then do its part
        Intent crop = shadowOf(settings).getNextStartedActivity();
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(9f / 16f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1), 0.001);
        assertEquals(1080, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(1920, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        assertEquals("file", output.getScheme());
        assertTrue(output.getPath().endsWith("/Android/data/" + app.getPackageName() + "/files/background_wallpaper.jpg"));
        writePicture(new File(output.getPath()), picked, 540, 960, Bitmap.CompressFormat.JPEG);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        File blurred = new File(new File(output.getPath()).getParentFile(), "background_wallpaper_blur.jpg");
        assertTrue(blurred.exists());
        assertEquals(output.toString(), PreferenceUtil.getWallpaperUri(app));
        assertEquals(Uri.fromFile(blurred).toString(), PreferenceUtil.getBlurWallpaperUri(app));
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals("GALLERY", ((TextView) settings.findViewById(R.id.textChangeWallpaperStatus)).getText().toString());

        View lock = openLockScreen(settings);
        assertEquals(output.toString(), PreferenceUtil.getWallpaperUri(app));
        assertColor(picked, lock.findViewById(R.id.backgroundWallpaper));
        assertColor(BitmapFactory.decodeStream(new FileInputStream(blurred)).getPixel(10, 10), lock.findViewById(R.id.backgroundWallpaperBlur));
        Screens.save(lock, "screens/lock-screen-gallery-wallpaper");
    }

    @Test
    public void randomWallpaperNeedsPremiumAndFollowsIt() throws Exception {
        ActivitySettings settings = startSettings();
        settings.findViewById(R.id.textChangeWallpaper).performClick();
        chooseItem(2);
        assertEquals(app.getString(R.string.dialog_title_get_premium),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals(res + "2130837857", PreferenceUtil.getWallpaperUri(app));

        Utils.setPremiumStatus(app, true);
        settings.findViewById(R.id.textChangeWallpaper).performClick();
        chooseItem(2);
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertRandomPair();

        // an unlock picks a new random pair (the stored one is marked first by a pair no pick gives)
        View lock = openLockScreen(settings);
        PreferenceUtil.saveWallpapersUriPref(app, res + "2130837857", res + "2130837858");
        ViewPager pager = (ViewPager) lock.findViewById(R.id.view_pager);
        pager.setCurrentItem(0); // the slide to the left page, drawn frame by frame
        Canvas frame = new Canvas(Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50 && !lockScreen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            lock.draw(frame);
        }
        assertTrue(lockScreen.isFinishing());
        assertRandomPair();

        // premium lost: the next settings start, where billing answers unpaid, reverts to the default pair
        startSettings();
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
        assertEquals(res + "2130837857", PreferenceUtil.getWallpaperUri(app));
        assertEquals(res + "2130837858", PreferenceUtil.getBlurWallpaperUri(app));
    }

    @Test
    public void downloadMoreOpensItsLink() {
        ActivitySettings settings = startSettings();
        Intent link = chooseWallpaper(settings, 3);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(app.getString(R.string.download_wallpapers_uri)), link.getData());
        assertEquals(0, PreferenceUtil.readIntFromSharedPreferences(app, TYPE));
    }

    @Test
    public void unreadableWallpaperFallsBackToTheFirstOne() throws Exception {
        ActivitySettings settings = startSettings();
        PreferenceUtil.saveWallpaperUriPref(app, Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")).toString());
        openLockScreen(settings);
        assertEquals(res + R.drawable.wallpaper_01, PreferenceUtil.getWallpaperUri(app));
    }

    private ActivitySettings startSettings() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        return settings;
    }

    /** Taps the wallpaper row, picks entry {@code which} and returns the activity it started. */
    private Intent chooseWallpaper(ActivitySettings settings, int which) {
        settings.findViewById(R.id.textChangeWallpaper).performClick();
        chooseItem(which);
        return shadowOf(settings).getNextStartedActivity();
    }

    private static void chooseItem(int which) {
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(which).itemView.performClick();
        idle();
    }

    /** Opens the lock screen through the settings' preview button and returns its window's view. */
    private View openLockScreen(ActivitySettings settings) throws InterruptedException {
        settings.findViewById(R.id.fabPreview).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), intent.getComponent().getClassName());
        lockScreen = Robolectric.buildActivity(ActivityLockScreen.class, intent).setup().get();
        for (int i = 0; i < 20; i++) { // the blurred layer loads off the main thread
            Thread.sleep(50);
            idle();
        }
        View lock = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.backgroundWallpaper) != null) lock = view;
        }
        return lock;
    }

    /** Checks that the stored pair is a built-in wallpaper and its blurred twin of the same index. */
    private String assertRandomPair() {
        String uri = PreferenceUtil.getWallpaperUri(app);
        int index = indexOf(Utils.imageIds, Integer.parseInt(uri.substring(res.length())));
        assertTrue(index >= 0);
        assertEquals(res + Utils.imageIdsBlur[index], PreferenceUtil.getBlurWallpaperUri(app));
        return uri;
    }

    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    private int colorOf(int drawable) {
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }

    /** The colour the view draws at its centre is close to the expected one (decoding is lossy). */
    private static void assertColor(int expected, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int actual = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(String.format("expected %08x, drawn %08x", expected, actual),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 12);
        }
    }

    private static File writePicture(File file, int color, int width, int height, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 95, out);
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
