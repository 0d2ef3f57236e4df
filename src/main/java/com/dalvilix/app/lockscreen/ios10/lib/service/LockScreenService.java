/*
 * Runs in the background to keep the custom lock screen in place. On create it disables the system
 * keyguard, registers LockScreenReceiver for screen on and off broadcasts, and listens to call
 * state and signal strength through a single TelephonyManager listener. While a call is active the
 * screen receiver is unregistered. When the phone returns to idle the receiver is registered again
 * and, if lockAfterCall is set, the lock screen activity is started. Each signal change is reduced
 * to a level from 1 to 5 and broadcast with Constants.ACTION_SIGNAL_STATE. When the stabilise
 * preference is on, the service runs in the foreground with an ongoing notification. onDestroy
 * undoes the listener, the receiver, the keyguard state and the foreground state.
 */
package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.receiver.LockScreenReceiver;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import java.util.List;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

/**
 * Class that controls the whole lock screen service
 *
 */

public class LockScreenService extends Service {

    /**
     * A tracker for calls
     */
    public static boolean lockAfterCall = false;
    /**
     * Log tag for this class
     */
    private static String TAG = "LockScreenService";
    /**
     * Registered in onCreate for screen on and off, and unregistered while a call is active. On
     * idle it is re-registered for screen off only; onDestroy unregisters it again.
     */
    BroadcastReceiver mReceiver;
    Intent myIntent;


    /**
     * Application context taken in onCreate, used for preferences, resources and the notification.
     */
    private Context mContext;
    private TelephonyManager telephonyManager;
    /**
     * A single listener instance, so onDestroy can unsubscribe the same object with LISTEN_NONE.
     */
    private final PhoneStateListener phoneStateListener = new LockScreenPhoneStateListener();
    /** The lock that disabled the keyguard; only it can enable the keyguard again. */
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Indexed by the value of TelephonyManager.getNetworkType, for logging only. A type past the
     * last entry throws ArrayIndexOutOfBoundsException, which the logging code catches.
     */
    String cellTypes [] = {
            "UNKNOWN",
            "GPRS",
            "EDGE",
            "UMTS",
            "CDMA",
            "EVDO_0",
            "EVDO_A",
            "1xRTT",
            "HSDPA",
            "HSUPA",
            "HSPA",
            "IDEN",
            "EVDO_B",
            "LTE",
            "EHRPD",
            "HSPAP",
            "GSM",
            "SCDMA",
            "IWLAN"
    };

    @Override
    public IBinder onBind(Intent intent) {

        myIntent = intent;

        // Returning null means the service accepts no bindings; it runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {

        try {
            KeyguardManager manager = (KeyguardManager) this.getSystemService(
                    Context.KEYGUARD_SERVICE);
            // The same lock object must later call reenableKeyguard. A failure here is only
            // printed, which can leave keyguardLock null.
            keyguardLock = manager
                    .newKeyguardLock("IN");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mContext = this.getApplicationContext();

        /* Broadcast Receiver to detect when screen goes on or off */
        mReceiver = new LockScreenReceiver();

        final IntentFilter theFilter = new IntentFilter();

        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Registered on the service itself, so it must be removed through this service's
        // unregisterReceiver.
        this.registerReceiver(mReceiver, theFilter);

        /** Handle incoming calls and signal strength changes */
        telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Both event types are delivered to the one listener, with the flags OR-ed into a single
        // mask.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_CALL_STATE);

        // If desired, set this service to run
        // all the time in the foreground using
        // the status bar to show the running service
        if (PreferenceUtil.readBooleanFromMultiSharedPreferences(mContext,
                PreferenceUtil.KEY_LOCKSCREEN_STABILISE)) {
            // The stabilise flag is read only at creation; changing the preference later has no
            // effect until the service is created again.
            createNotification();
        }

        Toast.makeText(this, "Lock screen service started", Toast.LENGTH_SHORT)
                .show();
        Log.i(TAG, "Lock screen service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Stops both telephony callbacks first, so no call-state change can re-register the
        // receiver during teardown.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mReceiver != null) {
            this.safelyUnregisterReceiver(mReceiver);
            try {
                // Runs only when mReceiver is non-null, which holds after onCreate. If onCreate
                // failed and left keyguardLock null, this throws and the exception is caught,
                // which also skips stopForeground.
                keyguardLock.reenableKeyguard();
                stopForeground(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
        Toast.makeText(this, "Lock screen service stopped",
                Toast.LENGTH_SHORT).show();
        Log.i(TAG, "Lock screen service stopped");
    }

    /**
     * A static flag shared with the listener, which reads it on ringing and on idle to decide
     * whether to start the lock screen activity.
     */
    public static void setLockAfterCall(boolean lockAfterCall) {
        Log.i(TAG, "Call : Lock after a call " + lockAfterCall);
        LockScreenService.lockAfterCall = lockAfterCall;
    }

    /**
     * Unregisters the broadcast receiver, logging any exception thrown
     */
    private void safelyUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            // Throws IllegalArgumentException if the receiver is not registered, e.g. a second
            // unregister after a call has already removed it. The exception is logged, not
            // rethrown.
            this.unregisterReceiver(receiver);
            Log.i(TAG, "Lock screen receiver unregistered");
        } catch (Exception e) {
            Log.e(TAG, "UnregisterReceiver has thrown an exception");
            Log.e(TAG, e.getMessage());
        }
    }

    private void createNotification() {


        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher);

        // Tapping the notification opens ActivityLockScreen with the lock extra set. NEW_TASK is
        // required to start an activity from a service context. SINGLE_TOP with CLEAR_TOP reuses
        // an instance already at the top instead of stacking a new one.
        Intent startActivityIntent = new Intent(mContext, ActivityLockScreen.class);
        startActivityIntent.putExtra(Constants.KEY_INTENT_EXTRA_LOCK, true);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 and no flags, so a later call with an equal intent returns the same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, startActivityIntent, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(
                getString(R.string
                        .app_name))
                .setContentText(
                        getString(R.string
                                .notification_content_stable))
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.app_notification_lock);


        mBuilder.setContentIntent(pi);
        // Moves the service into the foreground under a fixed id; onDestroy removes the
        // notification with stopForeground(true).
        startForeground(Constants.NOTIFICATION_ID_LOCK, mBuilder.build());

    }


