/*
 * Shows a lock screen as a view added straight to the window manager over the keyguard, while
 * subclasses build that view and react to time, date, battery, Wi-Fi, Bluetooth and headset
 * broadcasts routed by the inner receiver. onCreate adds the view, reads the vibration, sound and
 * pattern settings, then hands the launch intent to onNewIntent, which either locks or calls
 * removeLock. removeLock gives unlock feedback or defers to the pattern screen, then finishSelf
 * removes the window, updates the after-call flag, wallpaper and music, and finishes. The receiver
 * is registered in onResume and unregistered in onPause, so hooks fire only while resumed.
 */
package com.dalvilix.app.lockscreen.ios10.lib.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AdsHelper;
import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.util.BlockHomeParams;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.ui.settings.ActivityPatternConfirm;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

public abstract class AbstractLockScreenActivity extends AppCompatActivity {
    private final String TAG = "AbstractLockScreen";
    protected abstract void initNotificationView();

    protected abstract void onBatteryChanged(Intent batteryIntent);

    protected abstract void onWifiStatusChanged(Intent wifiIntent);

    protected abstract void onBluetoothStatusChanged(Intent bluetoothIntent);

    protected abstract void onHeadSetPlugChanged(Intent headsetIntent);

    protected abstract void onDateChanged();

    protected abstract void onTimeChanged();

    protected abstract View prepareLockScreenView();

    /**
     * Created anew on each onResume; null only before the first registration.
     */
    private BroadcastReceiver changesReceiver;

    /**
     * Loaded in loadAds on each resume for non-premium users and shown, if loaded, by finishSelf.
     */
    private InterstitialAd adInterstitialExit;
    private AdsHelper adsHelper;

