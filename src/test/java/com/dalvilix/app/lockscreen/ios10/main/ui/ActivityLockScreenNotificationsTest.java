/*
 * Checks the lock screen's notification list against Robolectric's NotificationService shadow.
 * setUp runs AsyncTasks inline, grants listener access in secure settings, switches the list on
 * and posts two active notifications: a dismissible one whose content intent broadcasts open.mail,
 * and an ongoing one dated five minutes back. Each test then builds a lock, reads, swipes or
 * clears rows of the RecyclerView found in the lock's window, and checks both the rows and the
 * service's active notifications. opened() counts and clears the open.mail broadcasts, so each
 * call reports only what was sent since the last one.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.service.NotificationService;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen's notification list, fed by the listener service with notifications the host posted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActivityLockScreenNotificationsTest {

    private static final String PREF = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;
    private String mailKey;
    private Activity lock;
    private View root;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The background part of each AsyncTask runs on the calling thread; its result still
        // passes through the main looper, which settle drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Listing the service's flattened component name grants listener access;
        // disabledOrNotPermittedShowsNothing blanks the setting to take it away.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "notificationtype", 1);
        service = Robolectric.buildService(NotificationService.class).create().get();
        // The returned key identifies the mail notification later, when checking which one a swipe
        // removed.
        mailKey = shadowOf(service).addActiveNotification("com.example.mail", 1, new Notification.Builder(app, "c")
                .setContentTitle("Ann").setContentText("Lunch?").setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getBroadcast(app, 0, new Intent("open.mail"), PendingIntent.FLAG_IMMUTABLE)).build());
        shadowOf(service).addActiveNotification("com.example.music", 2, new Notification.Builder(app, "c")
                .setContentTitle("Playing").setOngoing(true).setWhen(System.currentTimeMillis() - 5 * 60_000).build());
    }

    /** Stored style, texts and times; clear-all, blur and wake-up follow what is not ongoing. */
    @Test
    public void listShowsInStoredStyle() {
        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "notificationstyle", 1);
        PreferenceUtil.saveBooleanInSharedPreferences(app, PREF + "notificationblurbackground", true);
        PreferenceUtil.saveBooleanInSharedPreferences(app, PREF + "notificationsscreenon", true);
        lock();
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", text(0, R.id.textNotificationTitle));
        assertEquals("Lunch?", text(0, R.id.textNotificationMessage));
        // Posted with the current time, so it reads "Just now"; the ongoing one, five minutes
        // back, reads "5 min. ago".
        assertEquals("Just now", text(0, R.id.textNotificationTime));
        // No content text was set on the ongoing notification, so a placeholder is shown.
        assertEquals("No message...", text(1, R.id.textNotificationMessage));
        assertEquals("5 min. ago", text(1, R.id.textNotificationTime));
        // Style 1 selects the dark Android colour; swipeLeftDismisses keeps the default style and
        // gets notification_light.
        assertEquals(app.getColor(R.color.notification_android_dark), color(0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageNotificationClearAll).getVisibility());
        assertEquals(1f, root.findViewById(R.id.backgroundWallpaperBlur).getAlpha(), 0f);
        // With the screen-on setting enabled, the lock acquires a wake lock exactly once.
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());

        // the host removes the mail: only an ongoing one is left
        StatusBarNotification mail = service.getActiveNotifications()[0];
        service.cancelNotification(mailKey);
        // The removal callback is called directly so the lock hears of the cancellation.
        service.onNotificationRemoved(mail);
        settle();
        assertEquals(1, list.getChildCount());
        // Only an ongoing notification remains, so clear-all hides and the blur goes back to 0.
        assertEquals(View.GONE, root.findViewById(R.id.imageNotificationClearAll).getVisibility());
        assertEquals(0f, root.findViewById(R.id.backgroundWallpaperBlur).getAlpha(), 0f);
    }

    /** Type 0, or no listener permission: the list is never asked for. */
    @Test
    public void disabledOrNotPermittedShowsNothing() {
        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "notificationtype", 0);
        lock();
        // The list stays empty and the lock starts no service.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "notificationtype", 1);
        // An empty listener list means the lock has no access to notifications.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        lock();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, root.findViewById(R.id.imageNotificationClearAll).getVisibility());
    }

    @Test
    public void swipeLeftDismisses() {
        lock();
        assertEquals(app.getColor(R.color.notification_light), color(0));
        // Dragging 200 px left dismisses the mail: one notification is left and its key is not the
        // mail's.
        swipe(0, -200);
        assertEquals(1, service.getActiveNotifications().length);
        assertFalse(mailKey.equals(service.getActiveNotifications()[0].getKey()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Notification dismissed", ((TextView) root.findViewById(R.id.textNotificationToast)).getText().toString());
    }

    @Test
    public void swipeRightOpensAndUnlocks() {
        lock();
        // Dragging right sends the content intent, counted by opened(), and with no PIN the lock
        // finishes and its window is removed.
        swipe(0, 200);
        assertEquals(1, opened());
        assertTrue(lock.isFinishing());
        assertFalse(windowViews().contains(root));

        // PIN enabled under this full key: the intent is still sent, but the lock stays and the
        // pager moves to page 0.
        PreferenceUtil.saveBooleanInSharedPreferences(app, "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.pinenabledkey", true);
        lock();
        swipe(0, 200);
        assertEquals(1, opened());
        assertFalse(lock.isFinishing());
        assertEquals(0, ((ViewPager) root.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void clearAllCancelsEverything() {
        lock();
        root.findViewById(R.id.imageNotificationClearAll).performClick();
        settle();
        // Clear-all leaves no active notifications, the ongoing one included.
        assertEquals(0, service.getActiveNotifications().length);
    }

    private void lock() {
        lock = Robolectric.buildActivity(ActivityLockScreen.class).setup().get();
        settle();
        for (View view : windowViews()) if (view.findViewById(R.id.notificationContainer) != null) root = view;
        list = root.findViewById(R.id.notificationContainer);
    }

    private int opened() {
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if ("open.mail".equals(intent.getAction())) sent++;
        // Clearing makes the next call count only new broadcasts, so the PIN half of
        // swipeRightOpensAndUnlocks again expects 1.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void settle() {
        // Moves the main-looper clock one second and runs everything that falls due, so posts
        // delayed by up to a second run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int color(int row) {
        return ((ColorDrawable) list.getChildAt(row).getBackground()).getColor();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A finger drags the row sideways by dx pixels and lets go. */
    private void swipe(int row, float dx) {
        View child = list.getChildAt(row);
        float x = list.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // Touches down at the row's centre, moves a quarter of dx, then all of it, 100 ms apart,
        // and lifts at 300 ms; for dx = -200 the finger goes to x - 50, then x - 200. The times
        // use the uptime clock, as real touch events do.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 4, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }
}
