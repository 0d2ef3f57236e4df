/*
 * Robolectric tests that raise the lock screen activity with the lock extra, find its view among
 * the views added to the window manager, and drive it with synthetic touches, PIN taps and pattern
 * draws. Each test commits its preferences before calling lock(), so the activity reads them as it
 * starts, and swipeRight() only works after lock() because it looks up the pager in the live
 * window. Media players are recorded as they are created, so sounds started from another thread
 * can be counted by polling. The draw, find, idle, overlay and tapPin helpers come from
 * SecuritySettingsTest.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.main.ui.settings.ActivityPatternConfirm;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.LockScreenViewPager;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.PinView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static com.dalvilix.app.lockscreen.ios10.main.ui.settings.SecuritySettingsTest.draw;
import static com.dalvilix.app.lockscreen.ios10.main.ui.settings.SecuritySettingsTest.find;
import static com.dalvilix.app.lockscreen.ios10.main.ui.settings.SecuritySettingsTest.idle;
import static com.dalvilix.app.lockscreen.ios10.main.ui.settings.SecuritySettingsTest.overlay;
import static com.dalvilix.app.lockscreen.ios10.main.ui.settings.SecuritySettingsTest.tapPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock screen side: unlocking with a PIN or a pattern, and the unlock feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LockScreenSecurityTest {

    /**
     * Key prefix inside the preferences file opened in setUp; each test writes P plus a key name.
     */
    private static final String P = "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.";
    // SHA-1 of the cell bytes 0,3,6,7,8
    private static final String PATTERN = "c8c0b24a15dc8bbfd411427973574695230458f0";
    private SharedPreferences prefs;
    /**
     * Filled by the create listener from whichever thread builds a player, so every access locks
     * on the list itself.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // commit() writes synchronously, so values set in a test are in place before lock() builds
        // the activity.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("COM_TFD_APP_LOCKSCREEN_IOS10.PREF", Context.MODE_PRIVATE);
        // Gives every data source an empty MediaInfo, so the shadow player accepts any sound the
        // app sets instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
    }

    /**
     * The lock screen is added as a window of its own, so tests look for it here and not in the
     * activity's content view.
     */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle(0) then runs whatever
     * those steps posted to the main looper.
     */
    private ActivityLockScreen lock() {
        ActivityLockScreen lock = Robolectric.buildActivity(ActivityLockScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityLockScreen.class).putExtra(Dispatcher.EXTRA_LOCK, true))
                .setup().get();
        idle(0);
        return lock;
    }

    /**
     * Returns the first added view that holds the pager, or null once the lock window has been
     * removed, which is what the unlock asserts rely on.
     */
    private static View lockWindow() {
        for (View v : windows()) if (v.findViewById(R.id.view_pager) != null) return v;
        return null;
    }

    /** A finger drag from the left part of the lock screen to its right edge: towards the left page. */
    private static void swipeRight() {
        LockScreenViewPager pager = lockWindow().findViewById(R.id.view_pager);
        // With a pager 360 pixels wide, y is half the height, from is 36 and to is 324.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.1f, to = pager.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves at 10 ms steps, each a tenth further along: at i = 5 the finger is at x = 180,
        // time t + 50.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        // The up event comes 10 ms after the last move, at t + 110.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Sixty 16 ms steps give about 960 ms of looper time, and each computeScroll call advances
        // the pager's settle scroll so the page change completes.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            pager.computeScroll(); // what each frame's draw pass does; this host draws no frames
        }
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
     * so callbacks posted by the sound thread run; the assert then demands exactly count started
     * players.
     */
    private void awaitStarted(int count) throws InterruptedException {
        // The lock screen plays its sound from a thread of its own.
        for (int i = 0; i < 500 && started() < count; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(count, started());
    }

    /** Players that were started (a short sound may have finished, and its player been released, already). */
    private int started() {
        int n = 0;
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                // && binds tighter than ||, so the position check applies only to players in END,
                // which counts a released player only if it had played to its end.
                ShadowMediaPlayer.State state = p.getState();
                if (state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
                        || state == ShadowMediaPlayer.State.END && p.getCurrentPositionRaw() >= p.getDurationRaw()) n++;
            }
        }
        return n;
    }

    private static long vibrated() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * The PIN pad sits on page 0, reached by swiping right; a wrong PIN only shakes the dots, and
     * the right one finishes the activity, removes its window and starts nothing.
     */
    @Test
    public void pinUnlocksOnlyWithTheRightPin() {
        prefs.edit().putBoolean(P + "pinenabledkey", true).putString(P + "pinkey", "2580").commit();
        ActivityLockScreen lock = lock();
        View window = lockWindow();
        swipeRight();
        assertEquals(0, ((LockScreenViewPager) window.findViewById(R.id.view_pager)).getCurrentItem());
        PinView pad = find(window.findViewById(R.id.security_container), PinView.class, null);
        assertTrue(pad.isShown());

        tapPin(pad, "1111");
        assertEquals(1, shadowOf((View) pad.findViewById(R.id.layoutPinDots)).getAnimations().size()); // the shake
        assertFalse(lock.isFinishing());
        assertTrue(windows().contains(window));
        // Runs a second of looper time so everything the wrong entry posted has run before the
        // right PIN is tapped.
        idle(1000);

        tapPin(pad, "2580");
        assertTrue(lock.isFinishing());
        assertFalse(windows().contains(window));
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    /**
     * Tapping the settings shortcut while a PIN is set moves the pager to the pad and starts
     * nothing; the settings screen starts only once the right PIN is entered.
     */
    @Test
    public void rightPinOpensTheTappedShortcutFirst() {
        prefs.edit().putBoolean(P + "pinenabledkey", true).putString(P + "pinkey", "2580").commit();
        ActivityLockScreen lock = lock();
        View window = lockWindow();
        window.findViewById(R.id.toolbarSettings).performClick();
        idle(1000);
        assertEquals(0, ((LockScreenViewPager) window.findViewById(R.id.view_pager)).getCurrentItem());
        assertNull(shadowOf(lock).getNextStartedActivity());

        // The search covers the whole window, because the shortcut tap already brought the pad
        // into view.
        tapPin(find(window, PinView.class, null), "2580");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(lock).getNextStartedActivity().getAction());
        assertTrue(lock.isFinishing());
        assertFalse(windows().contains(window));
    }

    /**
     * With the pattern type set, swiping right hands over to ActivityPatternConfirm at once and
     * finishes the lock screen, so the pattern is checked there.
     */
    @Test
    public void patternUnlockGoesThroughTheConfirmScreen() {
        prefs.edit().putInt(P + "securitytypekey", 2).putBoolean(P + "patternenabledkey", true)
                .putString(P + "patternkey", PATTERN).commit();
        ActivityLockScreen lock = lock();
        View window = lockWindow();
        swipeRight();
        Intent confirm = shadowOf(lock).getNextStartedActivity();
        assertEquals(ActivityPatternConfirm.class.getName(), confirm.getComponent().getClassName());
        assertTrue(lock.isFinishing());
        assertFalse(windows().contains(window));

        // A wrong pattern stays; the right one unlocks and leaves nothing shown.
        ActivityController<ActivityPatternConfirm> controller = Robolectric.buildActivity(ActivityPatternConfirm.class, confirm).setup();
        idle(0);
        View screen = overlay();
        // Four cells that differ from the stored pattern, so the confirm screen must stay.
        draw(screen, 0, 1, 2, 5);
        assertFalse(controller.get().isFinishing());
        // Matches the cells PATTERN was hashed from, so the screen finishes with RESULT_OK.
        draw(screen, 0, 3, 6, 7, 8);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // Tearing the activity down removes its overlay window, which the next assert checks.
        controller.pause().stop().destroy();
        assertNull(overlay());
        assertNull(lockWindow());

        // Back, and Cancel, bring the lock screen back.
        for (int way = 0; way < 2; way++) {
            ActivityController<ActivityPatternConfirm> other = Robolectric.buildActivity(ActivityPatternConfirm.class, confirm).setup();
            idle(0);
            if (way == 0) {
                overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                find(overlay(), Button.class, "Cancel").performClick();
            }
            Intent back = shadowOf(other.get()).getNextStartedActivity();
            assertEquals(ActivityLockScreen.class.getName(), back.getComponent().getClassName());
            assertTrue(back.getBooleanExtra(Dispatcher.EXTRA_LOCK, false));
            assertTrue(other.get().isFinishing());
            other.pause().stop().destroy();
        }
    }

    /**
     * Both preferences on: the unlock must vibrate for 200 ms and play a sound, and the sound also
     * plays as each lock screen comes up, so the expected count of players grows by one at each
     * step.
     */
    @Test
    public void unlockVibratesAndPlaysTheSoundWhenOn() throws Exception {
        prefs.edit().putBoolean(P + "pinenabledkey", true).putString(P + "pinkey", "2580")
                .putBoolean(P + "lockscreenvibrationkey", true).putBoolean(P + "lockscreenunloaksoundkey", true).commit();
        lock();
        awaitStarted(1); // the sound also plays when the lock comes up
        swipeRight();
        tapPin(find(lockWindow(), PinView.class, null), "2580");
        assertEquals(200, vibrated());
        awaitStarted(2);

        // With a pattern, the lock screen hands both settings to the pattern screen, which plays them.
        prefs.edit().putBoolean(P + "pinenabledkey", false).putInt(P + "securitytypekey", 2)
                .putBoolean(P + "patternenabledkey", true).putString(P + "patternkey", PATTERN).commit();
        ActivityLockScreen lock = lock();
        awaitStarted(3);
        swipeRight();
        // Clears the vibration time recorded by the PIN unlock, so the 200 ms checked below can
        // only come from the pattern screen.
        ShadowVibrator.reset();
        ActivityController<ActivityPatternConfirm> confirm = Robolectric.buildActivity(ActivityPatternConfirm.class,
                shadowOf(lock).getNextStartedActivity()).setup();
        idle(0);
        draw(overlay(), 0, 3, 6, 7, 8);
        confirm.pause().stop().destroy();
        assertEquals(200, vibrated());
        awaitStarted(4);
    }

    /**
     * Two pads built without any activity; each listener must see only its own pad's digits, in
     * tap order.
     */
    @Test
    public void eachPinPadHandsItsPinToItsOwnListener() {
        List<String> got = new ArrayList<>();
        PinView first = new PinView(RuntimeEnvironment.getApplication());
        first.setPasswordListener((pad, pin) -> got.add("first " + pin));
        PinView second = new PinView(RuntimeEnvironment.getApplication());
        second.setPasswordListener((pad, pin) -> got.add("second " + pin));
        tapPin(first, "1234");
        tapPin(second, "5678");
        assertEquals(List.of("first 1234", "second 5678"), got);
    }

    @Test
    public void anAlarmChangeLeavesAPinLockInPlace() {
        prefs.edit().putBoolean(P + "pinenabledkey", true).putString(P + "pinkey", "2580").commit();
        ActivityLockScreen lock = lock();
        // Fires a change on the next-alarm setting's URI, as the system does when an alarm is set,
        // and the lock screen must neither finish nor remove its window.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED), null);
        idle(1000);
        assertFalse(lock.isFinishing());
        assertTrue(lockWindow() != null);
    }
}
