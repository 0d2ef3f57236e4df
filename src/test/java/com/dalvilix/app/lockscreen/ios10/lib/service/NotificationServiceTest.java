package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;
    private ShadowNotificationListenerService host;
    private PendingIntent open;
    private final ColorDrawable icon = new ColorDrawable(0xff00ff00);

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.mail", icon);
        open = PendingIntent.getActivity(app, 0, new Intent("open.mail"), PendingIntent.FLAG_IMMUTABLE);

        service = Robolectric.buildService(NotificationService.class).create().get();
        host = shadowOf(service);
        host.addActiveNotification("com.example.mail", 1, new Notification.Builder(app, "c")
                .setContentTitle("Ann").setContentText("Lunch?").setContentIntent(open).build());
        host.addActiveNotification("com.example.music", 2, new Notification.Builder(app, "c")
                .setContentTitle("Playing").setOngoing(true).build());
        host.addActiveNotification("com.example.sync", 3, new Notification.Builder(app, "c")
                .setContentText("untitled").build());
    }

    /** Each type filters what the host posted; every reload ends with the "list ready" broadcast. */
    @Test
    public void postedNotificationsAreListedByType() {
        assertEquals(new ArrayList<String>(), titlesFor(0, "[]"));
        assertEquals(List.of("Ann", "Playing"), titlesFor(1, "[]"));
        assertEquals(List.of("Ann"), titlesFor(2, "[]"));
        assertEquals(List.of("Playing"), titlesFor(3, "[\"com.example.music\"]"));
        assertEquals(new ArrayList<String>(), titlesFor(3, "not json"));

        titlesFor(1, "[]");
        NotificationItem mail = MainApplication.notificationItems.get(0);
        assertEquals("Mail", mail.appName);
        assertEquals("Lunch?", mail.message);
        assertEquals("com.example.mail", mail.packageName);
        assertEquals(service.getActiveNotifications()[0].getKey(), mail.key);
        assertSame(open, mail.pendingIntent);
        assertFalse(mail.isOnGoing);
        assertSame(icon, mail.appIcon);
        NotificationItem music = MainApplication.notificationItems.get(1);
        assertEquals("UNKNOWN", music.appName);
        assertEquals("No message...", music.message);
        assertTrue(music.isOnGoing);
        Intent ready = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER", ready.getAction());
        assertEquals("value_notify", ready.getStringExtra("extra_notify"));
    }

    /** The lock screen's "list" command reloads the list, as a removal by the host does. */
    @Test
    public void listCommandAndRemovalReload() {
        PreferenceUtil.saveIntInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtype", 1);
        app.sendBroadcast(new Intent("com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER_SERVICE")
                .putExtra("extra_command", "value_list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MainApplication.notificationItems.size());

        android.service.notification.StatusBarNotification gone = service.getActiveNotifications()[0];
        app.sendBroadcast(new Intent("com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER_SERVICE")
                .putExtra("extra_command", "value_remove").putExtra("extra_notification_key", gone.getKey()));
        shadowOf(Looper.getMainLooper()).idle();
        service.onNotificationRemoved(gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainApplication.notificationItems.size());
        assertEquals("Playing", MainApplication.notificationItems.get(0).title);
    }

    private List<String> titlesFor(int type, String selectedApps) {
        PreferenceUtil.saveIntInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtype", type);
        PreferenceUtil.saveStringInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtypeselectedapps", selectedApps);
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (NotificationItem item : MainApplication.notificationItems) titles.add(item.title);
        return titles;
    }
}
