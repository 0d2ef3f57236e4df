/*
 * Tests LockScreenService. On create, it registers LockScreenReceiver for screen off and on and a
 * phone-state listener. When the stabilise preference is on, it also runs in the foreground with a
 * notification that opens ActivityLockScreen with extra_lock true. Destroying it undoes these
 * steps. With lockAfterCall set, a ringing call starts the lock screen with extra_lock false and
 * drops the screen-off receiver; going idle starts it with true and registers the receiver again.
 * An outgoing call clears the flag without relocking. Signal strength is broadcast as a level from
 * 1 to 5.
 */
package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.receiver.LockScreenReceiver;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // lockAfterCall is static and outlives each service instance, so it is reset to keep one
        // test's setting from leaking into the next.
        LockScreenService.lockAfterCall = false;
    }

    /**
     * True when any registered receiver matches the action.
     */
    private boolean receiverFor(String action) {
        return !shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    @Test
    public void startRegistersAndGoesForegroundStopUndoesIt() {
        PreferenceUtil.saveBooleanInSharedPreferences(app, PreferenceUtil.KEY_LOCKSCREEN_STABILISE, true);
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();

        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).get(0) instanceof LockScreenReceiver);
        assertTrue(receiverFor(Intent.ACTION_SCREEN_ON));
        // A non-null listener means the service registered for phone-state callbacks.
        assertTrue(telephony.getListener() != null);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.drawable.app_notification_lock, notification.getSmallIcon().getResId());
        // The intent saved inside the notification's content PendingIntent, which is what a tap
        // would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityLockScreen.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("extra_lock", false));

        // Destroying the service unregisters its receivers and takes it out of the foreground.
        controller.destroy();
        assertFalse(receiverFor(Intent.ACTION_SCREEN_OFF));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // a call after the stop no longer reaches the service's phone listener
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // In ringingRemovesTheLockAndIdleBringsItBack, idle registers the screen-off receiver
        // again; here it stays absent, so the stopped service's listener did not react.
        assertFalse(receiverFor(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void withoutStabiliserItStaysInTheBackground() {
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();
        // Without the stabilise preference, startForeground is never called, so no foreground
        // notification exists.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    /**
     * Takes the next started activity and requires that it is the lock screen. A null here fails
     * on getComponent.
     */
    private Intent nextLockScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLockScreen.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void ringingRemovesTheLockAndIdleBringsItBack() {
        Robolectric.buildService(LockScreenService.class).create();
        // Set after create; the phone listener only acts on calls while this flag is on.
        LockScreenService.setLockAfterCall(true);

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // The default passed is true, the opposite of the expected value, so a missing extra fails
        // the assertion.
        assertFalse(nextLockScreen().getBooleanExtra("extra_lock", true));
        assertFalse(receiverFor(Intent.ACTION_SCREEN_OFF));

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(nextLockScreen().getBooleanExtra("extra_lock", false));
        assertTrue(receiverFor(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void anOutgoingCallDoesNotRelock() {
        Robolectric.buildService(LockScreenService.class).create();
        LockScreenService.setLockAfterCall(true);

        // Offhook with no ringing first is an outgoing call.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(LockScreenService.lockAfterCall);
    }

    @Test
    public void signalStrengthIsBroadcastAsALevelFromOneToFive() {
        Robolectric.buildService(LockScreenService.class).create();
        // rsrp -90 dBm is a good LTE signal: level 3 of 0..4
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build();
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build());

        // The last broadcast sent is the one the signal change produced.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.dalvilix.app.lockscreen.ios10.ACTION_SIGNAL_STATE", sent.getAction());
        // Level 3 on the 0..4 scale is sent as 3 + 1 = 4, which gives the 1..5 range.
        assertEquals(4, sent.getIntExtra("com.dalvilix.app.lockscreen.ios10.EXTRA_SIGNAL_STATE", 0));
    }
}
