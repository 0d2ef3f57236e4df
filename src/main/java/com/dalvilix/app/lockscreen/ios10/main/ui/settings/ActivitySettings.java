/*
 * Lets the user configure the lock screen. Each choice is stored through PreferenceUtil, and the
 * lock screen and music services are started or stopped through Dispatcher. onCreate binds views,
 * writes defaults on the first launch and decides whether to start the lock service. onResume
 * reloads ads, rebinds the notification rows and calls loadSettingStatus, which sets every switch
 * and status label from storage. Clicks go through onClick, which either saves a value at once or
 * opens a dialog whose callback saves it; choices that need another screen or a runtime permission
 * finish in onActivityResult or onRequestPermissionsResult. Several stored integers are also
 * indexes into string arrays, so they must stay within those arrays' bounds.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AdsHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AnalyticHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.BitmapHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.DialogHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.lib.runnables.UpdateRunnable;
import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.lib.util.GetPermission;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.ui.adapter.MaterialDialogListAdapter;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusOneButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

/**
 * Registers itself as both the click listener and the checked-change listener. For a SwitchCompat,
 * a click toggles the state before onClick runs, so onClick reads the new state with isChecked().
 * onCheckedChanged fires on every state change, including calls to setChecked from code, but it
 * only acts on the lock switch.
 */
