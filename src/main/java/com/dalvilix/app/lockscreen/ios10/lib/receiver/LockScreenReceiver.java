package com.dalvilix.app.lockscreen.ios10.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

/*
    [ LockScreenReceiver ]
 
    This receiver gets triggered on any change in android OS or user action for device screen.
 */

public class LockScreenReceiver extends BroadcastReceiver {

    private final String TAG = "LockScreenReceiver";
    BroadcastReceiver mNetworkReceiver; // Receiver declaration for network state change listening


    @Override
    public void onReceive(Context context, Intent intent) {

        // Determining which action was triggered and doing necessary action with it

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            // When user turn off the device screen, this block of code will be executed

            // Logging action
            Log.i(TAG, "Receiver ACTION_SCREEN_OFF fired");

            // Marking when screen turned off
            LockScreenService.setLockAfterCall(true);


            // Launching lock-screen
            if (isLockScreenActive(context)) {
                // Start the lock screen
                Dispatcher.startLockScreenActivity(ActivityLockScreen.class, context, true);
            }

            // Unregister network state change receiver
            try {
                context.unregisterReceiver(mNetworkReceiver);

                Log.i(TAG, "Network state receiver unregistered");
            } catch (Exception e) {

                Log.e(TAG, "Network state unregister has thrown an exception");
                Log.e(TAG, e.getMessage());

            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            // When user turned on device screen, this block of code will be executed

            // Logging action
            Log.i(TAG, "Receiver ACTION_SCREEN_ON fired");

            // Registering network state change receiver
            mNetworkReceiver = new NetworkChangeReceiver();
            IntentFilter filterNetwork = new IntentFilter();
            filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mNetworkReceiver, filterNetwork);

            Log.i(TAG, "Network state receiver registered");

        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            // This will be executed after OS loaded

            // Showing loading
            Toast.makeText(context, R.string.toast_lock_screen_loading, Toast.LENGTH_LONG).show();


            // Logging action
            Log.i(TAG, "Receiver ACTION_BOOT_COMPLETED fired");

            // Start lock-screen service
            if (isLockScreenActive(context)) {

                // Starting the service
                Log.i(TAG, "Starting lock screen service");

                Dispatcher.startLockScreenService(LockScreenService.class, context);

                Dispatcher.startLockScreenActivity(ActivityLockScreen.class, context, true);

                // Mark that screen turned off
                LockScreenService.setLockAfterCall(true);
            }

        } else if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            // When our app package updated, this block of code will be executed
            Log.i(TAG, "Receiver ACTION_MY_PACKAGE_REPLACED fired");
            // Start lock-screen service
            Dispatcher.startLockScreenService(LockScreenService.class, context);
        }

    }

    private boolean isLockScreenActive(Context context) {
        return PreferenceUtil.readBooleanFromSharedPreferences(context, PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY);
    }
}
