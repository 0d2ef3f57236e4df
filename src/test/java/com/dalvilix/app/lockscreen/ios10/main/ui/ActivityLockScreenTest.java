package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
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
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.Screens;
import com.dalvilix.app.lockscreen.ios10.lib.helper.FontHelper;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.Song;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLockScreenTest {

    private static final String SIGNAL = "com.dalvilix.app.lockscreen.ios10.ACTION_SIGNAL_STATE";
    private Application app;
    private ActivityLockScreen activity;
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Utils.calculateLockScreenFontsSize(app, 1, 1);
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    @After
    public void tearDown() {
        MusicPlayerService.mPlayer = null;
        MusicPlayerService.songsList.clear();
        MainApplication.songNowPlaying = null;
    }

    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private void prefs(String key, Object value) {
        if (value instanceof Boolean) PreferenceUtil.saveBooleanInSharedPreferences(app, key, (Boolean) value);
        else if (value instanceof Integer) PreferenceUtil.saveIntInSharedPreferences(app, key, (Integer) value);
        else PreferenceUtil.saveStringInSharedPreferences(app, key, (String) value);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void start() {
        activity = Robolectric.buildActivity(ActivityLockScreen.class,
                new Intent(app, ActivityLockScreen.class).putExtra("extra_lock", true)).setup().get();
        idle();
        for (View view : windows()) {
            if (view.findViewById(R.id.view_pager) != null) root = view;
        }
    }

    private TextView text(int id) {
        return (TextView) root.findViewById(id);
    }

    private int shown(int id) {
        return root.findViewById(id).getVisibility();
    }

    private int image(int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    private void setAlarm() {
        // Mon 7 Jan 2030, 07:30 UTC
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(1894001400000L,
                null), PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void drawsClockDateAlarmBatteryCarrierAndUnlockText() throws Exception {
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
        prefs(PreferenceUtil.KEY_TIME_FORMAT, 1);
        prefs(PreferenceUtil.KEY_FONT_TYPE, 2);
        prefs(PreferenceUtil.KEY_STATUS_CELL, true);
        prefs(PreferenceUtil.KEY_CARRIER_TEXT, "Dalvi Mobile");
        prefs(PreferenceUtil.KEY_UNLOCK_TEXT, "open up");
        setAlarm();

        start();

        String clock = now("HH:mm");
        assertEquals(clock, text(R.id.textMainClock).getText().toString());
        assertEquals(View.GONE, shown(R.id.textAmPm));
        assertEquals(now("EEEE, MMMM d "), text(R.id.textDate).getText().toString());
        assertEquals(PreferenceUtil.readFloatFromSharedPreferences(app, PreferenceUtil.KEY_TEXT_SIZE_CLOCK), text(R.id.textMainClock).getTextSize(), 0.01);
        assertEquals(FontHelper.getGothamThin(app), text(R.id.textDate).getTypeface());
        assertEquals(Color.WHITE, text(R.id.textDate).getCurrentTextColor());
        assertEquals(View.VISIBLE, shown(R.id.layoutNextAlarm));
        assertEquals("Alarm @ 07:30 AM Mon", text(R.id.textNextAlarm).getText().toString());
        assertEquals(R.drawable.sig_battery_4, image(R.id.imageBatteryIcon));
        assertEquals("45%", text(R.id.batteryPercentage).getText().toString());
        assertEquals("DALVI MOBILE", text(R.id.cellOperatorName).getText().toString());
        assertEquals("open up", text(R.id.shimmerTextUnlock).getText().toString());

        Screens.save(root, "screens/lockscreen-" + clock.replace(':', '-') + "-battery45-wallpaper");
    }

    @Test
    public void twelveHourClockHiddenAlarmAndNoUnlockText() {
        prefs(PreferenceUtil.KEY_TIME_AM_PM, true);
        prefs(PreferenceUtil.KEY_NEXT_ALARM_DISPLAY, false);
        prefs(PreferenceUtil.KEY_UNLOCK_TEXT_DISPLAY, false);
        setAlarm();

        start();

        String time = now("h:mm a");
        assertEquals(time.substring(0, time.length() - 3), text(R.id.textMainClock).getText().toString());
        assertEquals(time.substring(time.length() - 3), text(R.id.textAmPm).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.textAmPm));
        assertEquals(View.GONE, shown(R.id.layoutNextAlarm));
        assertEquals("", text(R.id.shimmerTextUnlock).getText().toString());
    }

    @Test
    public void carrierIsTheSimOperatorElseNoSim() {
        prefs(PreferenceUtil.KEY_STATUS_CELL, true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("Acme");
        start();
        assertEquals("ACME", text(R.id.cellOperatorName).getText().toString());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        start();
        assertEquals("NO SIM", text(R.id.cellOperatorName).getText().toString());
    }

    @Test
    public void batteryFollowsLevelChargingSwitchesAndCharger() {
        start();
        battery(95, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(R.drawable.sig_battery_charging, image(R.id.imageBatteryIcon));
        assertEquals("95%", text(R.id.batteryPercentage).getText().toString());
        assertEquals("Charger connected", text(R.id.textNotificationToast).getText().toString());

        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(R.drawable.sig_battery_2, image(R.id.imageBatteryIcon));
        assertEquals("Charger disconnected", text(R.id.textNotificationToast).getText().toString());

        prefs(PreferenceUtil.KEY_BATTERY_ICON, false);
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle();
        assertEquals(View.GONE, shown(R.id.imageBatteryIcon));
        assertEquals(View.VISIBLE, shown(R.id.batteryPercentage));

        prefs(PreferenceUtil.KEY_BATTERY_PERCENTAGE, false);
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle();
        assertEquals(View.GONE, shown(R.id.batteryPercentage));
    }

    @Test
    public void statusIconsFollowDeviceStateAndTheirSwitches() {
        for (String key : new String[]{PreferenceUtil.KEY_STATUS_WIFI, PreferenceUtil.KEY_STATUS_BLUETOOTH,
                PreferenceUtil.KEY_STATUS_RING, PreferenceUtil.KEY_STATUS_BRIGHTNESS, PreferenceUtil.KEY_STATUS_AIR_PLANE}) {
            prefs(key, true);
        }
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

        start();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();

        assertEquals(View.VISIBLE, shown(R.id.wifiSignal));
        assertEquals(R.drawable.sig_bluetooth_on, image(R.id.bluetoothSignal));
        assertEquals(View.VISIBLE, shown(R.id.bluetoothSignal));
        assertEquals(R.drawable.sig_ringer_vibrate, image(R.id.ringerMode));
        assertEquals(View.VISIBLE, shown(R.id.ringerMode));
        assertEquals(R.drawable.sig_brightness_auto, image(R.id.brightnessMode));
        assertEquals(View.VISIBLE, shown(R.id.brightnessMode));
        assertEquals(View.VISIBLE, shown(R.id.airplaneSignal));
        assertEquals(View.GONE, shown(R.id.cellSignal));
        assertEquals(View.VISIBLE, shown(R.id.headsetPlugMode));

        for (String key : new String[]{PreferenceUtil.KEY_STATUS_WIFI, PreferenceUtil.KEY_STATUS_BLUETOOTH,
                PreferenceUtil.KEY_STATUS_RING, PreferenceUtil.KEY_STATUS_BRIGHTNESS, PreferenceUtil.KEY_STATUS_AIR_PLANE}) {
            prefs(key, false);
        }
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        for (int id : new int[]{R.id.wifiSignal, R.id.bluetoothSignal, R.id.ringerMode, R.id.brightnessMode, R.id.airplaneSignal,
                R.id.headsetPlugMode}) {
            assertEquals(View.GONE, shown(id));
        }
    }

    @Test
    public void cellIconFollowsTheSignalLevelWhenCellInfoIsOn() {
        prefs(PreferenceUtil.KEY_STATUS_CELL, true);
        start();
        app.sendBroadcast(new Intent(SIGNAL).putExtra("com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE", 5));
        idle();
        assertEquals(R.drawable.sig_cell_100, image(R.id.cellSignal));
        app.sendBroadcast(new Intent(SIGNAL).putExtra("com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE", 1));
        idle();
        assertEquals(R.drawable.sig_cell_20, image(R.id.cellSignal));

        prefs(PreferenceUtil.KEY_STATUS_CELL, false);
        start();
        app.sendBroadcast(new Intent(SIGNAL).putExtra("com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE", 5));
        idle();
        assertEquals(View.GONE, shown(R.id.cellSignal));
    }

    private void swipeRight() {
        long t = 0;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 320, 0));
        for (int x = 60; x <= 340; x += 20) {
            t += 10;
            root.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x, 320, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 340, 320, 0));
        // the pager settles as frames are drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40 && windows().contains(root); i++) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void swipeWithNoSecurityRemovesTheLockAndBackDoesNothing() {
        start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(windows().contains(root));

        swipeRight();

        assertFalse(windows().contains(root));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockCountsPicksRandomWallpaperAndPausesMusic() throws Exception {
        prefs(PreferenceUtil.KEY_WALLPAPER_TYPE, 2);
        prefs(PreferenceUtil.KEY_MUSIC_PLAYER, 1);
        String wallpaper = PreferenceUtil.getWallpaperUri(app);
        Robolectric.buildService(MusicPlayerService.class).create();
        MusicPlayerService.songsList.add(new Song(1, "Song", "Artist"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayerService.mPlayer.setDataSource("song.mp3");
        MusicPlayerService.mPlayer.prepare();
        MusicPlayerService.mPlayer.start();

        start();
        swipeRight();

        assertEquals(1, PreferenceUtil.readIntFromSharedPreferences(app, PreferenceUtil.KEY_UNLOCK_COUNT));
        assertNotEquals(wallpaper, PreferenceUtil.getWallpaperUri(app));
        assertFalse(MusicPlayerService.isPlaying());

        prefs(PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK, true);
        MusicPlayerService.mPlayer.start();
        start();
        swipeRight();
        assertEquals(2, PreferenceUtil.readIntFromSharedPreferences(app, PreferenceUtil.KEY_UNLOCK_COUNT));
        assertTrue(MusicPlayerService.isPlaying());

        prefs(PreferenceUtil.KEY_MUSIC_PLAYER, 0);
        start();
        swipeRight();
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
