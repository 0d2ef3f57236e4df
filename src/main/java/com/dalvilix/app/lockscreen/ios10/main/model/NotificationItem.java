/*
 * Mutable holder for one notification's data: the constructor sets id, app name, title, message
 * and time, and setters fill the rest afterward. All fields are public, so NotificationViewHolder
 * reads them directly when binding a row.
 */
package com.dalvilix.app.lockscreen.ios10.main.model;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class NotificationItem {

    public int id;
    /**
     * Sent in the removal broadcast by NotificationsAdapter.removePosition(int, Context); it stays
     * null unless setKey is called.
     */
    public String key;
    public String appName;
    public String packageName;

    public String title;
    public String message;
    public Drawable appIcon;
    public Bitmap smallIcon;
    public Bitmap largeIcon;

    public boolean isOnGoing;

    /**
     * Shown through Utils.getFormattedTime when a row is bound.
     */
    public long time;

    public PendingIntent pendingIntent;

    public NotificationItem(int id, String appName, String title, String message, long time) {
        this.id = id;
        this.appName = appName;
        this.title = title;
        this.message = message;
        this.time = time;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setSmallIcon(Bitmap smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setIsOnGoing(boolean onGoing) {
        isOnGoing = onGoing;
    }
}
