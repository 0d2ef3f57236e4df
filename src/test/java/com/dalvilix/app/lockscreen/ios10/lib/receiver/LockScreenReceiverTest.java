/*
 * Calls LockScreenReceiver.onReceive directly with broadcast intents under Robolectric. Each test
 * then checks, through the application's shadow, which activities and services were started and
 * which receivers were registered. lockActive writes the lock flag to preferences before the
 * broadcasts that depend on it. Each getNextStarted call removes one queued intent, so the checks
 * follow the order of starts.
 */
package com.dalvilix.app.lockscreen.ios10.lib.receiver;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenReceiverTest {

    private Application app;
    private final LockScreenReceiver receiver = new LockScreenReceiver();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void lockActive(boolean active) {
        PreferenceUtil.saveBooleanInSharedPreferences(app, PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, active);
    }

    /**
     * The extra defaults to false in the read, so a lock screen started without extra_lock fails
     * this check.
     */
    private void assertLockScreenStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_lock", false));
    }

    private void assertServiceStarted() {
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffStartsTheLockScreenOnlyWhenTheLockIsActive() {
        // Before the flag is saved as active, screen off must start no activity at all.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());

        lockActive(true);
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertLockScreenStarted();
        // lockAfterCall is a static field of LockScreenService, which a locking screen off is
        // expected to set.
        assertTrue(LockScreenService.lockAfterCall);
    }

    @Test
    public void screenOnListensForConnectivityUntilScreenOff() {
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // Only the first receiver registered for CONNECTIVITY_ACTION is checked, and it must be a
        // NetworkChangeReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0) instanceof NetworkChangeReceiver);

        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off must then unregister it, leaving no receiver for the action.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void bootStartsServiceAndLockScreenPackageReplacedStartsService() {
        lockActive(true);
        // Started services and started activities are queued separately, so these two checks do
        // not depend on which one the receiver starts first.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertServiceStarted();
        assertLockScreenStarted();

        // The package-replaced action is given as a literal string, and it is expected to start
        // the service again.
        receiver.onReceive(app, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        assertServiceStarted();
    }
}
