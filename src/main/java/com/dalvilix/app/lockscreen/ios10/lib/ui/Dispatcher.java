/*
 * Static helpers that build intents to start the lock activity, the lock and music services, and a
 * settings activity; startLockScreenActivity passes the EXTRA_LOCK flag that
 * AbstractLockScreenActivity.onNewIntent reads to lock or unlock.
 */
package com.dalvilix.app.lockscreen.ios10.lib.ui;

import android.content.Context;
import android.content.Intent;

import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;

public class Dispatcher {

    /**
     * When absent from the intent, the activity treats it as true and locks.
     */
    public static final String EXTRA_LOCK = "extra_lock";

    /**
     * NEW_TASK lets callers such as a service start the activity outside an activity context,
     * NO_ANIMATION drops the transition, and lock false unlocks through the call path.
     */
    public static void startLockScreenActivity(Class<? extends AbstractLockScreenActivity> lockScreenActivity, Context context, boolean lock) {
        Intent lockScreen = new Intent(context, lockScreenActivity);
        lockScreen.putExtra(EXTRA_LOCK, lock);
        lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(lockScreen);
    }

    public static void startLockScreenService(Class<LockScreenService> serviceClass, Context context) {
        context.startService(new Intent(context, serviceClass));
    }

    public static void stopLockScreenService(Class<LockScreenService> serviceClass, Context context) {
        context.stopService(new Intent(context, serviceClass));
    }

    public static void startMusicService(Context context) {
        context.startService(new Intent(context, MusicPlayerService.class));
    }

    public static void stopMusicService(Context context) {
        context.stopService(new Intent(context, MusicPlayerService.class));
    }

    /**
     * NEW_TASK, so any context, not just an activity, can start it.
     */
    public static void startSettings(Class<?> settingsActivity, Context context) {
        Intent intent = new Intent(context, settingsActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
