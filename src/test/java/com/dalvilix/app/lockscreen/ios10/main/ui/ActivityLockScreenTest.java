/*
 * Exercises ActivityLockScreen end to end under Robolectric: what the lock draws from stored
 * preferences and device state, how it follows battery, signal, Wi-Fi, Bluetooth, ringer and alarm
 * broadcasts, and what unlocking, the control panel, shortcuts, the PIN and the right-edge drawer
 * do. Each test writes preferences with prefs() and sets device state through Robolectric shadows,
 * then start() builds the activity and picks from the window manager's views the one holding the
 * view pager; text(), shown() and image() read that root. idle() advances the main looper one
 * second, while drag() and tap() send raw touch events. setUp fixes UTC and a 45% discharging
 * battery; tearDown restores the zone and clears the music statics.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.Screens;
import com.dalvilix.app.lockscreen.ios10.lib.helper.FontHelper;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.Song;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.LockScreenViewPager;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real pixels for the drawn wallpaper, the frames drawn while dragging
 * and the rendering passed to Screens.save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLockScreenTest {

    /**
     * The five status switches toggled together in statusIconsFollowDeviceStateAndTheirSwitches;
     * cell and flash have tests of their own.
     */
    private static final String[] STATUS_KEYS = {KEY_STATUS_WIFI, KEY_STATUS_BLUETOOTH,
            KEY_STATUS_RING, KEY_STATUS_BRIGHTNESS, KEY_STATUS_AIR_PLANE};
    private Application app;
    private ActivityController<ActivityLockScreen> controller;
    private ActivityLockScreen activity;
    private View root;
    /**
     * Read when the test instance is built, before setUp switches the JVM-wide default to UTC, so
     * tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // UTC makes the alarm from setAlarm read 07:30, and now() formats in the same default
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Font sizes are computed before any lock is built; the clock test compares the clock's
        // text size with the stored KEY_TEXT_SIZE_CLOCK value.
        Utils.calculateLockScreenFontsSize(app, 1, 1);
        // Sticky, so a lock built later still receives it: 45 out of 100 reads "45%" with the
        // sig_battery_4 icon.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // The music statics outlive the test instance, so the player, song list and current song
        // are cleared for the next test.
        MusicPlayerService.mPlayer = null;
        MusicPlayerService.songsList.clear();
        MainApplication.songNowPlaying = null;
    }

    private void battery(int level, int status) {
        // The scale is fixed at 100, so level is the percentage; being sticky, a call made before
        // start() still reaches the lock's receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private void prefs(String key, Object value) {
        // Chooses the writer by runtime type; any value that is neither Boolean nor Integer is
        // cast to String, so other types throw ClassCastException.
        if (value instanceof Boolean) PreferenceUtil.saveBooleanInSharedPreferences(app, key, (Boolean) value);
        else if (value instanceof Integer) PreferenceUtil.saveIntInSharedPreferences(app, key, (Integer) value);
        else PreferenceUtil.saveStringInSharedPreferences(app, key, (String) value);
    }

    private void idle() {
        // Advances the main looper one second and runs everything that falls due, so delayed posts
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void start() {
        // Every call builds a new activity with extra_lock set; root becomes the last window view
        // holding the pager, and if none does it keeps the previous value.
        controller = Robolectric.buildActivity(ActivityLockScreen.class,
                new Intent(app, ActivityLockScreen.class).putExtra("extra_lock", true)).setup();
        activity = controller.get();
        idle();
        for (View view : windows()) {
            if (view.findViewById(R.id.view_pager) != null) root = view;
        }
    }

    private String text(int id) {
        return textView(id).getText().toString();
    }

    private TextView textView(int id) {
        return (TextView) root.findViewById(id);
    }

    private int shown(int id) {
        return root.findViewById(id).getVisibility();
    }

    private int image(int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String now(String pattern) {
        // Formats the current instant in the default locale and zone, for comparison with the
        // lock's clock and date.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * Registers a next alarm clock through AlarmManager; with the zone at UTC the lock shows it as
     * "Alarm @ 07:30 AM Mon".
     */
    private void setAlarm() {
        // Mon 7 Jan 2030, 07:30 UTC
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(1894001400000L,
                null), PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void drawsClockDateAlarmBatteryCarrierAndUnlockText() throws Exception {
        // A two-colour picture at the test screen's 360×640 size, saved as PNG and stored as both
        // wallpaper URIs so the lock has a real image to load.
        Bitmap wallpaper = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);
        canvas.drawColor(Color.rgb(20, 90, 110));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 140, 40));
        canvas.drawCircle(180, 420, 120, paint);
        File file = new File(app.getFilesDir(), "wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceUtil.saveWallpapersUriPref(app, Uri.fromFile(file).toString(), Uri.fromFile(file).toString());
        // Time format 1 is expected as 24-hour "HH:mm" with the AM/PM view gone.
        prefs(KEY_TIME_FORMAT, 1);
        // Font type 2 is expected to put the date in FontHelper.getGothamThin's typeface.
        prefs(KEY_FONT_TYPE, 2);
        prefs(KEY_STATUS_CELL, true);
        prefs(KEY_CARRIER_TEXT, "Dalvi Mobile");
        prefs(KEY_UNLOCK_TEXT, "open up");
        setAlarm();

        // Read on each side of start(), since the minute may change in between; the clock must
        // match one of the two readings.
        String before = now("HH:mm");
        start();

        assertTrue(Arrays.asList(before, now("HH:mm")).contains(text(R.id.textMainClock)));
        assertEquals(View.GONE, shown(R.id.textAmPm));
        assertEquals(now("EEEE, MMMM d "), text(R.id.textDate));
        assertEquals(PreferenceUtil.readFloatFromSharedPreferences(app, KEY_TEXT_SIZE_CLOCK), textView(R.id.textMainClock).getTextSize(), 0.01);
        assertEquals(FontHelper.getGothamThin(app), textView(R.id.textDate).getTypeface());
        assertEquals(Color.WHITE, textView(R.id.textDate).getCurrentTextColor());
        assertEquals(View.VISIBLE, shown(R.id.layoutNextAlarm));
        assertEquals("Alarm @ 07:30 AM Mon", text(R.id.textNextAlarm));
        assertEquals(R.drawable.sig_battery_4, image(R.id.imageBatteryIcon));
        assertEquals("45%", text(R.id.batteryPercentage));
        // The stored carrier text is shown in upper case.
        assertEquals("DALVI MOBILE", text(R.id.cellOperatorName));
        assertEquals("open up", text(R.id.shimmerTextUnlock));

        Screens.save(root, "screens/lockscreen");
    }

    @Test
    public void twelveHourClockHiddenAlarmAndNoUnlockText() {
        prefs(KEY_TIME_AM_PM, true);
        prefs(KEY_NEXT_ALARM_DISPLAY, false);
        prefs(KEY_UNLOCK_TEXT_DISPLAY, false);
        setAlarm();

        String before = now("h:mm a");
        start();

        // Clock and AM/PM view joined must read like "h:mm a", e.g. "7:05 PM", so the space
        // belongs to one of the two views.
        String shown = text(R.id.textMainClock) + text(R.id.textAmPm);
        assertTrue(Arrays.asList(before, now("h:mm a")).contains(shown));
        assertTrue(shown.endsWith(" AM") || shown.endsWith(" PM"));
        assertEquals(View.VISIBLE, shown(R.id.textAmPm));
        assertEquals(View.GONE, shown(R.id.layoutNextAlarm));
        // With unlock-text display off, the shimmer view is empty.
        assertEquals("", text(R.id.shimmerTextUnlock));
    }

    @Test
    public void carrierIsTheSimOperatorElseNoSim() {
        prefs(KEY_STATUS_CELL, true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM ready the lock shows the SIM operator name, upper-cased.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("Acme");
        start();
        assertEquals("ACME", text(R.id.cellOperatorName));

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The lock is rebuilt to read the SIM state now set to absent, which shows "NO SIM".
        start();
        assertEquals("NO SIM", text(R.id.cellOperatorName));
    }

    @Test
    public void batteryFollowsLevelChargingSwitchesAndCharger() {
        start();
        // The sticky battery state is replaced first; the POWER_CONNECTED broadcast then makes the
        // lock refresh, showing the charging icon whatever the level.
        battery(95, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(R.drawable.sig_battery_charging, image(R.id.imageBatteryIcon));
        assertEquals("95%", text(R.id.batteryPercentage));
        assertEquals("Charger connected", toast());

        // Discharging at 15% gives the sig_battery_2 icon and the disconnect toast.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(R.drawable.sig_battery_2, image(R.id.imageBatteryIcon));
        assertEquals("Charger disconnected", toast());

        // The switches are read again on the next battery broadcast, so one is sent after each
        // change while the same lock stays open.
        prefs(KEY_BATTERY_ICON, false);
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle();
        assertEquals(View.GONE, shown(R.id.imageBatteryIcon));
        assertEquals(View.VISIBLE, shown(R.id.batteryPercentage));

        // Percentage off too: both battery views are gone.
        prefs(KEY_BATTERY_PERCENTAGE, false);
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle();
        assertEquals(View.GONE, shown(R.id.batteryPercentage));
    }

    @Test
    public void statusIconsFollowDeviceStateAndTheirSwitches() {
        // Wi-Fi on with a connected Wi-Fi network, Bluetooth on, ringer on vibrate, brightness
        // automatic and airplane mode on, so every enabled icon has a state to show.
        for (String key : STATUS_KEYS) prefs(key, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

        start();
        // A plugged headset (state 1) adds the headset icon.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();

        int[] icons = {R.id.wifiSignal, R.id.bluetoothSignal, R.id.ringerMode, R.id.brightnessMode, R.id.airplaneSignal, R.id.headsetPlugMode};
        for (int id : icons) assertEquals(View.VISIBLE, shown(id));
        assertEquals(R.drawable.sig_bluetooth_on, image(R.id.bluetoothSignal));
        assertEquals(R.drawable.sig_ringer_vibrate, image(R.id.ringerMode));
        assertEquals(R.drawable.sig_brightness_auto, image(R.id.brightnessMode));
        // KEY_STATUS_CELL is never set in this test, so the cell icon stays hidden.
        assertEquals(View.GONE, shown(R.id.cellSignal));

        for (String key : STATUS_KEYS) prefs(key, false);
        // With all five switches off, a fresh lock shows none of the icons, and an unplugged
        // headset hides its icon as well.
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        for (int id : icons) assertEquals(View.GONE, shown(id));
    }

    private void signal(int level) {
        // Signal level sent under the app's own action and extra; idle delivers it before the icon
        // is read.
        app.sendBroadcast(new Intent("com.dalvilix.app.lockscreen.ios10.ACTION_SIGNAL_STATE")
                .putExtra("com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE", level));
        idle();
    }

    @Test
    public void cellIconFollowsTheSignalLevelWhenCellInfoIsOn() {
        prefs(KEY_STATUS_CELL, true);
        start();
        signal(5);
        // Level 5 is expected to show sig_cell_100, and level 1 sig_cell_20.
        assertEquals(R.drawable.sig_cell_100, image(R.id.cellSignal));
        signal(1);
        assertEquals(R.drawable.sig_cell_20, image(R.id.cellSignal));

        prefs(KEY_STATUS_CELL, false);
        start();
        // With cell info off the icon stays gone whatever level arrives.
        signal(5);
        assertEquals(View.GONE, shown(R.id.cellSignal));
    }

    private void drag(float fromX, float toX) {
        // The finger goes down at y 320, mid-height of the 640 px screen, moves in ten equal steps
        // 30 ms apart and lifts at 330 ms; drag(40, 340) passes x 70, 100, … 340.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 320, 0));
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, step * 30, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 320, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(0, 330, MotionEvent.ACTION_UP, toX, 320, 0));
        // the pager settles as frames are drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // Up to 40 frames 16 ms apart, about 640 ms of animation, stopping early once the lock's
        // window is removed.
        for (int i = 0; i < 40 && windows().contains(root); i++) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void swipeRight() {
        // 300 px to the right across the 360 px wide screen.
        drag(40, 340);
    }

    @Test
    public void swipeWithNoSecurityRemovesTheLockAndBackDoesNothing() {
        start();
        // Back is ignored: the lock neither finishes nor leaves the window manager.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(windows().contains(root));

        swipeRight();

        // With no PIN the swipe removes the window and finishes the activity.
        assertFalse(windows().contains(root));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockCountsPicksRandomWallpaperAndPausesMusic() throws Exception {
        // Wallpaper type 2: an unlock should pick a random wallpaper, so the URI read here must
        // differ afterwards.
        prefs(KEY_WALLPAPER_TYPE, 2);
        prefs(KEY_MUSIC_PLAYER, 1);
        String wallpaper = PreferenceUtil.getWallpaperUri(app);
        Robolectric.buildService(MusicPlayerService.class).create();
        MusicPlayerService.songsList.add(new Song(1, "Song", "Artist"));
        // The media info (60000 ms long, no preparation delay) lets ShadowMediaPlayer prepare
        // song.mp3 at once, so the player is started by hand before any lock exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayerService.mPlayer.setDataSource("song.mp3");
        MusicPlayerService.mPlayer.prepare();
        MusicPlayerService.mPlayer.start();

        start();
        swipeRight();

        // One unlock counted, a new wallpaper picked and the music paused.
        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, KEY_UNLOCK_COUNT));
        assertNotEquals(wallpaper, PreferenceUtil.getWallpaperUri(app));
        assertFalse(MusicPlayerService.isPlaying());

        prefs(KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK, true);
        // The first unlock paused playback, so it is restarted before the second lock; with
        // play-after-unlock on it must keep playing.
        MusicPlayerService.mPlayer.start();
        start();
        swipeRight();
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, KEY_UNLOCK_COUNT));
        assertTrue(MusicPlayerService.isPlaying());

        // Player disabled: unlocking stops the service.
        prefs(KEY_MUSIC_PLAYER, 0);
        start();
        swipeRight();
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Control panel, shortcuts, right-edge drawer

    private void tap(int id) {
        // Real touch down and up at (1, 1) inside the view, for views that react to touch events
        // rather than to performClick alone.
        View view = root.findViewById(id);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private String toast() {
        return text(R.id.textNotificationToast);
    }

    private int setting(String name) {
        // Returns -1 when the setting has never been written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private LockScreenViewPager pager() {
        return (LockScreenViewPager) root.findViewById(R.id.view_pager);
    }

    @Test
    public void upArrowOpensThePanelDownArrowClosesIt() {
        start();
        // Opening the panel hides the up arrow, makes notifications invisible and brings the blur
        // to full.
        tap(R.id.slide_arrow_up);
        assertEquals(View.VISIBLE, shown(R.id.layoutSlidingUp));
        assertEquals(View.GONE, shown(R.id.slide_arrow_up));
        assertEquals(View.INVISIBLE, shown(R.id.notificationContainer));
        assertEquals(1f, root.findViewById(R.id.backgroundWallpaperBlur).getAlpha(), 0);
        // While the panel is open, a swipe does not unlock; the pager stays on page 1.
        swipeRight();
        assertEquals(1, pager().getCurrentItem());

        tap(R.id.slide_arrow_down);
        assertEquals(View.GONE, shown(R.id.layoutSlidingUp));
        assertEquals(View.VISIBLE, shown(R.id.slide_arrow_up));
        assertEquals(View.VISIBLE, shown(R.id.notificationContainer));
        assertEquals(0f, root.findViewById(R.id.backgroundWallpaperBlur).getAlpha(), 0);
        // Once the panel is closed, the same swipe removes the lock.
        swipeRight();
        assertFalse(windows().contains(root));
    }

    @Test
    public void wifiButtonTogglesWifi() {
        prefs(KEY_STATUS_WIFI, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off while a connected Wi-Fi network is reported, so turning it on shows the
        // signal icon.
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();
        for (boolean on : new boolean[]{true, false}) {
            click(R.id.slidingSwitchWifi);
            assertEquals(on, wifi.isWifiEnabled());
            // The state broadcast is sent by hand with the manager's current state; the button,
            // status icon and toast are read after it.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState()));
            idle();
            assertEquals(on ? R.drawable.btn_wifi_on : R.drawable.btn_wifi_off, image(R.id.slidingSwitchWifi));
            assertEquals(on ? View.VISIBLE : View.GONE, shown(R.id.wifiSignal));
            assertEquals(on ? "Wi-Fi on" : "Wi-Fi off", toast());
        }
    }

    @Test
    public void bluetoothButtonTogglesBluetooth() {
        prefs(KEY_STATUS_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        start();
        for (boolean on : new boolean[]{true, false}) {
            click(R.id.slidingSwitchBluetooth);
            assertEquals(on, adapter.isEnabled());
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
            idle();
            assertEquals(on ? R.drawable.btn_bluetooth_on : R.drawable.btn_bluetooth_disabled, image(R.id.slidingSwitchBluetooth));
            assertEquals(on ? View.VISIBLE : View.GONE, shown(R.id.bluetoothSignal));
            assertEquals(on ? "Bluetooth on" : "Bluetooth off", toast());
        }
    }

    @Test
    public void ringerButtonCyclesNormalSilentVibrate() {
        prefs(KEY_STATUS_RING, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start();
        // Each row holds the ringer mode after a press, the button drawable and the status icon;
        // from normal the presses go silent, vibrate, then back to normal.
        int[][] steps = {{AudioManager.RINGER_MODE_SILENT, R.drawable.btn_volume_off, R.drawable.sig_ringer_silent},
                {AudioManager.RINGER_MODE_VIBRATE, R.drawable.btn_vibration_on, R.drawable.sig_ringer_vibrate},
                {AudioManager.RINGER_MODE_NORMAL, R.drawable.btn_volume_on, R.drawable.sig_ringer_on}};
        String[] toasts = {"Silent", "Vibrate", "Ringer on"};
        for (int i = 0; i < 3; i++) {
            click(R.id.slidingSwitchRinging);
            assertEquals(steps[i][0], audio.getRingerMode());
            assertEquals(steps[i][1], image(R.id.slidingSwitchRinging));
            assertEquals(steps[i][2], image(R.id.ringerMode));
            assertEquals(toasts[i], toast());
        }
    }

    @Test
    public void brightnessButtonTogglesAutoAndTheSliderSetsBrightness() {
        prefs(KEY_STATUS_BRIGHTNESS, true);
        start();
        click(R.id.slidingSwitchBrightness);
        // The first press from the default state sets manual mode and writes brightness 127.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(127, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(R.drawable.btn_brightness_normal, image(R.id.slidingSwitchBrightness));
        assertEquals(R.drawable.sig_brightness_normal, image(R.id.brightnessMode));
        assertEquals("Brightness: manual", toast());
        click(R.id.slidingSwitchBrightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.btn_brightness_auto, image(R.id.slidingSwitchBrightness));
        assertEquals("Brightness: automatic", toast());

        // The slider sits in the panel, so the panel is opened first.
        tap(R.id.slide_arrow_up);
        SeekBar slider = (SeekBar) root.findViewById(R.id.slidingSeekBarBrightness);
        int y = slider.getHeight() / 2;
        // Dragged at mid-height from 20 px to 20 px short of the right end; the progress passes
        // 200, is written as SCREEN_BRIGHTNESS and switches the mode to manual.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, slider.getWidth() - 20, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, slider.getWidth() - 20, y, 0));
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(slider.getProgress() > 200);
        assertEquals(slider.getProgress(), setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(R.drawable.btn_brightness_normal, image(R.id.slidingSwitchBrightness));
    }

    @Test
    public void flashlightButtonTurnsTheTorchOnAndOff() throws Exception {
        prefs(KEY_STATUS_FLASH, true);
        start();
        click(R.id.slidingSwitchFlashLight);
        // The camera is read from the activity's private cameraFlash field by reflection.
        Camera camera = ReflectionHelpers.getField(activity, "cameraFlash");
        // Torch flash mode with the preview running keeps the flash lit.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(R.drawable.btn_flashlight_on, image(R.id.slidingSwitchFlashLight));
        assertEquals(R.drawable.sig_flashlight_on, image(R.id.flashLightMode));
        assertEquals(View.VISIBLE, shown(R.id.flashLightMode));
        assertEquals("Flashlight on", toast());

        click(R.id.slidingSwitchFlashLight);
        // The second press releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.drawable.btn_flashlight_off, image(R.id.slidingSwitchFlashLight));
        assertEquals(View.GONE, shown(R.id.flashLightMode));
        assertEquals("Flashlight off", toast());
    }

    @Test
    public void shortcutsWithoutPinOpenAndRemoveTheLock() {
        String calculator = "com.example.calculator";
        // Installs a package with a MAIN/LAUNCHER activity so the calculator shortcut has an app
        // to resolve.
        PackageInfo info = new PackageInfo();
        info.packageName = calculator;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = calculator;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(calculator, calculator + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // Parallel arrays: each button and the action of the intent it must start.
        int[] buttons = {R.id.toolbarSettings, R.id.toolbarAlarm, R.id.toolbarCamera, R.id.toolbarCalendar, R.id.toolbarCalculator};
        String[] actions = {Settings.ACTION_SETTINGS, AlarmClock.ACTION_SET_ALARM, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                Intent.ACTION_VIEW, Intent.ACTION_MAIN};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh lock for each button, because every shortcut finishes the previous lock.
            start();
            tap(R.id.slide_arrow_up);
            click(buttons[i]);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(actions[i], opened.getAction());
            assertTrue(activity.isFinishing());
            assertFalse(windows().contains(root));
        }
    }

    @Test
    public void shortcutWithPinOpensAfterTheRightPin() {
        prefs(KEY_SECURITY_PIN, "1234");
        prefs(KEY_SECURITY_PIN_ENABLED, true);
        start();
        tap(R.id.slide_arrow_up);
        click(R.id.toolbarCamera);
        // With a PIN set, the shortcut only moves the pager to page 0 and starts nothing.
        assertEquals(0, pager().getCurrentItem());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Entering 1, 2, 3, 4 on the keypad matches the PIN, and the pending camera intent is
        // started.
        for (int key : new int[]{R.id.iv_one, R.id.iv_two, R.id.iv_three, R.id.iv_four}) click(key);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        assertFalse(windows().contains(root));
    }

    @Test
    public void rightEdgeDrawerHidesClockAlarmArrowAndNotificationsWhileOpen() {
        setAlarm();
        start();
        // A drag from near the right edge (355 of 360) towards the left opens the drawer.
        drag(355, 40);
        int[] hidden = {R.id.layoutMainClock, R.id.layoutNextAlarm, R.id.slide_arrow_up, R.id.notificationContainer};
        for (int id : hidden) assertEquals(View.INVISIBLE, shown(id));
        drag(40, 355);
        for (int id : hidden) assertEquals(View.VISIBLE, shown(id));
        // Closing the drawer does not unlock: the pager is still on page 1.
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void alarmChangeRemovesTheLock() {
        start();
        // Signalling a change of NEXT_ALARM_FORMATTED makes the lock finish and remove its window.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED), null);
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(windows().contains(root));
    }

    @Test
    public void aRecreatedLockKeepsOneWindow() {
        start();
        // recreate destroys the old activity and builds a new one; the count below requires the
        // old window to be gone, leaving exactly one lock window.
        controller.recreate();
        idle();
        int locks = 0;
        for (View view : windows()) if (view.findViewById(R.id.view_pager) != null) locks++;
        assertEquals(1, locks);
    }
}