    /**
     * Both handlers are synchronized on the listener, so only one callback at a time updates its
     * fields.
     */
    private final class LockScreenPhoneStateListener extends PhoneStateListener {

        /**
         * These are working values for the oldest, GSM-only path. level starts at 2, the fallback
         * used whenever the signal cannot be read.
         */
        private int signalPercent = 0;
        private int gsmAsu = 0;
        private int level = 2;
        /**
         * True from the first ringing or off-hook event until idle, so repeated events within one
         * call run their actions only once.
         */
        private boolean calling = false;

        @Override
        public synchronized void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // called when someone is ringing to this phone
                    Log.i(TAG, "Call status changed to CALL_STATE_RINGING");
                    if (!calling) {
                        calling = true;

                        // A ringing call with lockAfterCall set starts the lock screen activity
                        // with false as the last argument; idle later starts it with true.
                        if (lockAfterCall) {
                            Dispatcher.startLockScreenActivity(
                                    ActivityLockScreen.class, LockScreenService.this,
                                    false);
                        }

                        safelyUnregisterReceiver(mReceiver);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(TAG, "Call status changed to CALL_STATE_OFFHOOK");
                    if (!calling) {
                        calling = true;

                        // This branch is reached without a prior ringing only when a call begins
                        // off-hook, as an outgoing call does. In that case lockAfterCall is
                        // cleared, so the idle branch does not start the lock screen. An answered
                        // incoming call is already calling at this point and keeps its flag.
                        lockAfterCall = false;
                        safelyUnregisterReceiver(mReceiver);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "Call status changed to CALL_STATE_IDLE");
                    // Idle events outside a call are ignored, including the current-state report
                    // delivered when listening starts.
                    if (calling) {
                        calling = false;

                        if (lockAfterCall) {
                            Dispatcher.startLockScreenActivity(
                                    ActivityLockScreen.class, LockScreenService.this,
                                    true);
                        }
                        try {
                            // Re-registers for screen off only, unlike onCreate, which also
                            // listened for screen on. A registration failure is logged.
                            registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                        } catch (Exception e) {
                            Log.i(TAG, "registerReceiver has thrown an exception at [call state changed => CALL_STATE_IDLE]");
                            Log.i(TAG, e.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps the current cell signal to a level from 1 to 5 and broadcasts it
         */
        @Override
        public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            Intent signalChangeIntent = new Intent(
                    Constants.ACTION_SIGNAL_STATE);

            try {
                // getNetworkType can return values outside cellTypes; the exception is caught so
                // that logging never stops the broadcast.
                Log.i(TAG, "Cell type " + cellTypes[telephonyManager.getNetworkType()]);
            } catch (Exception e) {
                Log.e(TAG, "Cell type ERROR - Returned network type is " + telephonyManager.getNetworkType());
            }


            // Picks one of three ways by platform check: SignalStrength.getLevel, the first
            // registered cell from getAllCellInfo, or a GSM ASU percentage.
            if (Utils.checkIsMarshmallow()) {
                try {
                    // getLevel returns 0 to 4, so level spans 1 to 5; e.g. a level of 3 is
                    // broadcast as 4.
                    level = signalStrength.getLevel() + 1;
                } catch (Exception e) {
                    level = 2;
                }
            } else if (Utils.checkIsJellyBeanMR1()) {
                List<CellInfo> infos;
                try {
                    infos = telephonyManager.getAllCellInfo();
                } catch (Exception e) {
                    // A null list skips the loop. After an exception level has just been set to 2,
                    // but a null list returned without an exception leaves level at its previous
                    // value.
                    infos = null;
                    Log.e(TAG, "Cell signal get info exception");
                    e.printStackTrace();
                    level = 2;
                }
                if (infos != null) {
                    boolean foundRegisteredCell = false;
                    for (CellInfo info : infos) {
                        if (info.isRegistered()) {
                            // Only the first registered cell counts. getSignalLevel returns 0 to
                            // 4, or its fallback 2, so the result is 1 to 5, with the fallback
                            // becoming 3.
                            level = getSignalLevel(info) + 1;
                            foundRegisteredCell = true;
                            break;
                        }
                    }
                    // With no registered cell in the list, level falls back to 2.
                    if (!foundRegisteredCell) level = 2;
                }
            } else {
                if (signalStrength.isGsm()) {
                    gsmAsu = signalStrength.getGsmSignalStrength();
                    // 99 means the strength is unknown; it is treated as 0, which gives level 1.
                    gsmAsu = (gsmAsu == 99 ? 0 : gsmAsu);
                    // ASU 0 to 31 is scaled to a percentage, e.g. 15 gives (int)(15/31.0*100) =
                    // 48, which lands in level 3, and 31 gives 100 and level 5. Values above 31
                    // other than 99 exceed 100 and take the final else, level 2.
                    this.signalPercent = (int) ((gsmAsu / 31.0) * 100);
                    if (this.signalPercent <= 20) {
                        level = 1;
                    } else if (this.signalPercent > 20 && this.signalPercent <= 40) {
                        level = 2;
                    } else if (this.signalPercent > 40 && this.signalPercent <= 60) {
                        level = 3;
                    } else if (this.signalPercent > 60 && this.signalPercent <= 80) {
                        level = 4;
                    } else if (this.signalPercent > 80 && this.signalPercent <= 100) {
                        level = 5;
                    } else {
                        level = 2;
                    }
                } else {
                    // Signals that are not GSM on this path are not measured and report level 2.
                    level = 2;
                }
            }

            signalChangeIntent.putExtra(Constants.EXTRA_SIGNAL_STATE, level);

            // Broadcast from the application context on every signal change, even when the level
            // is unchanged.
            getApplicationContext().sendBroadcast(signalChangeIntent);

            Log.i(TAG, "Cell signal strength sent as level " + level);
        }

        /**
         * Returns the signal level reported by the cell, or 2 if it cannot be read
         */
        @SuppressLint("NewApi")
        private int getSignalLevel(CellInfo info) {
            // Stays 2 when the cell type is not matched or reading its strength throws; the caller
            // adds 1 to the result.
            int level = 2;
            try {
                if (info instanceof CellInfoLte) {
                    level = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                    Log.i(TAG, "Cell LTE level " + level);
                } else if (info instanceof CellInfoGsm) {
                    level = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                    Log.i(TAG, "Cell GSM level " + level);
                } else if (Utils.checkIsJellyBeanMR2() && info instanceof CellInfoWcdma) {
                    level = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                    Log.i(TAG, "Cell WCDMA level " + level);
                } else if (info instanceof CellInfoCdma) {
                    level = ((CellInfoCdma) info).getCellSignalStrength().getLevel();
                    Log.i(TAG, "Cell CDMA level " + level);
                } else {
                    Log.i(TAG, "Cell NONE level 2");
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.i(TAG, "Cell signal receive exception");
            }
            return level;
        }

    }

}
