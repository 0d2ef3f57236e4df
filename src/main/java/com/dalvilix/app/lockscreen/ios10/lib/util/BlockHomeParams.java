/*
 * Builds three full-screen, translucent overlay window layouts once in a static initializer and
 * hands out the lock layout through a static getter. Each layout takes the whole parent in both
 * dimensions and differs only in window type, flags, gravity and animation. The getter returns the
 * same shared LayoutParams object to every caller, so a field one caller changes on it stays
 * changed for every later caller.
 */
package com.dalvilix.app.lockscreen.ios10.lib.util;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.dalvilix.app.lockscreen.ios10.R;

public class BlockHomeParams {



    /**
     * Lock layout: a system-error window that lays out over the whole screen, shows over the
     * keyguard and, as it is not touch modal, lets touches outside its bounds reach the windows
     * behind it.
     */
    private static final WindowManager.LayoutParams lockWindowParams;


    private static final WindowManager.LayoutParams hideNotifyParams;
    private static final WindowManager.LayoutParams noHideNotifyParams;


    static {
        lockWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);


        // Alert-level window that also asks the keyguard to dismiss when it shows, drawn with
        // hardware acceleration and centered.
        noHideNotifyParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        noHideNotifyParams.windowAnimations = R.style.WindowAnimation;
        noHideNotifyParams.gravity = Gravity.CENTER;
        // NOSENSOR keeps the window in one orientation however the device is rotated.
        noHideNotifyParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;


        // System-error window pinned to the top, laid out in screen space, and allowing the device
        // to lock while it is visible with the screen on.
        hideNotifyParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                ,
                PixelFormat.TRANSLUCENT);
        hideNotifyParams.windowAnimations = R.style.WindowAnimation;
        hideNotifyParams.gravity = Gravity.TOP;
        hideNotifyParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

    }

    /**
     * 得到锁定窗口需要的layoutparameter
     *
     * @return WindowManager.LayoutParams
     */
    public static WindowManager.LayoutParams getLockWindowParams() {
        // Returns the shared static instance itself, not a fresh object.
        return lockWindowParams;
    }


}
