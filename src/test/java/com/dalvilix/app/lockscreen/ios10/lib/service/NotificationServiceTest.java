/*
 * Tests how NotificationService builds MainApplication.notificationItems from its active
 * notifications, filtered by the notificationtype preference and a JSON list of selected packages.
 * Three notifications are posted: one from an installed "Mail" package with title, text and
 * intent; an ongoing one from a package that is not installed, with a title only; and one without
 * a title. titlesFor stores a type and selection, triggers a reload and returns the listed titles.
 * Type 0 lists nothing, 1 lists both titled ones, 2 lists only the one that is not ongoing, 3
 * lists the selected packages, and malformed JSON lists nothing.
 */
package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;

    /** Each type filters what the host posted; every reload ends with the "list ready" broadcast. */
    @Test
    public void postedNotificationsAreListedByType() {
        // AsyncTasks run inline, so each reload finishes inside onNotificationPosted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        // Installing the package with a label lets the item resolve its app name to "Mail".
        shadowOf(app.getPackageManager()).installPackage(mail);
        ColorDrawable icon = new ColorDrawable();
        shadowOf(app.getPackageManager()).setApplicationIcon(mail.packageName, icon);
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("open.mail"), PendingIntent.FLAG_IMMUTABLE);
        service = Robolectric.buildService(NotificationService.class).create().get();
        shadowOf(service).addActiveNotification(mail.packageName, 1, new Notification.Builder(app, "c")
                .setContentTitle("Ann").setContentText("Lunch?").setContentIntent(open).build());
        shadowOf(service).addActiveNotification("com.example.music", 2, new Notification.Builder(app, "c")
                .setContentTitle("Playing").setOngoing(true).build());
        shadowOf(service).addActiveNotification("com.example.sync", 3, new Notification.Builder(app, "c")
                .setContentText("untitled").build());

        // The notification without a title is never listed under any of these settings.
        assertEquals(List.of(), titlesFor(0, "[]"));
        assertEquals(List.of("Ann", "Playing"), titlesFor(1, "[]"));
        assertEquals(List.of("Ann"), titlesFor(2, "[]"));
        assertEquals(List.of("Playing"), titlesFor(3, "[\"com.example.music\"]"));
        assertEquals(List.of(), titlesFor(3, "not json"));

        // Reloads with type 1, so item 0 is the mail notification and item 1 is the ongoing one.
        titlesFor(1, "[]");
        NotificationItem item = MainApplication.notificationItems.get(0);
        assertEquals("Mail", item.appName);
        assertEquals("Lunch?", item.message);
        assertEquals(mail.packageName, item.packageName);
        assertEquals(service.getActiveNotifications()[0].getKey(), item.key);
        // The item keeps the very PendingIntent and icon objects, not copies of them.
        assertSame(open, item.pendingIntent);
        assertSame(icon, item.appIcon);
        assertFalse(item.isOnGoing);
        item = MainApplication.notificationItems.get(1);
        // A package the package manager does not know gets "UNKNOWN", and a notification with no
        // text gets "No message...".
        assertEquals("UNKNOWN", item.appName);
        assertEquals("No message...", item.message);
        assertTrue(item.isOnGoing);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the "list ready" signal that ends a reload.
        assertEquals("com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER", sent.get(sent.size() - 1).getAction());
        assertEquals("value_notify", sent.get(sent.size() - 1).getStringExtra("extra_notify"));
    }

    private List<String> titlesFor(int type, String selectedApps) {
        PreferenceUtil.saveIntInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtype", type);
        PreferenceUtil.saveStringInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.notificationtypeselectedapps", selectedApps);
        // Passing the first notification still rebuilds the list from every active one, as the
        // type 1 result holding two titles shows.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        // Lets any work posted to the main looper, including the broadcast, run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (NotificationItem item : MainApplication.notificationItems) titles.add(item.title);
        return titles;
    }
}
