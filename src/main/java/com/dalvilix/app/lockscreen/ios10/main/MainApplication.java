/*
 * Holds process-wide state in static fields that other classes read and write directly: the
 * premium flag, whether notification rows show the app icon, the current song and the shared
 * notification list. onCreate sets all but songNowPlaying.
 */
package com.dalvilix.app.lockscreen.ios10.main;

import android.support.multidex.MultiDexApplication;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.model.Song;

import java.util.ArrayList;

public class MainApplication extends MultiDexApplication {

    public static boolean isPremium;
    public static boolean showAppIconInNotification;

    public static Song songNowPlaying;

    public static ArrayList<NotificationItem> notificationItems;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationItems = new ArrayList<>();
        showAppIconInNotification = true;

        // Read once at process start, so a later purchase is not reflected here until this field
        // is set again.
        isPremium = Utils.isPremium(getApplicationContext());
    }

}