    private View lockScreenView;
    private WindowManager windowManager;
    /**
     * Guards setUpLock so the first lock intent does its one-time work; removeLock only gives
     * feedback while this is true, and finishSelf clears it.
     */
    private boolean screenLocked;
    private boolean isVibrationEnabled;
    private boolean isUnlockSoundEnabled;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private boolean isPatternEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );


        getLayoutInflater();
        WindowManager.LayoutParams lockWindowParams = BlockHomeParams.getLockWindowParams();
        this.windowManager = (WindowManager) this.
                getApplicationContext().getSystemService(WINDOW_SERVICE);

        // Must return a non-null view: setSystemUiVisibility below and dismissKeyguard dereference
        // it without a check.
        lockScreenView = prepareLockScreenView();

        // The view goes to the window manager rather than the activity content, so finish() alone
        // never removes it; finishSelf or onDestroy has to.
        this.windowManager.addView(lockScreenView, lockWindowParams);

        final int sdkInt = android.os.Build.VERSION.SDK_INT;
        getWindow().getDecorView();
        // Flags depend on SDK: at JELLY_BEAN (16) only navigation is hidden; at 17 and 18 the
        // layout and fullscreen flags are added; from KITKAT (19) immersive sticky is added too,
        // so a swipe reveals the bars only briefly.
        int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (sdkInt > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        lockScreenView.setSystemUiVisibility(visibility);

        isVibrationEnabled = PreferenceUtil.readBooleanFromSharedPreferences(getApplicationContext(),
                PreferenceUtil.KEY_LOCKSCREEN_VIBRATION);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        isUnlockSoundEnabled = PreferenceUtil.readBooleanFromSharedPreferences(getApplicationContext(), PreferenceUtil.KEY_LOCKSCREEN_UNLOCK_SOUND);
        // Plays the unlock sound on a background thread when enabled, with the completion listener
        // taken from Utils; the same block runs again in removeLock.
        if (isUnlockSoundEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer = MediaPlayer.create(AbstractLockScreenActivity.this, R.raw.unlock);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(Utils.releaseWhenPlayed);
                    mediaPlayer.start();
                }
            }).start();
        }

        // Only the stored value 2 switches removeLock to the pattern confirmation screen.
        isPatternEnabled = PreferenceUtil.readIntFromSharedPreferences(getApplicationContext(),
                PreferenceUtil.KEY_SECURITY_TYPE) == 2;
        // Routes the launch intent through the same lock-or-unlock path as later intents, before
        // the subclass sets up its notification view.
        onNewIntent(getIntent());
        initNotificationView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hooks run only between here and onPause; registering a fresh receiver each time pairs
        // with the unregister there.
        registerChangesReceiver();
        // dismissKeyguard narrows the view's flags, so enableImmersiveMode must come after it to
        // restore the full immersive set.
        dismissKeyguard();
        enableImmersiveMode();
        loadAds();
    }

    @Override
    protected void onPause() {
        if (changesReceiver != null) {
            unregisterChangesReceiver();
        }
        super.onPause();
        // Zero resources drop the exit transition, so the lock vanishes without animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A lock destroyed without an unlock (e.g. to be recreated) takes its window with it.
        if (lockScreenView != null && lockScreenView.isShown()) {
            windowManager.removeView(lockScreenView);
        }
        super.onDestroy();
    }

    /**
     * Empty, so the back key cannot close the lock; only removeLock ends it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        dismissKeyguard();
    }

    @Override
    public void onAttachedToWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        dismissKeyguard();
    }

    /**
     * The filter gathers time, date, battery, power, headset, Wi-Fi and Bluetooth actions;
     * ChangesReceiver maps each to a subclass hook.
     */
    protected void registerChangesReceiver() {
        changesReceiver = new ChangesReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // Battery
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // WIFI
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.EXTRA_WIFI_STATE);
        // Bluetooth
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Because the battery broadcast is sticky, registering delivers the current battery state
        // at once, so onBatteryChanged runs right after each resume.
        registerReceiver(changesReceiver, filter);
        Log.i(TAG, "Change receivers registered");
    }

    protected void unregisterChangesReceiver() {
        unregisterReceiver(changesReceiver);
        Log.i(TAG, "Change receivers un-registered");
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(Dispatcher.EXTRA_LOCK, true))
            setUpLock();
        else
            removeLock(true);
    }

    // Locks the screen.
    private void setUpLock() {
        // Keyguard flags are reapplied on every lock intent, but the focus handling and the
        // screenLocked flip happen only once until finishSelf clears the flag.
        dismissKeyguard();

        if (!screenLocked) {
            onWindowFocusChanged(true);
            screenLocked = true;
        }
    }

    // Unlocks the screen and finishes the activity.
    public final void removeLock(boolean incomingcall) {
        // Feedback runs only for a real unlock of a locked screen; with a call or an unlocked
        // screen it goes straight to finishSelf.
        if (screenLocked && !incomingcall) {
            Log.d(TAG, "removeLock: " + isPatternEnabled);
            // In pattern mode this activity still finishes right after starting the confirm
            // screen, passing it the vibration and sound settings instead of using them here.
            if (isPatternEnabled) {
                Intent intent = new Intent(this, ActivityPatternConfirm.class);
                intent.putExtra(Constants.KEY_INTENT_VIBRATE, isVibrationEnabled);
                intent.putExtra(Constants.KEY_INTENT_UNLOCK_SOUND, isUnlockSoundEnabled);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                if (isVibrationEnabled) {
                    vibrator.vibrate(200);
                }
                if (isUnlockSoundEnabled) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mediaPlayer = MediaPlayer.create(AbstractLockScreenActivity.this, R.raw.unlock);
                            mediaPlayer.setLooping(false);
                            mediaPlayer.setOnCompletionListener(Utils.releaseWhenPlayed);
                            mediaPlayer.start();
                        }
                    }).start();
                }
            }
        }
        finishSelf(incomingcall);
    }

    private void finishSelf(boolean incomingCall) {
        // The exit ad needs all of: no premium, no call, and more than five unlocks, so a count of
        // 5 shows nothing and 6 shows it if the ad has finished loading.
        if(!MainApplication.isPremium && !incomingCall && Utils.getUnlockCount(this) > 5) {
            if (adInterstitialExit != null && adInterstitialExit.isLoaded()) {
                Log.i(TAG, "Displaying unlock ad");
                adInterstitialExit.show();
            }
        }
        lockScreenView.setSystemUiVisibility(0);
        // After this removal isShown turns false, so onDestroy does not remove the view a second
        // time.
        if (lockScreenView != null && lockScreenView.isShown()) {
            windowManager.removeView(lockScreenView);
        }
        screenLocked = false;
        // The after-call flag stays true only if it was already true and this is a call: true with
        // a call keeps true, true without a call clears it, and false stays false.
        if (LockScreenService.lockAfterCall) {
            if (incomingCall) {
                LockScreenService.setLockAfterCall(true);
            } else {
                LockScreenService.setLockAfterCall(false);
            }
        } else {
            LockScreenService.setLockAfterCall(false);
        }
        int wallpaperType = PreferenceUtil.readIntFromSharedPreferences(getApplicationContext(),
                PreferenceUtil.KEY_WALLPAPER_TYPE);
        // With the random type, a new wallpaper is set through Utils on each unlock.
        if (wallpaperType == Constants.WALLPAPER_TYPE_RANDOM) {
            Utils.setRandomWallpaper(getApplicationContext());
        }
        int musicPlayerType = PreferenceUtil.readIntFromSharedPreferences(getApplicationContext(), PreferenceUtil.KEY_MUSIC_PLAYER);
        // A disabled player stops the service; any exception is printed so the unlock still
        // reaches finish.
        if (musicPlayerType == Constants.MUSIC_PLAYER_DISABLED) {
            try {
                stopService(new Intent(getApplicationContext(), MusicPlayerService.class));
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (MusicPlayerService.isPlaying()) {
                if (incomingCall) {
                    // For a call, autoPlay is set before playPause, so the music resumes when the
                    // lock comes back after the call.
                    MusicPlayerService.autoPlay = true;
                    MusicPlayerService.playPause();
                } else if (!PreferenceUtil.readBooleanFromSharedPreferences(getApplicationContext(), PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK)) {
                    MusicPlayerService.playPause();
                }
            }
        }

        finish();
    }

    /**
     * Sets the full immersive flag set on the lock view; onResume calls it after dismissKeyguard,
     * whose narrower flags it replaces.
     */
    private void enableImmersiveMode() {
        lockScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Dismiss the keyguard.
    private synchronized void dismissKeyguard() {
        // Replaces the view's flags with just layout-stable and hide-navigation, dropping
        // fullscreen and immersive until enableImmersiveMode runs; the window flags go to the
        // activity's own window, not the lock view's.
        lockScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Premium users never build an AdsHelper, so adInterstitialExit stays unset; otherwise a new
     * helper and interstitial replace the old ones on every resume.
     */
    private void loadAds() {
        if (!MainApplication.isPremium) {
            adsHelper = new AdsHelper(this);
            adInterstitialExit = adsHelper.loadInterstitialAd(getString(R.string.ad_unit_id_interstitial_exit), true);
        }
    }

    /**
     * Inner, not static, so it can call the activity's abstract hooks: three time actions go to
     * onTimeChanged, three battery and power actions pass their intent to onBatteryChanged, the
     * Wi-Fi actions go to onWifiStatusChanged, and SCREEN_ON matches but does nothing.
     */
    private final class ChangesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                Log.i(TAG, "Time ACTION_TIME_CHANGED sent");
                onTimeChanged();
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                Log.i(TAG, "Time ACTION_TIME_TICK sent");
                onTimeChanged();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                Log.i(TAG, "Time ACTION_TIMEZONE_CHANGED sent");
                onTimeChanged();
            } else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                Log.i(TAG, "Date ACTION_DATE_CHANGED sent");
                onDateChanged();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                Log.i(TAG, "Battery ACTION_BATTERY_CHANGED sent");
                onBatteryChanged(intent);
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "Battery ACTION_POWER_CONNECTED sent");
                onBatteryChanged(intent);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "Battery ACTION_POWER_DISCONNECTED sent");
                onBatteryChanged(intent);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "WiFi NETWORK_STATE_CHANGED_ACTION sent");
                onWifiStatusChanged(intent);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "WiFi WIFI_STATE_CHANGED_ACTION sent");
                onWifiStatusChanged(intent);
            } else if (action.equals(WifiManager.EXTRA_WIFI_STATE)) {
                Log.i(TAG, "WiFi EXTRA_WIFI_STATE sent");
                onWifiStatusChanged(intent);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.i(TAG, "Bluetooth STATE_CHANGED sent");
                onBluetoothStatusChanged(intent);
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.i(TAG, "Intent ACTION_HEADSET_PLUG sent");
                onHeadSetPlugChanged(intent);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            }
        }
    }
}
