/*
 * Keeps a shared list of the device's active notifications for the lock screen and carries out
 * dismiss commands sent by the app. Each posted or removed notification, and each "list" command,
 * starts a background task. That task clears MainApplication.notificationItems, refills it
 * according to the saved notification type, and then broadcasts that the list is ready. The inner
 * receiver accepts list, remove-by-key and remove-all commands. It is registered in onCreate and
 * unregistered in onDestroy, and isStarted tracks the same lifetime.
 */
package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

/**
 * This service class to handle the notifications.
 */
public class NotificationService extends NotificationListenerService {

    /**
     * Static, so other code can check whether the listener is running without binding to it; true
     * only between onCreate and onDestroy.
     */
    public static boolean isStarted; //boolean flag to track the service
    private String TAG = this.getClass().getSimpleName();
    private NotificationListenerReceiver notificationListenerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must stay paired with unregisterReceiver in onDestroy, which throws if the receiver was
        // never registered.
        notificationListenerReceiver = new NotificationListenerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.KEY_FILTER_NOTIFICATION_LISTENER_SERVICE);
        // The permission argument means only senders holding that permission can deliver commands
        // to this receiver.
        registerReceiver(notificationListenerReceiver, filter,
                "com.dalvilix.app.lockscreen.ios10.permission.NOTIFICATION_COMMAND", null);
        isStarted = true;

        Log.i(TAG, "Notification listener service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notificationListenerReceiver);
        isStarted = false;

        Log.i(TAG, "Notification listener service stopped");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "Notification posted");
        // Every event rebuilds the whole list rather than adding or removing one item.
        getNotifications();
    }

    /**
     * Reloads the notification list when a notification is removed.
     *
     * @param sbn the removed status bar notification.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "Notification removed");
        getNotifications();
    }

    /**
     * Start the exeution of the AsyncProcessNotification class.
     */
    private void getNotifications() {
        Log.i(TAG, "Start getting notifications");
        // execute() runs on AsyncTask's default serial executor, so rebuilds run one after another
        // instead of clearing and filling the shared list at the same time.
        new AsyncProcessNotification().execute();
    }

    /**
     * Collects the active notifications and sends a broadcast
     * once the notification list is ready.
     */
    class AsyncProcessNotification extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Iterating through all the active notifications and storing within
         * the application.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // Cleared before any early return, so when notifications are disabled or none are
            // active, listeners still get the ready broadcast and read an empty list.
            MainApplication.notificationItems.clear();

            int notificationType = PreferenceUtil.readIntFromSharedPreferences(
                    getApplicationContext(),
                    PreferenceUtil.KEY_NOTIFICATION_TYPE, 0);

            // Type 0 disables the list, type 2 drops ongoing notifications and type 3 keeps only
            // the selected apps; any other nonzero value keeps every notification that has a
            // title.
            if (notificationType == 0) {
                Log.i(TAG, "Notifications disabled");
                return null;
            }

            if (getActiveNotifications() == null || getActiveNotifications().length == 0) {
                Log.i(TAG, "No notifications found");
                return null;
            }

            // "[]" is the default when no apps were saved; the stored string is matched against
            // each package by Utils.isPackageNamesMatched.
            String selectedPackageNames = PreferenceUtil.readStringFromSharedPreferences(
                    getApplicationContext(),
                    PreferenceUtil.KEY_NOTIFICATION_TYPE_SELECTED_APPS,
                    "[]");
            Log.i(TAG, "Getting " + getActiveNotifications().length + " notifications");
            Log.i(TAG, "Notification type  " + notificationType);

            for (StatusBarNotification item : getActiveNotifications()) {

                //type 2 skips ongoing notifications
                if (notificationType != 3 &&
                        notificationType == 2 &&
                        item.isOngoing()) {
                    continue;
                }

                String packageName = item.getPackageName();
                Notification notification = item.getNotification();

                // Skipping untitled notifications also guarantees the toString call on the title
                // further down cannot hit null.
                if (notification.extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
                    continue;
                }

                //type 3 keeps only the selected apps
                if (notificationType == 3 &&
                        !Utils.isPackageNamesMatched(selectedPackageNames, packageName)) {
                    Log.i(TAG, "Notification app not found in selected app list");
                    continue;
                }

                int id = item.getId();
                String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                // Used as the text when the notification has no EXTRA_TEXT.
                String message = "No message...";
                if (notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null)
                    message = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                // Stays "UNKNOWN" if the package cannot be resolved; the exception is only printed
                // and the item is still added.
                String appName = "UNKNOWN";
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                    appName = (applicationInfo != null ? (String) getPackageManager().getApplicationLabel(applicationInfo) : "UNKNOWN");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Left null when the package is not found, so consumers of the item must accept a
                // missing app icon.
                Drawable icon = null;
                try {
                    icon = getPackageManager().getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Bitmap large = null;
                try {
                    // getParcelable returns null when the extra is absent; the catch covers a
                    // value of the wrong type.
                    large = notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
                } catch (Exception e) {
                    Log.d(TAG, "Notification large icon null");
                    e.printStackTrace();
                }

                Bitmap small = null;

                NotificationItem notificationItem = new NotificationItem(id, appName, title, message, item.getPostTime());
                // StatusBarNotification.getKey exists from API 20 on; older devices get an empty
                // key, which the remove command below ignores.
                if (Utils.checkIsKitkatWatch()) {
                    notificationItem.setKey(item.getKey());
                } else {
                    notificationItem.setKey("");
                }
                notificationItem.setPackageName(packageName);
                notificationItem.setAppIcon(icon);
                notificationItem.setLargeIcon(large);
                notificationItem.setSmallIcon(small);
                // Stored so the lock screen can later open the notification's target.
                notificationItem.setPendingIntent(item.getNotification().contentIntent);
                notificationItem.setIsOnGoing(item.isOngoing());

                MainApplication.notificationItems.add(notificationItem);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after doInBackground has finished, so
            // receivers of this broadcast see the complete list.
            Intent intent = new Intent(Constants.KEY_FILTER_NOTIFICATION_LISTENER);
            intent.putExtra(Constants.KEY_INTENT_EXTRA_NOTIFY, Constants.KEY_INTENT_EXTRA_VALUE_NOTIFY);
            sendBroadcast(intent);
        }
    }

    /**
     * Handles the commands sent to the service.
     * Commuincation channel 'com.dalvilix.app.lockscreen.ios10.NOTIFICATION_LISTENER_SERVICE'
     */
    class NotificationListenerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three checks are independent ifs on the same command extra, so one intent
            // triggers at most the one branch whose value matches.
            if (Constants.KEY_INTENT_EXTRA_VALUE_LIST.equals(intent.getStringExtra(Constants.KEY_INTENT_EXTRA_COMMAND))) {
                Log.i(TAG, "Notification list broadcast received");
                getNotifications();
            }

            //removes only the notification with the given key
            if (Constants.KEY_INTENT_EXTRA_VALUE_REMOVE.equals(intent.getStringExtra(Constants.KEY_INTENT_EXTRA_COMMAND))) {
                Log.i(TAG, "Notification remove broadcast received");
                String key = intent.getStringExtra(Constants.KEY_INTENT_EXTRA_NOTIFICATION_KEY);
                // cancelNotification(String) is the API 21 form, hence the Lollipop check. An
                // empty key, as stored on pre-API-20 devices, skips the call.
                if (key != null && !TextUtils.isEmpty(key) && Utils.checkIsLollipop()) {
                    cancelNotification(key);
                    Log.i(TAG, "Notification removed");
                }
            }

            //removes all pending notificaitons
            if (Constants.KEY_INTENT_EXTRA_VALUE_REMOVE_ALL.equals(intent.getStringExtra(Constants.KEY_INTENT_EXTRA_COMMAND))) {
                Log.i(TAG, "Notification remove all broadcast received");
                // The system dismisses only clearable notifications. Each dismissal then arrives
                // through onNotificationRemoved, which rebuilds the list.
                cancelAllNotifications();
                Log.i(TAG, "Notification all removed");
            }
        }
    }
}
