/*
 * Answers whether the app holds runtime permissions, overlay drawing, system-settings writing and
 * notification-listener access, and exposes the request codes and permission strings callers use
 * when asking for them. Below API 23 the runtime, overlay and settings checks return true at once,
 * because those grants only need runtime checks from that level on. The notification check runs on
 * every API level.
 */
package com.dalvilix.app.lockscreen.ios10.lib.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Set;

public class GetPermission {




    public static final int PERMISSION_CELL_INFO_CODE = 100;
    public static final int PERMISSION_OVERLAY_CODE = 99;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_CODE = 103;
    public static final int PERMISSION_CAMERA_CODE = 104;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE_CODE = 105;

    public static final String PERMISSION_CELL_INFO_MANIFEST = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Unlike the other strings this is a Settings intent action that opens the overlay screen, not
     * a manifest permission name, so it cannot be passed to checkSelfPermission.
     */
    public static final String PERMISSION_OVERLAY_MANIFEST = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE_MANIFEST = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_CAMERA_MANIFEST = Manifest.permission.CAMERA;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE_MANIFEST = Manifest.permission.READ_EXTERNAL_STORAGE;


    public static boolean isPermissionGrantedFor(Context context, String permission) {
        // The short-circuit means checkSelfPermission, an API 23 method, is only reached on API 23
        // and above.
        return !Utils.checkIsMarshmallow() || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isOverlayDrawGranted(Context context) {
        return !Utils.checkIsMarshmallow() || Settings.canDrawOverlays(context);
    }


    public static boolean isWriteSettingsGranted(Context context) {
        return !Utils.checkIsMarshmallow() || Settings.System.canWrite(context);
    }


    /**
     * Granted only when this app's own package name exactly matches one of the enabled listener
     * packages; an empty set leaves the result false.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        boolean granted = false;
        Set<String> appList = NotificationManagerCompat.getEnabledListenerPackages(context);
        for (String packageName : appList) {
            if (packageName.equals(context.getPackageName())) {
                granted = true;
                break;
            }
        }
        return granted;
    }



}