public class ActivitySettings extends BaseActivitySettings implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Log tag for the service restart and activity-result messages.
	 */
	private final String TAG = "SettingsActivity";

	/**
	 * Application context, set in onCreate and used for preferences, services, permission checks
	 * and snackbars. Dialogs, activity launches and permission requests use ActivitySettings.this
	 * instead, because those need an activity.
	 */
	private Context mContext;

	/**
	 * Handler created in onCreate on the main thread. Its only use is delaying the update check in
	 * firstTimeInit by 3000 ms.
	 */
	private Handler mHandler;

	/**
	 * Layout that most snackbars are anchored to, bound from R.id.mainLayout. The permission and
	 * overlay handlers look up the same id again.
	 */
	private View snackBase;
	/**
	 * Rows shown or hidden by the security type, the notification type and the time format;
	 * loadSettingStatus and the dialog callbacks switch their visibility.
	 */
	private RelativeLayout wrapperSecurityPin, wrapperSecurityPattern, wrapperNotificationSelected, wrapperTimeAmPm;
	/**
	 * The +1 button is initialized with the app URL in every onResume rather than in onCreate.
	 */
	private PlusOneButton settingPlusOne;
	/**
	 * Groups of sub-settings, hidden while notifications or the music player are disabled.
	 */
	private LinearLayout wrapperNotificationSettings, wrapperMusicPlayerSettings;

	/**
	 * Row labels the user taps, and the status labels beside them. The five notification labels
	 * are bound in setUpNotificationListenerPermission rather than onCreate, so they stay null
	 * until the first onResume.
	 */
	private TextView textDisableSystemLock, textDisableSystemLockStatus, textNotification,
			textFontColorChange, textFontColorStatus, textFontSizeChange, textFontSizeStatus, textFontTypeChange, textFontTypeStatus,
			textNotificationType, textUnlockTextChange, textUnlockTextStatus, textWallpaperChange,
			textWallpaperChangeType, textCustomCarrier, textCustomCarrierStatus, textSecurityTypeChange, textSecurityTypeStatus,
			textSecurityTypePin, textNotificationStyle, textNotificationStyleStatus,
			textSecurityTypePattern, textMusicPlayer, textMusicPlayerType, textNotificationSelected, textRemoveAds, textTimeFormatChange,
			textTimeFormatStatus, textRateApp, textLikeOnFb, textEmailUs, textOtherApps, textExit;

	/**
	 * Most of these switches mirror a boolean preference: loadSettingStatus sets them from storage
	 * and onClick writes them back. The lock switch is set only in onCreate and grantOverlayDraw.
	 */
	private SwitchCompat switchActivateLock, switchActivateAlarm, switchActivateVibration,
			switchNotificationBlur, switchNotificationScreenOn, switchUnlockSound, switchUnlockTextDisplay, switchActivateStabiliser,
			switchShowBatteryIcon, switchShowBatteryPercentage, switchDisplayAirPlaneMode, switchDisplayCell,
			switchDisplayRing, switchDisplayWifi, switchDisplayBrightness, switchDisplayFlash, switchDisplayBluetooth,
	switchMusicPlayAfterUnlock, switchMusicPlayerFullScreenAlbum, switchTimeAmPm;

	/**
	 * Preview button; bringToFront in onCreate keeps it drawn above its sibling views.
	 */
	private FloatingActionButton fabPreview;

	/**
	 * Both interstitials are assigned only by loadAds, which skips premium users, so every use
	 * first checks for null.
	 */
	private InterstitialAd adInterstitial, adInterstitialExit;
	/**
	 * Replaced by a new instance on each loadAds call. It loads the banner and returns the two
	 * interstitials.
	 */
	private AdsHelper adsHelper;

	/**
	 * Time of the last back press that only showed the exit hint. It is zero until the first
	 * press, so the first press never exits.
	 */
	private long appExitTime;
	/**
	 * Analytics tracker assigned at the end of onCreate. onStart and onStop always run after
	 * onCreate, so it is set whenever they use it.
	 */
	private Tracker mTracker;

	/**
	 * The order in this method matters. isPremium is refreshed before anything reads it.
	 * firstTimeInit writes defaults before the lock flag is read. The service starts only when
	 * that flag is true.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_TRANSLUCENT_STATUS makes the status bar translucent, so the content layout extends
		// beneath it.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_settings_main);
		mContext = getApplicationContext();
		mHandler = new Handler();

		// Stored in the static field so this screen, its dialogs and loadAds share one premium
		// answer. It must be set before loadSettingStatus and the first onResume read it.
		MainApplication.isPremium = Utils.isPremium(mContext);

		fabPreview = (FloatingActionButton) findViewById(R.id.fabPreview);
		fabPreview.setOnClickListener(this);
		fabPreview.bringToFront();

		snackBase = findViewById(R.id.mainLayout);

		switchActivateLock = (SwitchCompat) findViewById(R.id.switchActivateLockscreen);
		switchActivateLock.setOnCheckedChangeListener(this);
		// The lock switch has both listeners. onCheckedChanged only shows an interstitial, while
		// onClick does the real activate or deactivate work.
		switchActivateLock.setOnClickListener(this);

		switchActivateStabiliser = (SwitchCompat) findViewById(R.id.switchActivateStabiliser);
		switchActivateStabiliser.setOnClickListener(this);

		textDisableSystemLock = (TextView) findViewById(R.id.textSystemLock);
		textDisableSystemLockStatus = (TextView) findViewById(R.id.textSystemLockStatus);
		textDisableSystemLock.setOnClickListener(this);

		switchActivateAlarm = (SwitchCompat) findViewById(R.id.switchActivateAlarm);
		switchActivateAlarm.setOnCheckedChangeListener(this);
		switchActivateAlarm.setOnClickListener(this);

		switchActivateVibration = (SwitchCompat) findViewById(R.id.switchVibrate);
		switchActivateVibration.setOnCheckedChangeListener(this);
		switchActivateVibration.setOnClickListener(this);

		switchUnlockSound = (SwitchCompat) findViewById(R.id.switchUnlockSound);
		switchUnlockSound.setOnCheckedChangeListener(this);
		switchUnlockSound.setOnClickListener(this);

		switchNotificationBlur = (SwitchCompat) findViewById(R.id.switchNotificationBlur);
		switchNotificationBlur.setOnCheckedChangeListener(this);
		switchNotificationBlur.setOnClickListener(this);

		switchNotificationScreenOn = (SwitchCompat) findViewById(R.id.switchNotificationScreenOn);
		switchNotificationScreenOn.setOnCheckedChangeListener(this);
		switchNotificationScreenOn.setOnClickListener(this);

		wrapperNotificationSettings = (LinearLayout) findViewById(R.id.notification_items_settings_wrapper);

		textMusicPlayer = (TextView) findViewById(R.id.textMusicPlayerSelect);
		textMusicPlayer.setOnClickListener(this);

		textMusicPlayerType = (TextView) findViewById(R.id.textMusicPlayerType);

		switchMusicPlayAfterUnlock = (SwitchCompat) findViewById(R.id.switchMusicPlayerPlayBackground);
		switchMusicPlayAfterUnlock.setOnClickListener(this);

		switchMusicPlayerFullScreenAlbum = (SwitchCompat) findViewById(R.id.switchMusicPlayerFullScreenAlbum);
		switchMusicPlayerFullScreenAlbum.setOnClickListener(this);

		wrapperMusicPlayerSettings = (LinearLayout) findViewById(R.id.music_player_settings_wrapper);

		textTimeFormatChange = (TextView) findViewById(R.id.textDateTimeFormatChange);
		textTimeFormatStatus = (TextView) findViewById(R.id.textDateTimeFormatStatus);
		textTimeFormatChange.setOnClickListener(this);

		switchTimeAmPm = (SwitchCompat) findViewById(R.id.switchTimeAmPm);
		switchTimeAmPm.setOnClickListener(this);
		wrapperTimeAmPm = (RelativeLayout) findViewById(R.id.date_time_ampm_wrapper);

		textFontColorChange = (TextView) findViewById(R.id.textFontColorChange);
		textFontColorStatus = (TextView) findViewById(R.id.textFontColorStatus);
		textFontColorChange.setOnClickListener(this);

		textFontSizeChange = (TextView) findViewById(R.id.textFontSizeChange);
		textFontSizeStatus = (TextView) findViewById(R.id.textFontSizeStatus);
		textFontSizeChange.setOnClickListener(this);

		textFontTypeChange = (TextView) findViewById(R.id.textFontTypeChange);
		textFontTypeStatus = (TextView) findViewById(R.id.textFontTypeStatus);
		textFontTypeChange.setOnClickListener(this);

		textWallpaperChange = (TextView) findViewById(R.id.textChangeWallpaper);
		textWallpaperChange.setOnClickListener(this);
		textWallpaperChangeType = (TextView) findViewById(R.id.textChangeWallpaperStatus);

		// Customize Carrier Text
		textCustomCarrier = (TextView) findViewById(R.id.textCustomCarrier);
		textCustomCarrier.setOnClickListener(this);
		textCustomCarrierStatus = (TextView) findViewById(R.id.textCustomCarrierStatus);

		// Customize Unlock Text
		textUnlockTextChange = (TextView) findViewById(R.id.textUnlockText);
		textUnlockTextStatus = (TextView) findViewById(R.id.textUnlockTextStatus);
		textUnlockTextChange.setOnClickListener(this);

		switchUnlockTextDisplay = (SwitchCompat) findViewById(R.id.switchUnlockTextDisplay);
		switchUnlockTextDisplay.setOnClickListener(this);

		// Security
		textSecurityTypeChange = (TextView) findViewById(R.id.textSecurityType);
		textSecurityTypeStatus = (TextView) findViewById(R.id.security_type_status);
		textSecurityTypeChange.setOnClickListener(this);

		wrapperSecurityPin = (RelativeLayout) findViewById(R.id.security_type_pin_wrapper);
		textSecurityTypePin = (TextView) findViewById(R.id.textSecurityTypePin);
		textSecurityTypePin.setOnClickListener(this);

		wrapperSecurityPattern = (RelativeLayout) findViewById(R.id.security_type_pattern_wrapper);
		textSecurityTypePattern = (TextView) findViewById(R.id.textSecurityTypePattern);
		textSecurityTypePattern.setOnClickListener(this);

		// Status info
		switchShowBatteryIcon = (SwitchCompat) findViewById(R.id.switchShowBatteryIcon);
		switchShowBatteryIcon.setOnClickListener(this);

		switchShowBatteryPercentage = (SwitchCompat) findViewById(R.id.switchShowBatteryPercentage);
		switchShowBatteryPercentage.setOnClickListener(this);

		switchDisplayCell = (SwitchCompat) findViewById(R.id.switchShowCellInfo);
		switchDisplayCell.setOnCheckedChangeListener(this);
		switchDisplayCell.setOnClickListener(this);

		switchDisplayAirPlaneMode = (SwitchCompat) findViewById(R.id.switchShowAirplaneInfo);
		switchDisplayAirPlaneMode.setOnCheckedChangeListener(this);
		switchDisplayAirPlaneMode.setOnClickListener(this);

		switchDisplayWifi = (SwitchCompat) findViewById(R.id.switchShowWifiInfo);
		switchDisplayWifi.setOnCheckedChangeListener(this);
		switchDisplayWifi.setOnClickListener(this);

		switchDisplayBluetooth = (SwitchCompat) findViewById(R.id.switchShowBluetoothInfo);
		switchDisplayBluetooth.setOnCheckedChangeListener(this);
		switchDisplayBluetooth.setOnClickListener(this);

		switchDisplayRing = (SwitchCompat) findViewById(R.id.switchShowRingInfo);
		switchDisplayRing.setOnCheckedChangeListener(this);
		switchDisplayRing.setOnClickListener(this);

		switchDisplayBrightness = (SwitchCompat) findViewById(R.id.switchShowBrightnessInfo);
		switchDisplayBrightness.setOnCheckedChangeListener(this);
		switchDisplayBrightness.setOnClickListener(this);

		switchDisplayFlash = (SwitchCompat) findViewById(R.id.switchShowFlashInfo);
		switchDisplayFlash.setOnCheckedChangeListener(this);
		switchDisplayFlash.setOnClickListener(this);

		settingPlusOne = (PlusOneButton) findViewById(R.id.settings_google_plus_app_button);

		textRemoveAds = (TextView) findViewById(R.id.textPurchasePremium);
		textRemoveAds.setOnClickListener(this);

		textRateApp = (TextView) findViewById(R.id.textSettingsRate);
		textRateApp.setOnClickListener(this);

		textLikeOnFb = (TextView) findViewById(R.id.textSettingsLikeUs);
		textLikeOnFb.setOnClickListener(this);

		textEmailUs = (TextView) findViewById(R.id.textSettingsEmailUs);
		textEmailUs.setOnClickListener(this);

		textOtherApps = (TextView) findViewById(R.id.textSettingsOtherApps);
		textOtherApps.setOnClickListener(this);

		textExit = (TextView) findViewById(R.id.textSettingsExit);
		textExit.setOnClickListener(this);

		// Must run before the lock flag is read below, because on the first launch it is what
		// writes that flag.
		firstTimeInit();

		// Start service
		boolean isLockEnabled = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, false);
		// On later launches this restarts the lock service whenever the user left it active. On a
		// fresh install the value chosen by firstTimeInit decides.
		if (isLockEnabled) {
			Dispatcher.startLockScreenService(LockScreenService.class, mContext);
		}
		// Setting the switch from code fires onCheckedChanged. No ad can show here, because
		// adInterstitial is only loaded later, in onResume.
		switchActivateLock.setChecked(isLockEnabled);

		// Sets switches and labels once now. onResume repeats this so values changed while the
		// activity was stopped appear on return.
		loadSettingStatus();

		mTracker = AnalyticHelper.getDefaultTracker(this);
	} // onCreate Ends

	@Override protected void onStart() {
		super.onStart();
		// Sends a screen view hit each time the screen becomes visible. onStop sends the matching
		// end hit.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override public void onResume() {
		super.onResume();
		// Ads reload on every resume, replacing the previous AdsHelper and both interstitial
		// instances.
		loadAds();
		// Rebinds the +1 button to the app URL on every resume. The empty-string concatenation
		// turns the returned value into a String.
		settingPlusOne.initialize("" + Utils.getAppUrl(mContext), Constants.PLUS_ONE_REQUEST_CODE);
		// Rebinds the notification rows and rechecks listener access, because the user may grant
		// or revoke it in system settings while this screen is stopped.
		setUpNotificationListenerPermission();
		// Runs after the notification setup, so its rule (any stored type other than 0 shows the
		// group) decides the final visibility of wrapperNotificationSettings.
		loadSettingStatus();
	}

	@Override protected void onStop() {
		super.onStop();
		// Builds a screen view hit and adds "&sc" = "end", the measurement protocol parameter that
		// closes the analytics session opened by the onStart hit.
		Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
		hit.put("&sc", "end");
		mTracker.send(hit);
	}

	/**
	 * Double-press exit: a press within 2000 ms of the last hint exits. Example: a hint at t=10000
	 * ms sets the window to 12000. A press at 11500 passes, since 12000 > 11500. A press at 12500
	 * only shows the hint again and restarts the window.
	 */
	@Override public void onBackPressed() {
		if (appExitTime + 2000L > System.currentTimeMillis()) {
			// exitWithAds finishes, at once or when the exit ad is closed.
			exitWithAds();
		} else {
			Toast.makeText(ActivitySettings.this, getString(R.string.app_exit_click), Toast.LENGTH_SHORT).show();
			appExitTime = System.currentTimeMillis();
		}
	}

	/**
	 * Looks the notification views up again and reattaches their listeners on every call, then
	 * shows the stored notification type and style. Without listener access, the stored type is
	 * forced to disabled, so storage matches what the device allows.
	 */
	private void setUpNotificationListenerPermission() {
		boolean isPermissionGranted = GetPermission.isNotificationPermissionGranted(mContext);

		textNotification = (TextView) findViewById(R.id.textNotification);
		textNotificationType = (TextView) findViewById(R.id.textNotificationType);
		textNotification.setOnClickListener(this);

		textNotificationStyle = (TextView) findViewById(R.id.textNotificationStyle);
		textNotificationStyleStatus = (TextView) findViewById(R.id.textNotificationStyleStatus);
		textNotificationStyle.setOnClickListener(this);

		wrapperNotificationSelected = (RelativeLayout) findViewById(R.id.notification_items_selected_wrapper);
		textNotificationSelected = (TextView) findViewById(R.id.textNotificationSelected);
		textNotificationSelected.setOnClickListener(this);

		if (isPermissionGranted) {
			// Read with no default, so an unset key takes whatever PreferenceUtil returns. A value
			// matching no case leaves the label and rows unchanged.
			int notificationType = PreferenceUtil.readIntFromSharedPreferences(mContext,
					PreferenceUtil.KEY_NOTIFICATION_TYPE);
			switch (notificationType) {
				case Constants.KEY_NOTIFICATION_TYPE_DISABLED:
					textNotificationType.setText("DISABLED");
					wrapperNotificationSettings.setVisibility(View.GONE);
					break;
				case Constants.KEY_NOTIFICATION_TYPE_ALL:
					textNotificationType.setText("ALL");
					// ALL and ALL_BUT_ONGOING hide the selected-apps row. Only SELECTED shows it,
					// since only that type uses the per-app list.
					wrapperNotificationSelected.setVisibility(View.GONE);
					wrapperNotificationSettings.setVisibility(View.VISIBLE);
					break;
				case Constants.KEY_NOTIFICATION_TYPE_ALL_BUT_ONGOING:
					textNotificationType.setText("ALL (EXCEPT ON-GOING)");
					wrapperNotificationSelected.setVisibility(View.GONE);
					wrapperNotificationSettings.setVisibility(View.VISIBLE);
					break;
				case Constants.KEY_NOTIFICATION_TYPE_SELECTED:
					textNotificationType.setText("SELECTED");
					wrapperNotificationSelected.setVisibility(View.VISIBLE);
					wrapperNotificationSettings.setVisibility(View.VISIBLE);
					break;
			}
			if (notificationType != Constants.KEY_NOTIFICATION_TYPE_DISABLED) {
				// Style falls back to 2 when the key is unset. The label changes only for the six
				// known styles; any other value keeps the previous text.
				int nStyle = PreferenceUtil.readIntFromSharedPreferences(mContext,
						PreferenceUtil.KEY_NOTIFICATION_STYLE, 2);
				switch (nStyle) {
					case Constants.NOTIFICATION_STYLE_ANDROID:
						textNotificationStyleStatus.setText("ANDROID");
						break;
					case Constants.NOTIFICATION_STYLE_ANDROID_DARK:
						textNotificationStyleStatus.setText("ANDROID DARK");
						break;
					case Constants.NOTIFICATION_STYLE_IOS:
						textNotificationStyleStatus.setText("IOS");
						break;
					case Constants.NOTIFICATION_STYLE_IOS_DARK:
						textNotificationStyleStatus.setText("IOS DARK");
						break;
					case Constants.NOTIFICATION_STYLE_IOS_CIRCLE:
						textNotificationStyleStatus.setText("IOS CIRCLE");
						break;
					case Constants.NOTIFICATION_STYLE_IOS_CIRCLE_DARK:
						textNotificationStyleStatus.setText("IOS CIRCLE DARK");
						break;
				}
			}
		} else {
			// Without access, the type is rewritten as disabled and the settings group hidden,
			// whatever the user chose before.
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE, Constants.KEY_NOTIFICATION_TYPE_DISABLED);
			textNotificationType.setText("DISABLED");
			wrapperNotificationSettings.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the first-launch branch once, keyed on KEY_LOCKSCREEN_FIRST_TIME, which defaults to
	 * true. That branch writes a value for every setting this screen reads. On later launches it
	 * calls Utils.rateApp instead, and when update notices are on it starts an update check 3000
	 * ms later.
	 */
	private void firstTimeInit() {
		boolean firstTime = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_LOCKSCREEN_FIRST_TIME, true);
		if (firstTime) {
			// Cleared at once, so this branch runs only on the first launch after install or after
			// the app data is cleared.
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_FIRST_TIME, false);
			// When Utils.checkIsMarshmallow() is true the lock starts inactive, otherwise active.
			// The setChecked here fires onCheckedChanged before any ad exists, so nothing is
			// shown.
			if (Utils.checkIsMarshmallow()) {
				PreferenceUtil.saveBooleanInSharedPreferences(mContext,
						PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, false);
				switchActivateLock.setChecked(false);
			} else {
				PreferenceUtil.saveBooleanInSharedPreferences(mContext,
						PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, true);
				switchActivateLock.setChecked(true);
			}
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_STABILISE, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.ispro", false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_BATTERY_ICON, true);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_BATTERY_PERCENTAGE, true);
			// The default wallpaper and its blurred pair are stored as android.resource URIs,
			// built from the package name and the numeric resource ids written here.
			PreferenceUtil.saveWallpaperUriPref(mContext,
					"android.resource://" + mContext.getPackageName() + "/2130837857");
			PreferenceUtil.saveWallpaperBlurUriPref(mContext,
					"android.resource://" + mContext.getPackageName() + "/2130837858");
			// Wallpaper type 0 is the index of the first entry of array_change_wallpaper, which is
			// the label loadSettingStatus shows for it.
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_WALLPAPER_TYPE, 0);
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_TIME_FORMAT, 0);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_TIME_AM_PM, true);
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_FONT_COLOR, 0);
			// Font size 1 and font type 1 are also the values that loadSettingStatus and the font
			// dialogs fall back to when the keys are unset.
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_FONT_SIZE, 1);
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_FONT_TYPE, 1);
			PreferenceUtil.saveStringInSharedPreferences(mContext, PreferenceUtil.KEY_CARRIER_TEXT, "");
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_UNLOCK_TEXT_DISPLAY, true);
			// Security type 0 makes loadSettingStatus hide both the PIN and the pattern rows. Both
			// enabled flags below start false to match.
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_TYPE, 0);
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_UNLOCK_COUNT, 0);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_NEXT_ALARM_DISPLAY, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_VIBRATION, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_UNLOCK_SOUND, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PIN_ENABLED, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PATTERN_ENABLED, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_APP_RATED, false);
			// Notification type 0 is the value the first entry of the notification dialog stores,
			// and loadSettingStatus hides the notification group for it.
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE, 0);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_CELL, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_AIR_PLANE, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_WIFI, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BLUETOOTH, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_RING, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BRIGHTNESS, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_FLASH, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFY_APP_UPDATE, true);
			PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_MUSIC_PLAYER, 0);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK, false);
			PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM, false);
			// Computes the lock screen font sizes for size 1 and type 1, the defaults just stored.
			Utils.calculateLockScreenFontsSize(mContext, 1, 1);
			// The first launch ends with the system lock status dialog, the same one the system
			// lock row opens.
			DialogHelper.dialogSystemLockStatus(ActivitySettings.this);
		} else {
			// Every later launch calls Utils.rateApp with this activity, before the optional
			// update check.
			Utils.rateApp(ActivitySettings.this);
			boolean checkUpdate = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
					PreferenceUtil.KEY_NOTIFY_APP_UPDATE);
			if (checkUpdate) {
				// The check starts 3000 ms after onCreate on the main handler. The Runnable holds
				// this activity and builds an UpdateRunnable with a new Handler and force(false).
				mHandler.postDelayed(new Runnable() {
					@Override public void run() {
						new UpdateRunnable(ActivitySettings.this, new Handler()).force(false).start();
					}
				}, 3000);
			}
		}
	}

	/**
	 * Reads every displayed preference and sets the matching switch, status text and row
	 * visibility. It never writes to storage. It is called from onCreate and from every onResume.
	 * Stored integers used as indexes into getStringArray(...) must be valid positions, or the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	private void loadSettingStatus() {
		// Apply status to each setting
		// 0 - 12H, 1 - 24H
		// Default value: 0
		if (PreferenceUtil.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_TIME_FORMAT, 0) == Constants.CLOCK_TIME_FORMAT_12H) {
			textTimeFormatStatus.setText("12H");
			// AM/PM only applies to 12-hour time, so its row is visible only in that format.
			wrapperTimeAmPm.setVisibility(View.VISIBLE);
		} else {
			textTimeFormatStatus.setText("24H");
			wrapperTimeAmPm.setVisibility(View.GONE);
		}

		switchTimeAmPm.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_TIME_AM_PM));

		switchActivateStabiliser.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_LOCKSCREEN_STABILISE));

		// The alarm switch falls back to true here when the key is missing, although the first
		// launch stores false.
		switchActivateAlarm.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_NEXT_ALARM_DISPLAY, true));

		switchActivateVibration.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_LOCKSCREEN_VIBRATION));

		switchUnlockSound.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_LOCKSCREEN_UNLOCK_SOUND));

		// Any font colour other than 0 is labelled BLACK, matching the two entries the colour
		// dialog offers.
		if (PreferenceUtil.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_FONT_COLOR, 0) == 0) {
			textFontColorStatus.setText("WHITE");
		} else {
			textFontColorStatus.setText("BLACK");
		}

		int mFontSize = PreferenceUtil.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_FONT_SIZE, 1);
		// An unknown size leaves the previous label in place; the font type checks below behave
		// the same way.
		if (mFontSize == Constants.CLOCK_FONT_SIZE_SMALL) {
			textFontSizeStatus.setText("SMALL");
		} else if (mFontSize == Constants.CLOCK_FONT_SIZE_MEDIUM) {
			textFontSizeStatus.setText("MEDIUM");
		} else if (mFontSize == Constants.CLOCK_FONT_SIZE_LARGE) {
			textFontSizeStatus.setText("LARGE");
		}

		int mFontType = PreferenceUtil.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_FONT_TYPE, 1);
		if (mFontType == Constants.CLOCK_FONT_TYPE_ANDROID) {
			textFontTypeStatus.setText("ANDROID");
		} else if (mFontType == Constants.CLOCK_FONT_TYPE_IOS) {
			textFontTypeStatus.setText("iOS");
		} else if (mFontType == Constants.CLOCK_FONT_TYPE_GOTHAM) {
			textFontTypeStatus.setText("GOTHAM");
		} else if (mFontType == Constants.CLOCK_FONT_TYPE_DIGITAL) {
			textFontTypeStatus.setText("DIGITAL");
		}

		String carrierText = PreferenceUtil.readStringFromSharedPreferences(mContext,
				PreferenceUtil.KEY_CARRIER_TEXT);
		// Null or empty carrier text shows the default from resources. The carrier dialog stores
		// "" when the text is cleared, so the cleared state lands here.
		if (TextUtils.isEmpty(carrierText)) {
			carrierText = getString(R.string.setting_carrier_text_default);
		}
		textCustomCarrierStatus.setText(carrierText);

		// The unlock text is removed rather than emptied when cleared. Either way,
		// TextUtils.isEmpty makes the resource default show.
		String mSwipeText = PreferenceUtil.readStringFromSharedPreferences(mContext,
				PreferenceUtil.KEY_UNLOCK_TEXT);
		String swipeText = getString(R.string.setting_unlock_text_default);
		if (!TextUtils.isEmpty(mSwipeText)) {
			swipeText = mSwipeText;
		}
		textUnlockTextStatus.setText(swipeText);

		switchUnlockTextDisplay.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_UNLOCK_TEXT_DISPLAY, true));

		// The wallpaper type is used directly as an index into array_change_wallpaper.
		// onActivityResult stores the in-built type with label 0 and the gallery type with label
		// 1; the random choice stores 2.
		textWallpaperChangeType.setText(getResources().getStringArray(R.array.array_change_wallpaper)[PreferenceUtil
				.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_WALLPAPER_TYPE, 0)].toUpperCase());

		// Security
		int securityType = PreferenceUtil.readIntFromSharedPreferences(mContext,
				PreferenceUtil.KEY_SECURITY_TYPE, 0);
		// The same index rule applies to the security type. 0 hides both rows, 1 shows the PIN
		// row, 2 shows the pattern row, and any other value changes no visibility.
		textSecurityTypeStatus.setText(getResources().getStringArray(R.array.array_security_type)[securityType].toUpperCase());
		if (securityType == 0) {
			wrapperSecurityPin.setVisibility(View.GONE);
			wrapperSecurityPattern.setVisibility(View.GONE);
		} else if (securityType == 1) {
			wrapperSecurityPin.setVisibility(View.VISIBLE);
			wrapperSecurityPattern.setVisibility(View.GONE);
		} else if (securityType == 2) {
			wrapperSecurityPattern.setVisibility(View.VISIBLE);
			wrapperSecurityPin.setVisibility(View.GONE);
		}

		// This reports the device keyguard, not this app's lock. isKeyguardSecure is true when the
		// system lock uses a PIN, pattern or password, or a SIM is locked.
		KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (km.isKeyguardSecure()) {
			textDisableSystemLockStatus.setText("LOCKED");
		} else {
			textDisableSystemLockStatus.setText("DISABLED");
		}

		// Notification Scanner
		if (PreferenceUtil.readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE) != 0) {
			wrapperNotificationSettings.setVisibility(View.VISIBLE);
		} else {
			wrapperNotificationSettings.setVisibility(View.GONE);
		}

		// Blur
		switchNotificationBlur.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND));

		// Screen On
		switchNotificationScreenOn.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON));

		// Status info
		switchShowBatteryIcon.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_BATTERY_ICON, true));

		switchShowBatteryPercentage
				.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
						PreferenceUtil.KEY_BATTERY_PERCENTAGE, true));

		switchDisplayCell.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_CELL));

		switchDisplayAirPlaneMode.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_AIR_PLANE));

		switchDisplayWifi.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_WIFI));

		switchDisplayBluetooth.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_BLUETOOTH));

		switchDisplayRing.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_RING));

		switchDisplayBrightness.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_BRIGHTNESS));

		switchDisplayFlash.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
				PreferenceUtil.KEY_STATUS_FLASH));

		// Music Player Setting
		int musicPlayerType = PreferenceUtil.readIntFromSharedPreferences(mContext,
				PreferenceUtil.KEY_MUSIC_PLAYER, 0);
		// The two sub-switches are refreshed only while a player is chosen. When the player is
		// disabled, the group is hidden and the switches keep their current state.
		if (musicPlayerType != Constants.MUSIC_PLAYER_DISABLED) {
			wrapperMusicPlayerSettings.setVisibility(View.VISIBLE);
			switchMusicPlayAfterUnlock
					.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
							PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK));

			switchMusicPlayerFullScreenAlbum
					.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(mContext,
							PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM));
		} else {
			wrapperMusicPlayerSettings.setVisibility(View.GONE);
		}
		// musicPlayerType is also used directly as an index into array_music_player_type, so it
		// must be a valid position.
		textMusicPlayerType
				.setText(getResources().getStringArray(R.array.array_music_player_type)[musicPlayerType].toUpperCase());

		// Apply status to remove-ads
		if (MainApplication.isPremium) {
			textRemoveAds.setText(getString(R.string.setting_purchased_premium));
		} else {
			textRemoveAds.setText(getString(R.string.setting_purchase_premium));
		}
	}

	/**
	 * Checked-change events act only on the lock switch: they show the general interstitial when
	 * it flips, whether by the user or by setChecked in grantOverlayDraw. The other switches that
	 * register this listener match no case. Without a loaded ad, nothing happens.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.switchActivateLockscreen:
				if (adInterstitial != null && adInterstitial.isLoaded()) {
					adInterstitial.show();
				}
				break;
		}
	}

	/**
	 * Dispatches on the view id. Each case either saves the new switch state at once and shows a
	 * snackbar, or opens a dialog or activity whose callback or result saves the choice. context
	 * is final so the anonymous callbacks can use it.
	 */
	@Override public void onClick(View v) {
		final Context context = mContext;
		switch (v.getId()) {
			case R.id.fabPreview:
				// The preview button opens the lock screen activity through Dispatcher, passing
				// true as its last argument.
				Dispatcher.startLockScreenActivity(ActivityLockScreen.class, context, true);
				break;
			case R.id.switchActivateLockscreen:
				// isChecked already holds the state after the click toggled the switch. Later
				// cases reuse this variable, since a variable declared in one case stays in scope
				// for the rest of the switch block.
				boolean isChecked = switchActivateLock.isChecked();
				if (isChecked) {
					// Activation needs the draw-over-apps permission. Without it the switch stays
					// checked while askForPermission runs. The outcome then comes through
					// grantOverlayDraw, or the dialog's cancel button unchecks the switch.
					if (GetPermission.isOverlayDrawGranted(context)) {
						PreferenceUtil.saveBooleanInSharedPreferences(mContext,
								PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, true);
						Dispatcher.startLockScreenService(LockScreenService.class, mContext);
						ViewHelper.showSnack(context, snackBase, getString(R.string.snack_activate_lockscreen));
						AnalyticHelper.hitAnEvent(Constants.ANALYTIC_EVENT_CATEGORY, Constants.ANALYTIC_EVENT_ACTION_ACTIVATE, "");
					} else {
						askForPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, GetPermission.PERMISSION_OVERLAY_CODE, switchActivateLock);
					}
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, false);
					Dispatcher.stopLockScreenService(LockScreenService.class, mContext);
					// Turning the lock off also stops the music service, along with the lock
					// service.
					Dispatcher.stopMusicService(mContext);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_deactivate_lockscreen));
					AnalyticHelper.hitAnEvent(Constants.ANALYTIC_EVENT_CATEGORY, Constants.ANALYTIC_EVENT_ACTION_DEACTIVATE, "");
				}
				break;
			case R.id.switchActivateStabiliser:
				// Turning stabilise on asks for confirmation first: the preference is written only
				// on Yes, and No unchecks the switch. Both the Yes path and the off path pause
				// music if it is playing, and restart the lock service when the lock switch is on.
				isChecked = switchActivateStabiliser.isChecked();
				if (isChecked) {
					new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_stabilise)
							.content(R.string.dialog_content_stabilise)
							.iconRes(R.drawable.dialog_status_question)
							.autoDismiss(true)
							.positiveText(R.string.dialog_button_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									PreferenceUtil
											.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_LOCKSCREEN_STABILISE, true);
									ViewHelper.showSnack(context, snackBase, getString(R.string.snack_activate_stabilise));
									if (MusicPlayerService.isPlaying()) {
										MusicPlayerService.playPause();
									}
									if (switchActivateLock.isChecked()) {
										restartService();
									}
								}
							})
							.negativeText(R.string.dialog_button_no)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									switchActivateStabiliser.setChecked(false);
								}
							})
							.show();
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_LOCKSCREEN_STABILISE, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_deactivate_stabilise));
					if (MusicPlayerService.isPlaying()) {
						MusicPlayerService.playPause();
					}
					if (switchActivateLock.isChecked()) {
						restartService();
					}
				}
				break;
			// Shows the same system lock status dialog as the first launch; it changes no stored
			// value here.
			case R.id.textSystemLock:
				DialogHelper.dialogSystemLockStatus(ActivitySettings.this);
				break;
			case R.id.textDateTimeFormatChange:
				// The chosen index is saved as the time format, and AM/PM is reset to off on any
				// change. The AM/PM row shows only for index 0. The snackbar names the chosen
				// entry of array_time_format. Returning true lets the single-choice dialog accept
				// the selection.
				final String[] timeFormat = getResources().getStringArray(R.array.array_time_format);
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_time_format)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_time_format)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_TIME_FORMAT, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
												PreferenceUtil.KEY_TIME_FORMAT, which);
										PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
												PreferenceUtil.KEY_TIME_AM_PM, false);
										switchTimeAmPm.setChecked(false);
										if (which == 0) {
											textTimeFormatStatus.setText("12H");
											wrapperTimeAmPm.setVisibility(View.VISIBLE);
										} else {
											textTimeFormatStatus.setText("24H");
											wrapperTimeAmPm.setVisibility(View.GONE);
										}
										ViewHelper.showSnack(context, snackBase,
												String.format(getString(R.string.snack_time_format_change), timeFormat[which]));
										return true;
									}
								})
						.show();
				break;
			// AM/PM is saved straight from the toggled state. Its row is only visible in 12-hour
			// format, so the switch can only be clicked there.
			case R.id.switchTimeAmPm:
				isChecked = switchTimeAmPm.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_TIME_AM_PM, isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_ampm_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_ampm_deactivated));
				}
				break;
			case R.id.switchActivateAlarm:
				isChecked = switchActivateAlarm.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_NEXT_ALARM_DISPLAY,
						isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_alarm_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_alarm_deactivated));
				}
				break;
			case R.id.textFontColorChange:
				// The colour index is stored directly. 0 is labelled WHITE and 1 BLACK, matching
				// loadSettingStatus.
				final String[] fontColor = getResources().getStringArray(R.array.array_font_color);
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_font_color)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_font_color)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_FONT_COLOR, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
												PreferenceUtil.KEY_FONT_COLOR, which);
										if (which == 0) {
											textFontColorStatus.setText("WHITE");
										} else if (which == 1) {
											textFontColorStatus.setText("BLACK");
										}
										ViewHelper.showSnack(context, snackBase,
												String.format(getString(R.string.snack_font_color_change), fontColor[which]));
										return true;
									}
								})
						.show();
				break;
			case R.id.textFontSizeChange:
				final String[] fontSize = getResources().getStringArray(R.array.array_font_size);
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_font_size)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_font_size)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_FONT_SIZE, 1),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
												PreferenceUtil.KEY_FONT_SIZE, which);
										// The label comes from the chosen array entry in upper
										// case. Font sizes are then recomputed from the new size
										// and the stored type, which is read with no default.
										textFontSizeStatus.setText(fontSize[which].toUpperCase());
										// Apply font-size change
										Utils.calculateLockScreenFontsSize(ActivitySettings.this.mContext, which,
												PreferenceUtil.readIntFromSharedPreferences(ActivitySettings.this.mContext,
														PreferenceUtil.KEY_FONT_TYPE));
										ViewHelper.showSnack(context, snackBase,
												String.format(getString(R.string.snack_font_size_change), fontSize[which]));
										return true;
									}
								})
						.show();
				break;
			case R.id.textFontTypeChange:
				final String[] fontType = getResources().getStringArray(R.array.array_font_type);
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_font_type)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_font_type)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_FONT_TYPE, 1),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
										// Entries 2 and 3 need premium. Non-premium users get the
										// buy dialog and nothing is saved, but returning true
										// still closes the dialog.
										if ((which == 2 || which == 3) && !MainApplication.isPremium) {
											DialogHelper.dialogBuyPremium(mThis, billingProcessor);
										} else {
											PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_FONT_TYPE, which);
											// Only the first word of the entry is shown. For
											// example, an entry "Abc Def" labels the row "ABC".
											String[] fontName = fontType[which].split(" ");
											textFontTypeStatus.setText(fontName[0].toUpperCase());
											// Apply font-type change
											Utils.calculateLockScreenFontsSize(ActivitySettings.this.mContext,
													PreferenceUtil.readIntFromSharedPreferences(ActivitySettings.this.mContext,
															PreferenceUtil.KEY_FONT_SIZE), which);
											ViewHelper.showSnack(context, snackBase,
													String.format(getString(R.string.snack_font_type_change), fontType[which]));
										}
										return true;
									}
								})
						.show();
				break;
			case R.id.textChangeWallpaper:
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_change_wallpaper)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_change_wallpaper)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_WALLPAPER_TYPE, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
										// Entry 2, the random wallpaper, is premium-only. Entries
										// 0 and 1 save nothing here: the type and wallpaper are
										// stored when the picker or the crop returns to
										// onActivityResult.
										if (which == 2 && !MainApplication.isPremium) {
											DialogHelper.dialogBuyPremium(mThis, billingProcessor);
										} else {
											switch (which) {
												case 0:
													startActivityForResult(
															new Intent(ActivitySettings.this, ActivityWallpapers.class),
															Constants.RESULT_PRELOADED);
													break;
												case 1:
													// Gallery picking needs both storage permissions. If
													// either is missing, the request asks for both, and
													// onRequestPermissionsResult opens the picker once
													// write access is granted.
													if (GetPermission.isPermissionGrantedFor(context,
															Manifest.permission.WRITE_EXTERNAL_STORAGE)
															&& GetPermission.isPermissionGrantedFor(context,
															Manifest.permission.READ_EXTERNAL_STORAGE)) {
														startActivityForResult(
																new Intent(Intent.ACTION_PICK,
																		MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
																Constants.RESULT_GALLERY);
													} else {
														askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
																GetPermission.PERMISSION_WRITE_EXTERNAL_STORAGE_CODE, null);
													}
													break;
												case 2:
													// Type 2 is saved and applied here at once through
													// Utils.setRandomWallpaper, so its label is set
													// directly instead of in onActivityResult.
													PreferenceUtil
															.saveIntInSharedPreferences(ActivitySettings.this.mContext,
																	PreferenceUtil.KEY_WALLPAPER_TYPE, 2);
													ViewHelper.showSnack(mContext, snackBase,
															getString(R.string.snack_wallpaper_changed));
													Utils.setRandomWallpaper(ActivitySettings.this.mContext);
													textWallpaperChangeType.setText(getResources()
															.getStringArray(R.array.array_change_wallpaper)[2].toUpperCase());
													break;
												case 3:
													// Entry 3 only opens the download URI from
													// resources. The saved type and label stay
													// unchanged.
													startActivity(new Intent(Intent.ACTION_VIEW,
															Uri.parse(getString(R.string.download_wallpapers_uri))));
													break;
											}
										}
										return true;
									}
								})
						.show();
				break;
			case R.id.textCustomCarrier:
				// Pressing OK with text stores that text. Pressing OK on empty input, or the Clear
				// button, stores "" and shows the default label; loadSettingStatus also treats ""
				// as unset. The current text is prefilled, with "" when the key is missing.
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_change_custom_carrier)
						.content(R.string.dialog_content_custom_carrier)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input(getString(R.string.setting_hint_carrier_text),
								PreferenceUtil.readStringFromSharedPreferences(mContext,
										PreferenceUtil.KEY_CARRIER_TEXT, ""),
								new MaterialDialog.InputCallback() {
									@Override public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
										if (!TextUtils.isEmpty(charSequence)) {
											PreferenceUtil
													.saveStringInSharedPreferences(ActivitySettings.this.mContext,
															PreferenceUtil.KEY_CARRIER_TEXT,
															charSequence.toString());
											ViewHelper.showSnack(context, snackBase, String
													.format(ActivitySettings.this.getString(R.string.snack_carrier_name_change),
															charSequence));
											textCustomCarrierStatus.setText(charSequence);
										} else {
											PreferenceUtil
													.saveStringInSharedPreferences(ActivitySettings.this.mContext,
															PreferenceUtil.KEY_CARRIER_TEXT, "");
											ViewHelper.showSnack(context, snackBase,
													getString(R.string.snack_carrier_name_cleared));
											textCustomCarrierStatus.setText(getString(R.string.setting_carrier_text_default));
										}
									}
								})
						.positiveText(R.string.dialog_button_ok)
						.negativeText(R.string.dialog_button_clear)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override public void onNegative(MaterialDialog dialog) {
								PreferenceUtil.saveStringInSharedPreferences(ActivitySettings.this.mContext,
										PreferenceUtil.KEY_CARRIER_TEXT, "");
								ViewHelper.showSnack(context, snackBase, getString(R.string.snack_carrier_name_cleared));
								textCustomCarrierStatus.setText(getString(R.string.setting_carrier_text_default));
							}
						})
						.show();
				break;
			case R.id.textUnlockText:
				// Works like the carrier text, except that clearing removes the key instead of
				// storing an empty string.
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_change_unlock_text)
						.content(R.string.dialog_content_unlock_text)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input(getString(R.string.setting_hint_unlock_text),
								PreferenceUtil.readStringFromSharedPreferences(mContext,
										PreferenceUtil.KEY_UNLOCK_TEXT, ""),
								new MaterialDialog.InputCallback() {
									@Override public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
										if (!TextUtils.isEmpty(charSequence)) {
											PreferenceUtil.saveStringInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_UNLOCK_TEXT, charSequence.toString());
											ViewHelper.showSnack(context, snackBase,
													String.format(getString(R.string.snack_unlock_text_change), charSequence));
											textUnlockTextStatus.setText(charSequence);
										} else {
											PreferenceUtil.removeFromSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_UNLOCK_TEXT);
											ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_text_cleared));
											textUnlockTextStatus.setText(getString(R.string.setting_unlock_text_default));
										}
									}
								})
						.positiveText(R.string.dialog_button_ok)
						.negativeText(R.string.dialog_button_clear)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override public void onNegative(MaterialDialog dialog) {
								PreferenceUtil.removeFromSharedPreferences(ActivitySettings.this.mContext,
										PreferenceUtil.KEY_UNLOCK_TEXT);
								ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_text_cleared));
								textUnlockTextStatus.setText(getString(R.string.setting_unlock_text_default));
							}
						})
						.show();
				break;
			// Saved straight from the toggled state. loadSettingStatus falls back to true when
			// this key is missing.
			case R.id.switchUnlockTextDisplay:
				isChecked = switchUnlockTextDisplay.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_UNLOCK_TEXT_DISPLAY,
						isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_display_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_display_deactivated));
				}
				break;
			case R.id.switchVibrate:
				// The 100 ms vibration runs whichever way the switch went, giving immediate
				// feedback.
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				isChecked = switchActivateVibration.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_VIBRATION,
						isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_vibrate_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_vibrate_deactivated));
				}
				vibrator.vibrate(100);
				break;
			case R.id.switchUnlockSound:
				// Creates a new MediaPlayer on each click and plays the unlock sound once in
				// either state. Utils.releaseWhenPlayed is set as its completion listener.
				MediaPlayer mediaPlayer = MediaPlayer.create(ActivitySettings.this, R.raw.unlock);
				mediaPlayer.setLooping(false);
				mediaPlayer.setOnCompletionListener(Utils.releaseWhenPlayed);
				isChecked = switchUnlockSound.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_UNLOCK_SOUND,
						isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_sound_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_unlock_sound_deactivated));
				}
				mediaPlayer.start();
				break;
			case R.id.textNotification:
				// Entry 0 disables notifications and also turns blur and screen-on off, in storage
				// and on their switches. The other entries are saved only when listener access is
				// granted. Otherwise the system listener settings open, and the stored type stays
				// as it was until the user chooses again.
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_notification)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_notification_type)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_NOTIFICATION_TYPE, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
										if (which == 0) {
											PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_NOTIFICATION_TYPE, Constants.KEY_NOTIFICATION_TYPE_DISABLED);
											textNotificationType.setText(getString(R.string.setting_status_notification_disabled));
											wrapperNotificationSettings.setVisibility(View.GONE);
											PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND, false);
											switchNotificationBlur.setChecked(false);
											PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, false);
											switchNotificationScreenOn.setChecked(false);
											ViewHelper.showSnack(context, snackBase, getString(R.string.snack_notification_disabled));
										} else {
											if (GetPermission.isNotificationPermissionGranted(ActivitySettings.this.mContext)) {
												// which is matched against the type constants
												// directly, so each list position must equal the
												// constant value it stands for.
												switch (which) {
													case Constants.KEY_NOTIFICATION_TYPE_ALL:
														PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_NOTIFICATION_TYPE, Constants.KEY_NOTIFICATION_TYPE_ALL);
														textNotificationType
																.setText(getString(R.string.setting_status_notification_all));
														wrapperNotificationSelected.setVisibility(View.GONE);
														ViewHelper.showSnack(context, snackBase,
																getString(R.string.snack_notification_all));
														break;
													case Constants.KEY_NOTIFICATION_TYPE_ALL_BUT_ONGOING:
														PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_NOTIFICATION_TYPE, Constants.KEY_NOTIFICATION_TYPE_ALL_BUT_ONGOING);
														textNotificationType.setText(
																getString(R.string.setting_status_notification_all_except));
														wrapperNotificationSelected.setVisibility(View.GONE);
														ViewHelper.showSnack(context, snackBase,
																getString(R.string.snack_notification_all_but_on_going));
														break;
													case Constants.KEY_NOTIFICATION_TYPE_SELECTED:
														PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_NOTIFICATION_TYPE, Constants.KEY_NOTIFICATION_TYPE_SELECTED);
														textNotificationType
																.setText(getString(R.string.setting_status_notification_selected));
														wrapperNotificationSelected.setVisibility(View.VISIBLE);
														ViewHelper.showSnack(context, snackBase,
																getString(R.string.snack_notification_selected));
														// Choosing SELECTED also opens the app list at once.
														Intent intent = new Intent(ActivitySettings.this, ActivityListAllApps.class);
														startActivity(intent);
														break;
												}
												// For any granted non-zero choice, the settings
												// group is shown and its two switches are reread
												// from storage.
												wrapperNotificationSettings.setVisibility(View.VISIBLE);
												switchNotificationBlur.setChecked(PreferenceUtil
														.readBooleanFromSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND));
												switchNotificationScreenOn.setChecked(PreferenceUtil.readBooleanFromSharedPreferences(
														ActivitySettings.this.mContext,
														PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON));
											} else {
												Intent intent = new Intent(Constants.KEY_INTENT_NOTIFICATION_LISTENER_SETTINGS);
												// The result returns under
												// RESULT_NOTIFICATION_PERMISSION. onActivityResult
												// only reports whether access is now granted; the
												// next onResume refreshes the rows.
												startActivityForResult(intent, Constants.RESULT_NOTIFICATION_PERMISSION);
											}
										}
										return true;
									}
								})
						.show();
				break;
			case R.id.textNotificationSelected:
				// Reopens the per-app list that choosing SELECTED in the notification dialog also
				// opens.
				Intent intent = new Intent(this, ActivityListAllApps.class);
				startActivity(intent);
				break;
			case R.id.textNotificationStyle:
				// The adapter is given snackBase directly, and through getNotificationStyles it
				// also gets the status label and billingProcessor. The dialog's OK button only
				// dismisses it.
				MaterialDialogListAdapter styles = new MaterialDialogListAdapter(mContext, mThis);
				styles.snackBase = snackBase;
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_notification_style)
						.iconRes(R.drawable.dialog_status_info)
						.adapter(styles.getNotificationStyles(textNotificationStyleStatus, billingProcessor), null)
						.autoDismiss(true)
						.positiveText(R.string.dialog_button_ok)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
						})
						.show();
				break;
			case R.id.switchNotificationBlur:
				// Blur is saved straight from the toggled state, with no confirmation step.
				if (switchNotificationBlur.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_notification_blur_enabled));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_notification_blur_disabled));
				}
				break;
			case R.id.switchNotificationScreenOn:
				// Screen-on asks for confirmation when turned on and saves true only on Yes. No
				// unchecks the switch and saves false. Turning it off saves at once.
				if (switchNotificationScreenOn.isChecked()) {
					new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_notification_screen_on)
							.content(R.string.dialog_content_notification_screen_on)
							.iconRes(R.drawable.dialog_status_question)
							.autoDismiss(true)
							.positiveText(R.string.dialog_button_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
											PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, true);
									ViewHelper.showSnack(context, snackBase,
											getString(R.string.snack_notification_screen_on_enabled));
								}
							})
							.negativeText(R.string.dialog_button_no)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									switchNotificationScreenOn.setChecked(false);
									PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
											PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, false);
								}
							})
							.show();
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_notification_screen_on_disabled));
				}
				break;
			case R.id.textMusicPlayerSelect:
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_music_player)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_music_player_type)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_MUSIC_PLAYER, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
										// The player index is saved first, for every choice.
										// Choosing 0 also clears both player options and stops the
										// music service. Any other choice shows a notice that
										// cannot be cancelled or dismissed by touching outside, so
										// its OK button, which reveals the options and starts the
										// music service, is the only way to close it.
										PreferenceUtil.saveIntInSharedPreferences(ActivitySettings.this.mContext,
												PreferenceUtil.KEY_MUSIC_PLAYER, which);
										if (which == 0) {
											textMusicPlayerType.setText(getString(R.string.setting_status_notification_disabled));
											wrapperMusicPlayerSettings.setVisibility(View.GONE);
											PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK, false);
											PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
													PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM, false);
											switchMusicPlayAfterUnlock.setChecked(false);
											switchMusicPlayerFullScreenAlbum.setChecked(false);
											Dispatcher.stopMusicService(ActivitySettings.this.mContext);
											ViewHelper
													.showSnack(context, snackBase, getString(R.string.snack_music_player_disabled));
										} else {
											new MaterialDialog.Builder(ActivitySettings.this)
													.title(R.string.dialog_title_music_player)
													.content(R.string.dialog_content_music_active)
													.iconRes(R.drawable.dialog_status_info)
													.autoDismiss(true)
													.positiveText(R.string.dialog_button_ok)
													.onPositive(new MaterialDialog.SingleButtonCallback() {
														@Override
														public void onClick(@NonNull MaterialDialog dialog,
																@NonNull DialogAction which) {
															wrapperMusicPlayerSettings.setVisibility(View.VISIBLE);
															Dispatcher.startMusicService(ActivitySettings.this.mContext);
															ViewHelper.showSnack(context, snackBase,
																	getString(R.string.snack_music_player_enabled));
														}
													})
													.cancelable(false)
													.canceledOnTouchOutside(false)
													.show();
										}
										// For every choice, including 0, the label ends as the
										// upper-cased entry of array_music_player_type at that
										// index.
										textMusicPlayerType.setText(getResources().getStringArray(R.array.array_music_player_type)[which]
												.toUpperCase());
										return true;
									}
								})
						.show();
				break;
			case R.id.switchMusicPlayerPlayBackground:
				// Saved straight from the toggled state, like the battery switches and most of the
				// status switches below.
				isChecked = switchMusicPlayAfterUnlock.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext,
						PreferenceUtil.KEY_MUSIC_PLAYER_PLAY_AFTER_UNLOCK, isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_music_player_background_enabled));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_music_player_background_disabled));
				}
				break;
			case R.id.switchMusicPlayerFullScreenAlbum:
				// Full-screen album art follows the same confirm pattern as screen-on: true is
				// saved only on Yes, and No unchecks the switch without saving.
				if (switchMusicPlayerFullScreenAlbum.isChecked()) {
					new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_music_full_album)
							.content(R.string.dialog_content_music_full_album)
							.iconRes(R.drawable.dialog_status_warning)
							.autoDismiss(true)
							.positiveText(R.string.dialog_button_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
											PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM, true);
									ViewHelper.showSnack(context, snackBase,
											getString(R.string.snack_music_player_full_album_enabled));
								}
							})
							.negativeText(R.string.dialog_button_no)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									switchMusicPlayerFullScreenAlbum.setChecked(false);
								}
							})
							.show();
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_music_player_full_album_disabled));
				}
				break;
			// Both battery switches save their own key but show the same pair of snackbar
			// messages.
			case R.id.switchShowBatteryIcon:
				isChecked = switchShowBatteryIcon.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_BATTERY_ICON, isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_battery_info_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_battery_info_deactivated));
				}
				break;
			case R.id.switchShowBatteryPercentage:
				isChecked = switchShowBatteryPercentage.isChecked();
				PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_BATTERY_PERCENTAGE,
						isChecked);
				if (isChecked) {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_battery_info_activated));
				} else {
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_battery_info_deactivated));
				}
				break;
			case R.id.switchShowCellInfo:
				if (switchDisplayCell.isChecked()) {
					// Cell info needs coarse location. Without it, askForPermission runs with this
					// switch, and the preference is saved true only once
					// onRequestPermissionsResult sees the grant.
					if (GetPermission.isPermissionGrantedFor(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_CELL, true);
						ViewHelper.showSnack(context, snackBase, getString(R.string.snack_cell_info_activated));
					} else {
						askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, GetPermission.PERMISSION_CELL_INFO_CODE, switchDisplayCell);
					}
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_CELL, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_cell_info_deactivated));
				}
				break;
			// The airplane, Wi-Fi, Bluetooth, ring and brightness switches need no permission and
			// save their toggled state at once.
			case R.id.switchShowAirplaneInfo:
				if (switchDisplayAirPlaneMode.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_AIR_PLANE, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_airplane_info_activated));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_AIR_PLANE, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_airplane_info_deactivated));
				}
				break;
			case R.id.switchShowWifiInfo:
				if (switchDisplayWifi.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_WIFI, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_wifi_info_activated));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_WIFI, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_wifi_info_deactivated));
				}
				break;
			case R.id.switchShowBluetoothInfo:
				if (switchDisplayBluetooth.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BLUETOOTH, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_bluetooth_info_activated));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BLUETOOTH, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_bluetooth_info_deactivated));
				}
				break;
			case R.id.switchShowRingInfo:
				if (switchDisplayRing.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_RING, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_ring_info_activated));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_RING, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_ring_info_deactivated));
				}
				break;
			case R.id.switchShowBrightnessInfo:
				if (switchDisplayBrightness.isChecked()) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BRIGHTNESS, true);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_bright_info_activated));
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_BRIGHTNESS, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_bright_info_deactivated));
				}
				break;
			case R.id.switchShowFlashInfo:
				if (switchDisplayFlash.isChecked()) {
					// Flash info follows the same deferred flow as cell info, using the camera
					// permission.
					if (GetPermission.isPermissionGrantedFor(context, Manifest.permission.CAMERA)) {
						PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_FLASH, true);
						ViewHelper.showSnack(context, snackBase, getString(R.string.snack_flash_info_activated));
					} else {
						askForPermission(Manifest.permission.CAMERA, GetPermission.PERMISSION_CAMERA_CODE, switchDisplayFlash);
					}
				} else {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_FLASH, false);
					ViewHelper.showSnack(context, snackBase, getString(R.string.snack_flash_info_deactivated));
				}
				break;
			case R.id.textSecurityType:
				// Entry 0 clears both the PIN and the pattern, with their enabled flags, and saves
				// type 0 at once. Entries 1 and 2 save nothing here: ActivityPin or
				// ActivityPatternSet must return RESULT_OK for onActivityResult to store the type.
				// For example, choosing PIN and then backing out returns the default
				// RESULT_CANCELED, so the old type and label remain.
				new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_security_type)
						.iconRes(R.drawable.dialog_status_info)
						.autoDismiss(true)
						.items(R.array.array_security_type)
						.itemsCallbackSingleChoice(PreferenceUtil.readIntFromSharedPreferences(mContext,
								PreferenceUtil.KEY_SECURITY_TYPE, 0),
								new MaterialDialog.ListCallbackSingleChoice() {
									@Override
									public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
										switch (which) {
											case 0:
												PreferenceUtil
														.saveIntInSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_SECURITY_TYPE, which);
												PreferenceUtil.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
														PreferenceUtil.KEY_SECURITY_PIN_ENABLED, false);
												PreferenceUtil.removeFromSharedPreferences(ActivitySettings.this.mContext,
														PreferenceUtil.KEY_SECURITY_PIN);
												wrapperSecurityPin.setVisibility(View.GONE);
												PreferenceUtil
														.saveBooleanInSharedPreferences(ActivitySettings.this.mContext,
																PreferenceUtil.KEY_SECURITY_PATTERN_ENABLED, false);
												PreferenceUtil.removeFromSharedPreferences(ActivitySettings.this.mContext,
														PreferenceUtil.KEY_SECURITY_PATTERN);
												wrapperSecurityPattern.setVisibility(View.GONE);
												textSecurityTypeStatus.setText(getResources().getStringArray(R.array.array_security_type)[which].toUpperCase());
												ViewHelper.showSnack(context, snackBase, getString(R.string.snack_security_none));
												break;
											case 1:
												startActivityForResult(new Intent(ActivitySettings.this, ActivityPin.class),
														Constants.RESULT_SET_AND_ENABLED_PIN);
												break;
											case 2:
												startActivityForResult(new Intent(ActivitySettings.this, ActivityPatternSet.class),
														Constants.RESULT_SET_AND_ENABLED_PATTERN);
												break;
										}
										return true;
									}
								})
						.show();
				break;
			case R.id.textSecurityTypePin:
				// The change rows reopen the same screens as choosing the type, and their results
				// are handled the same way.
				startActivityForResult(new Intent(ActivitySettings.this, ActivityPin.class), Constants.RESULT_SET_AND_ENABLED_PIN);
				break;
			case R.id.textSecurityTypePattern:
				startActivityForResult(new Intent(ActivitySettings.this, ActivityPatternSet.class), Constants.RESULT_SET_AND_ENABLED_PATTERN);
				break;
			case R.id.textPurchasePremium:
				if (MainApplication.isPremium) {
					ViewHelper
							.displayAlertDialog(mThis, R.string.purchase_pro_title, R.string.purchase_pro_purchased,
									R.drawable.dialog_status_info);
				} else {
					// Purchasing needs the billing service. isPurchasing is set before
					// billingProcessor.purchase starts the flow with the premium product id; both
					// come from the base class.
					if (BillingProcessor.isIabServiceAvailable(mContext)) {
						isPurchasing = true;
						billingProcessor.purchase(mThis, "com.dalvilix.app.lockscreen.ios10.premium");
					} else {
						ViewHelper
								.displayAlertDialog(mThis, R.string.purchase_pro_title,
										R.string.purchase_pro_error_google_play, R.drawable.dialog_status_error);
					}
				}
				break;
			case R.id.textSettingsRate:
				// Marks the app as rated before opening the store page built from app_market_uri
				// and the package name.
				PreferenceUtil.saveBooleanInSharedPreferences(this, PreferenceUtil.KEY_APP_RATED, true);
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.app_market_uri) + getPackageName())));
				break;
			case R.id.textSettingsLikeUs:
				String fbUrl = getResources().getString(R.string.join_facebook_url);
				String fbUri = getResources().getString(R.string.join_facebook_uri);
				Intent activityIntent;
				ArrayList<Integer> facebookPackage = Utils.getPackageExists(context, "com.facebook.katana", true);
				if (facebookPackage.get(0) == 1) {
					if (facebookPackage.get(1) >= 3002850) {
						Uri uri = Uri.parse("fb://facewebmodal/f?href=" + fbUrl);
						activityIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
					} else {
						Uri uri = Uri.parse(fbUri);
						activityIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
					}
				} else {
					activityIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(fbUrl));
				}
				startActivity(activityIntent);
				break;
			case R.id.textSettingsEmailUs:
				// The message/rfc822 type limits the chooser to apps that handle that mail type.
				// The address and subject come from resources.
				activityIntent = new Intent(android.content.Intent.ACTION_SEND);
				activityIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.dev_email)});
				activityIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				activityIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(activityIntent, getString(R.string.app_complete_action)));
				break;
			case R.id.textSettingsOtherApps:
				activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.view_other_apps_uri)));
				startActivity(activityIntent);
				break;
			case R.id.textSettingsExit:
				// The exit row takes the same exit path as a double back press.
				exitWithAds();
				break;
		}
	}

	/**
	 * Asks before requesting. The dialog cannot be cancelled, so one of its two buttons always
	 * runs. Grant routes by permission: the overlay permission opens this app's system settings
	 * page for a result; either storage permission requests both together; anything else is
	 * requested alone. Cancel shows the canceled notice.
	 */
	private void askForPermission(final String permission, final int requestCode, final SwitchCompat mSwitch) {
		new MaterialDialog.Builder(ActivitySettings.this).title(R.string.dialog_title_ask_permission)
				.content(R.string.dialog_content_permission_ask)
				.iconRes(R.drawable.dialog_status_question)
				.cancelable(false)
				.positiveText(R.string.dialog_button_grant)
				.negativeText(R.string.dialog_button_cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override public void onClick(MaterialDialog dialog, DialogAction which) {
						if (permission.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, requestCode);
						} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission
								.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
							ActivityCompat.requestPermissions(ActivitySettings.this, new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											Manifest.permission.READ_EXTERNAL_STORAGE},
									requestCode);
						} else {
							ActivityCompat.requestPermissions(ActivitySettings.this, new String[] {permission}, requestCode);
						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override public void onClick(MaterialDialog dialog, DialogAction which) {
						DialogHelper.dialogPermissionCanceled(ActivitySettings.this);
						// The storage request has no switch to reset
						if (mSwitch != null) {
							mSwitch.setChecked(false);
						}
					}
				})
				.show();
	}

	/**
	 * Only grantResults[0] is checked. An interrupted request delivers empty arrays, which the
	 * length test treats as a refusal. For the storage request, index 0 is WRITE_EXTERNAL_STORAGE,
	 * the first of the pair askForPermission asks for.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case GetPermission.PERMISSION_CELL_INFO_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A granted cell request saves the preference that onClick deferred. A refusal
					// unchecks the switch so it matches storage again.
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_CELL, true);
					ViewHelper.showSnack(mContext, findViewById(R.id.mainLayout),
							getString(R.string.snack_cell_info_activated));
				} else {
					DialogHelper.dialogPermissionCanceled(ActivitySettings.this);
					switchDisplayCell.setChecked(false);
				}
				break;
			case GetPermission.PERMISSION_WRITE_EXTERNAL_STORAGE_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Once storage is granted, the gallery picker opens right away, continuing the
					// click that triggered the request.
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							Constants.RESULT_GALLERY);
				} else {
					DialogHelper.dialogPermissionCanceled(ActivitySettings.this);
				}
				break;
			case GetPermission.PERMISSION_CAMERA_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_STATUS_FLASH, true);
					ViewHelper.showSnack(mContext, findViewById(R.id.mainLayout),
							getString(R.string.snack_flash_info_activated));
				} else {
					DialogHelper.dialogPermissionCanceled(ActivitySettings.this);
					switchDisplayFlash.setChecked(false);
				}
				break;
		}
	}

	/**
	 * Handles results from every screen this activity starts; only RESULT_OK and RESULT_CANCELED
	 * are acted on. Gallery picking and cropping form a chain: RESULT_GALLERY starts UCrop, and
	 * the crop result returns here as UCrop.REQUEST_CROP.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult Req: " + requestCode + " Result: " + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case Constants.RESULT_PRELOADED:
					// The wallpaper picker returns drawable ids as extras; missing extras fall
					// back to wallpaper_01 and its blurred version. Both ids are saved as
					// android.resource URIs, and the type is set to in-built with label 0.
					int resId = data
							.getIntExtra(Utils.EXTRA_WALLPAPER_ID, R.drawable.wallpaper_01);
					int blurId = data
							.getIntExtra(Utils.EXTRA_BLUR_ID, R.drawable.wallpaper_01_blur);
					PreferenceUtil.saveWallpapersUriPref(mContext,
							"android.resource://" + mContext.getPackageName() + "/" + resId,
							"android.resource://" + mContext.getPackageName() + "/" + blurId);
					PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_WALLPAPER_TYPE, Constants.WALLPAPER_TYPE_IN_BUILT);
					ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_wallpaper_changed));
					textWallpaperChangeType
							.setText(getResources().getStringArray(R.array.array_change_wallpaper)[0].toUpperCase());
					break;
				case Constants.RESULT_GALLERY:
					// Crop output goes to a fixed file, background_wallpaper.jpg, under
					// Android/data/<package>/files on external storage, so every crop writes to
					// the same path. The folder is created first if it is missing.
					String storagePath = Environment.getExternalStorageDirectory().toString()
							+ "/Android/data/"
							+ mContext.getPackageName() + "/files/";
					String filename = "background_wallpaper.jpg";
					File folder = new File(storagePath);
					if (!folder.exists()) {
						Log.i(TAG, "onActivityResult: Folder does not exist");
						folder.mkdirs();
						Log.i(TAG, "onActivityResult: Folder created");
					}
					Uri pickedImageUri = data.getData();
					// UCrop gets a 9:16 aspect ratio and a 1080 by 1920 size cap, and 1080/1920 is
					// that same 0.5625 ratio.
					UCrop.of(pickedImageUri, Uri.fromFile(new File(storagePath + filename)))
							.withMaxResultSize(1080, 1920)
							.withAspectRatio(9, 16)
							.start(ActivitySettings.this);

					break;
				case Constants.RESULT_SET_AND_ENABLED_PIN:
					// PIN and pattern are exclusive: enabling one clears the other's flag. Type 1
					// or 2 is stored to match the row that loadSettingStatus will show.
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PIN_ENABLED, true);
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PATTERN_ENABLED,
							false);
					wrapperSecurityPin.setVisibility(View.VISIBLE);
					textSecurityTypeStatus.setText(getString(R.string.setting_status_security_pin));
					PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_TYPE, 1);
					ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_security_pin_activated));
					break;
				case Constants.RESULT_SET_AND_ENABLED_PATTERN:
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PATTERN_ENABLED,
							true);
					PreferenceUtil.saveBooleanInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_PIN_ENABLED, false);
					wrapperSecurityPattern.setVisibility(View.VISIBLE);
					textSecurityTypeStatus.setText(getString(R.string.setting_status_security_pattern));
					PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_SECURITY_TYPE, 2);
					ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_security_pattern_activated));
					break;
				case UCrop.REQUEST_CROP:
					// The cropped image's URI is passed to BitmapHelper.saveBlurredBitmap and then
					// stored as the wallpaper with the gallery type. A null output only shows an
					// error snackbar and keeps the old wallpaper.
					final Uri resultUri = UCrop.getOutput(data);
					if (resultUri != null) {
						BitmapHelper.saveBlurredBitmap(ActivitySettings.this, resultUri.toString());
						PreferenceUtil.saveWallpaperUriPref(mContext, resultUri.toString());
						PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_WALLPAPER_TYPE, Constants.WALLPAPER_TYPE_GALLERY);
						textWallpaperChangeType
								.setText(getResources().getStringArray(R.array.array_change_wallpaper)[1].toUpperCase());
						ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_wallpaper_changed));
					} else {
						ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_wallpaper_change_error));
					}
					break;
				case GetPermission.PERMISSION_OVERLAY_CODE:
					// An OK result from the overlay settings page goes through the same permission
					// check as a cancelled one.
					grantOverlayDraw(requestCode);
					break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			// For the listener settings only a cancelled result is handled. The message depends on
			// access reread from the system, not on the result code.
			if (requestCode == Constants.RESULT_NOTIFICATION_PERMISSION) {
				if (GetPermission.isNotificationPermissionGranted(mContext)) {
					ViewHelper.showSnack(mContext, snackBase, getString(R.string.snack_notification_permission_granted));
				} else {
					ViewHelper
							.showSnack(mContext, snackBase, getString(R.string.snack_notification_permission_not_granted));
				}
			}
			// Called for every cancelled request, but grantOverlayDraw acts only on
			// PERMISSION_OVERLAY_CODE, and it decides by the permission's current state.
			grantOverlayDraw(requestCode);
		}
	}

	/**
	 * Brings the lock switch, the stored flag and the service in line with whether overlay drawing
	 * is allowed now. Setting the switch fires onCheckedChanged, which shows the interstitial if
	 * one is loaded.
	 */
	private void grantOverlayDraw(int requestCode) {
		switch (requestCode) {
			case GetPermission.PERMISSION_OVERLAY_CODE:
				if (GetPermission.isOverlayDrawGranted(mContext)) {
					switchActivateLock.setChecked(true);
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, true);
					Dispatcher.startLockScreenService(LockScreenService.class, mContext);
					ViewHelper.showSnack(mContext, findViewById(R.id.mainLayout),
							getString(R.string.snack_activate_lockscreen));
				} else {
					switchActivateLock.setChecked(false);
					PreferenceUtil.saveBooleanInSharedPreferences(mContext,
							PreferenceUtil.KEY_LOCKSCREEN_ACTIVE_KEY, false);
					Dispatcher.stopLockScreenService(LockScreenService.class, mContext);
					DialogHelper.dialogPermissionCanceled(ActivitySettings.this);
					ViewHelper.showSnack(mContext, findViewById(R.id.mainLayout),
							getString(R.string.snack_deactivate_lockscreen));
				}
				break;
		}
	}

	private void restartService() {
		Log.i(TAG, "Restarting service");
		// Stops and then starts the lock service with a 500 ms sleep in between. The sleep blocks
		// the calling thread, which is the UI thread when called from onClick or a dialog
		// callback. An interrupt ends the wait early, and the start still runs.
		Dispatcher.stopLockScreenService(LockScreenService.class, mContext);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Dispatcher.startLockScreenService(LockScreenService.class, mContext);
	}

	// Banner and interstitial ads
	private void loadAds() {
		// Premium users load no ads, so the ad fields are left as they are and the exit path
		// finishes directly.
		if (!MainApplication.isPremium) {
			adsHelper = new AdsHelper(this);
			// The banner goes into R.id.setting_banner_ad_bottom. AdsHelper.loadInterstitialAd
			// gets true for the exit ad and false for the general one as its second argument.
			adsHelper.loadBannerAd(R.id.setting_banner_ad_bottom, "");
			adInterstitialExit = adsHelper.loadInterstitialAd(getString(R.string.ad_unit_id_interstitial_exit), true);
			adInterstitial = adsHelper.loadInterstitialAd(getString(R.string.ad_unit_id_interstitial), false);
		}
	}

	private void exitWithAds() {
		// An exit ad that is null or not yet loaded means the activity finishes at once.
		if (adInterstitialExit != null && adInterstitialExit.isLoaded()) {
			adInterstitialExit.show();
		} else {
			finish();
		}
	}
}
