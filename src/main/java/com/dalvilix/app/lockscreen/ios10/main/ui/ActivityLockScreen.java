/*
 * Runs the lock screen as an activity. A pager holds a center page and a left page. The center
 * page shows the clock, date, next alarm, notifications, music controls, quick toggles and app
 * shortcuts. The left page either unlocks directly or holds a PIN view. System state reaches the
 * screen through overridden callbacks for battery, time, date, headset, Bluetooth and Wi-Fi, and
 * through receivers for signal strength, notifications and music-player broadcasts, plus a content
 * observer on the next-alarm setting. Background AsyncTasks load wallpapers, radio managers and
 * the notification list, then update views in onPostExecute. The alpha of the blurred wallpaper
 * layer is shared state that scrolling, the notification list and the slide-up panel all change.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AlarmHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AnalyticHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.BitmapHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.FontHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.lib.render.ShimmerFrameLayout;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.service.NotificationService;
import com.dalvilix.app.lockscreen.ios10.lib.thread.BlurringThread;
import com.dalvilix.app.lockscreen.ios10.lib.ui.AbstractLockScreenActivity;
import com.dalvilix.app.lockscreen.ios10.lib.util.GetPermission;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.event.OnPanelInfoChanged;
import com.dalvilix.app.lockscreen.ios10.main.event.PanelStatus;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.ui.adapter.LockAdapter;
import com.dalvilix.app.lockscreen.ios10.main.ui.adapter.NotificationsAdapter;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.LockScreenViewPager;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.OnPasswordInsertedListener;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.PinView;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.SecurityInterface;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.ali.android.client.customview.view.SlidingDrawer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.marshalchen.ultimaterecyclerview.SwipeToDismissTouchListener;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

/**
 * Receives swipe-dismiss events from the notification list, PIN entries from the security view,
 * and open and close events from the right edge drawer. Several other overridden methods below
 * come from the parent class or the remaining interfaces.
 */
public class ActivityLockScreen extends AbstractLockScreenActivity implements SwipeToDismissTouchListener
        .DismissCallbacks, OnPasswordInsertedListener, OnPanelInfoChanged, SlidingDrawer.OnInteractListener {

    private final String TAG = "LockScreenActivity";
    /**
     * A single static Handler shared by every instance of the activity. It carries the delayed
     * analytics event, the blur steps posted while scrolling and the callbacks of the alarm
     * observer.
     */
    private static Handler handler = new Handler();
    /**
     * One listener shared by all five toolbar buttons. It dispatches on the id of the clicked
     * view, so a new button also needs a case in its switch.
     */
    protected View.OnClickListener bottomButtonOnClickListener;
    /**
     * ANCHORED while the slide-up panel is closed and EXPANDED while it is open. Notification
     * updates change the clear-all button and the blur only while ANCHORED, so they don't undo the
     * full blur that the open panel forces.
     */
    private PanelStatus.PanelState panelState;
    /**
     * Application context used for preferences, services and content resolution. It is assigned in
     * both onCreate and prepareLockScreenView, so it is set whichever of the two runs first.
     */
    private Context mContext;

    private View rootView;
    /**
     * The pager pages. center holds the clock, notifications and controls; left holds the security
     * container. Most view lookups in the init methods go through center, so it must be inflated
     * before they run.
     */
    private View center, left;

    /**
     * PIN lock flag and the stored PIN string that onPasswordInserted compares each entry against.
     */
    private boolean isSecurityPinSet;
    private String securityPin;
    private SecurityInterface securityView;
    private ViewGroup securityContainer;

    /**
     * Read from preferences. Here it only stops the root view from fading while the pager scrolls.
     */
    private boolean isSecurityPatternSet;
    /**
     * App launch chosen from a toolbar button and held until unlock. It is started right away when
     * no PIN is set, or after a correct PIN otherwise. Selecting any page other than page 0 clears
     * it.
     */
    private Intent actionIntent;

    private LockScreenViewPager viewPager;
    /**
     * Alpha for the blur layer, computed while scrolling toward the PIN page and truncated to two
     * decimals. Each time scrolling goes idle it is reset to 1.
     */
    private float alpha;
    /**
     * Set once page 0 is selected without a PIN. From then on, settling scrolls are pushed to page
     * 0, and the lock is removed once the scroll offset falls below 0.05.
     */
    private boolean unlock = false;

    /**
     * The base wallpaper and a blurred copy layered over it. Blurring is turned on and off through
     * the blur layer's alpha: 0 is hidden and 1 is fully shown.
     */
    private SubsamplingScaleImageView backgroundWallpaper;
    private SubsamplingScaleImageView backgroundWallpaperBlur;
    /**
     * Blur state captured when the slide-up panel opens. When the panel closes with dismissable
     * notifications listed, this state is restored.
     */
    private boolean wasWallpaperBlur;

    /**
     * Quick-toggle buttons inside the slide-up panel. Clicking one sets isButtonClicked so that
     * the icon update that follows shows a toast.
     */
    private ImageView wifiSwitchImageView, bluetoothSwitchImageView;
    private ImageView ringerSwitchImageView, brightnessSwitchImageView;
    private ImageView cameraFlashSwitchImageView;
    private SeekBarCompat brightnessSeekBar;

    /**
     * Small status-bar icons. Each one appears only when its matching ...InfoActive preference is
     * on.
     */
    private ImageView wifiStatusImageView, bluetoothStatusImageView, cellSignalImageView, airPlaneStatusImageView;
    private ImageView ringerStatusImageView, brightnessStatusImageView, headsetPlugImageView, cameraFlashStatusImageView;
    private ImageView batteryStatusImageView;

    private TextView cellOperatorNameTextView;
    private TextView batteryPercentageTextView;

    /**
     * System managers. wifiManager and bluetoothAdapter stay null until their AsyncTasks finish;
     * the Wi-Fi icon setter returns on a null manager, and the Bluetooth setter returns on a null
     * switch view.
     */
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;

    /**
     * Camera held open while the torch is lit. Non-null means on; releaseCameraFlash sets it back
     * to null.
     */
    private Camera cameraFlash;

    /**
     * Preference flags that decide whether each status icon may appear in the status bar. The
     * quick-toggle buttons work whatever these are set to.
     */
    private boolean isFlashInfoActive;
    private boolean isRingInfoActive;
    private boolean isBluetoothInfoActive;
    private boolean isBatteryInfoActive;
    private boolean isBrightInfoActive;
    private boolean isWifiInfoActive;
    private boolean isCellInfoActive;
    private boolean isAirPlaneInfoActive;

    /**
     * Set by a quick-toggle click and cleared by the next icon update. This way a toast appears
     * only for changes the user started, not for changes later reported by system broadcasts.
     */
    private boolean isButtonClicked;

    private ImageView settingsButton, calculatorButton, alarmButton, cameraButton, calendarButton;

    private RecyclerView recyclerView;
    private NotificationsAdapter notificationItemsAdapter;
    /**
     * True when every listed notification is ongoing. In that case the clear-all button stays
     * hidden and the wallpaper is not blurred.
     */
    private boolean allOnGoingNotifications;

    private ImageView notificationClearAll;

    private TextView textNotificationToast;

    /**
     * Created and registered only in AsyncCallNotificationList, and only when notification access
     * is granted and notifications are not disabled.
     */
    private NotificationReceiver notificationReceiver;

    /**
     * Receives signal-level broadcasts for the cell icon. Registered in onCreate and unregistered
     * in onDestroy.
     */
    private SignalStateReceiver cellSignalStateReceiver;

    private TextView textMainClock, textAmPm, textDate;

    private TextView textNextAlarm;
    private RelativeLayout layoutNextAlarm;

    private TextView textMusicArtist, textMusicSongName, textMusicSongLength;
    private ImageView imageMusicPlayPause, imageMusicNext, imageMusicPrevious, imageMusicSync, imageMusicArt;
    private RelativeLayout layoutMusicPlayer;

    private LinearLayout slidingUpLayout;
    private ImageView slideArrowUp, slideArrowDown;
    private SlidingDrawer edgeDrawerRight;

    /**
     * False until the music service is found already running or reports that it is ready. Until
     * then the play, next and previous buttons show a not-ready toast.
     */
    private boolean isMusicPlayerReady;

    private AlarmObserver alarmObserver;

    /**
     * Whether the next-alarm line may show at all. edgeOpened checks it before reading nextAlarm.
     */
    private boolean isAlarmEnabled;

    /**
     * Size of the notification list at the last rebuild. A change in size is one of the conditions
     * for waking the screen.
     */
    private int notificationCount;
    /**
     * Preference that lets a changed list of dismissable notifications wake the screen for five
     * seconds.
     */
    private boolean turnScreenOn;

    /**
     * Compared with Constants.CLOCK_TIME_FORMAT_24H and _12H by onTimeChanged and
     * initDateTimeAlarm.
     */
    private int timeFormat;
    /**
     * Clock typeface chosen in initDateTimeAlarm, then reused for the next-alarm line and the
     * music card texts.
     */
    private Typeface fontType;

    /**
     * When true, album art of the playing song replaces the wallpaper while music plays.
     */
    private boolean isFullScreenAlbum;

    ShimmerFrameLayout layoutShimmerView;
    private TextView shimmerTextUnlock;

    private Animation animationSliderUp, animationSliderDown;
    /**
     * Formatted next-alarm text, read in initDateTimeAlarm when the alarm display is enabled. It
     * must be non-null whenever isAlarmEnabled is true, because edgeOpened trims it.
     */
    private String nextAlarm;

    /**
     * Music-player receiver. initMusicPlayer registers it in every case, and onDestroy unregisters
     * it without any check.
     */
    BroadcastReceiver updateMusicUIReceiver;

    /**
     * Analytics tracker used for screen-view hits in onStart and onStop.
     */
    private Tracker mTracker;

    /**
     * Runs the init methods that wire the quick toggles, shortcuts and music card, and registers
     * the alarm and signal observers. These init methods look up views inside center and rootView,
     * so both must already be inflated when onCreate reaches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start with the click flag cleared, so the first icon updates made by the init calls
        // below show no toasts.
        isButtonClicked = false;
        mContext = getApplicationContext();

        // Airplane mode goes first: when it is off or its preference is off, it runs
        // initSignalView to fill the cell views.
        initAirPlaneMode();
        initWifi();
        initBluetooth();
        initRingerMode();
        initAutoBrightness();
        initFlashLight();
        initBrightnessSeekBar();
        initBottomSliderButtons();
        // Besides the music card, this registers updateMusicUIReceiver, which onDestroy needs to
        // be registered.
        initMusicPlayer();
        // Both observers are undone in onDestroy through unregisterAlarmObserver and
        // unregisterSignalStateObserver.
        registerAlarmObserver();
        registerSignalStateObserver();

        // Google analytics
        mTracker = AnalyticHelper.getDefaultTracker(this);
        // The locked event is sent two and a half seconds after creation instead of straight away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnalyticHelper.hitAnEvent(Constants.ANALYTIC_EVENT_CATEGORY, Constants.ANALYTIC_EVENT_ACTION_LOCKED, "");
            }
        }, 2500);
    }

    /**
     * Records a screen view each time the activity becomes visible; onStop sends the matching end
     * hit.
     */
    @Override
    public void onStart() {
        super.onStart();
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Refreshes the clock and date on every resume, so they are current even if no time or date
     * callback arrived while the activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        onTimeChanged();
        onDateChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends a closing screen view for the session opened by the hits in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
        // The &sc parameter set to end marks the end of the analytics session with this hit.
        hit.put("&sc", "end");
        mTracker.send(hit);
    }

    /**
     * Tears down what onCreate and the init methods set up. The observers and receivers are
     * unregistered, the torch camera is released and the unlocked event is sent, all before the
     * parent's onDestroy.
     */
    @Override
    public void onDestroy() {
        unregisterAlarmObserver();
        unregisterSignalStateObserver();
        // Frees the camera if the torch was still lit when the lock screen went away, and does
        // nothing otherwise.
        releaseCameraFlash();
        unregisterNotificationListenerReceiver();
        AnalyticHelper.hitAnEvent(Constants.ANALYTIC_EVENT_CATEGORY, Constants.ANALYTIC_EVENT_ACTION_UNLOCKED, "");
        // Safe to call without a check only because initMusicPlayer registers this receiver on
        // every path, including a disabled player.
        unregisterReceiver(updateMusicUIReceiver);
        super.onDestroy();
    }

    /**
     * Edge drawer callbacks. Opening the drawer hides the clock, the alarm line, the up arrow and
     * the notification list on the center page; closing shows them again.
     */
    @Override
    public void onOpened() {
        edgeOpened(true);
    }

    @Override
    public void onClosed() {
        edgeOpened(false);
    }

    /**
     * Builds the whole view tree and returns its root. The base wallpaper is decoded synchronously
     * here and the blur copy in the background. The other init calls need the inflated pages, so
     * they come after inflation.
     */
    @Override
    protected View prepareLockScreenView() {

        LayoutInflater inflater = getLayoutInflater();
        mContext = getApplicationContext();
        // Inflated with no parent, because the returned root is handed back to the caller to
        // attach.
        rootView = inflater.inflate(R.layout.layout_root, null);

        viewPager = (LockScreenViewPager) rootView.findViewById(R.id.view_pager);

        // The pages are inflated against the pager for their layout params but not attached;
        // LockAdapter receives both.
        center = inflater.inflate(R.layout.layout_middle, viewPager, false);
        left = inflater.inflate(R.layout.layout_left, viewPager, false);

        // security layout container
        securityContainer = (ViewGroup) left.findViewById(R.id.security_container);

        // setCurrentItem(1) opens on center. onPageSelected treats position 0 as the left, lock
        // page.
        viewPager.setAdapter(new LockAdapter(center, left));
        viewPager.setCurrentItem(1); // start in the middle
        // Scroll callbacks drive both the unlock without a PIN and the blur that fades in toward
        // the PIN page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // With no PIN and no pattern, the root view fades with the scroll offset: dragging
                // from center toward page 0 takes the offset from near 1 down to 0. An offset of
                // exactly 0.0 is skipped so that a settled page isn't made invisible.
                if (isSecurityPinSet == false && isSecurityPatternSet == false) {
                    if (positionOffset != 0.0) {
                        rootView.setAlpha(positionOffset);
                    }
                }

                // animate blur wallpaper, but only if notification view is empty
                if (isSecurityPinSet && recyclerView.getAdapter().getItemCount() == 0) {
                    // At position 1 the pager is right of center and the offset itself is used. At
                    // position 0 the offset falls from 1 to 0 as the PIN page comes in, so 1 minus
                    // the offset rises to 1. For example, an offset of 0.3 at position 0 gives an
                    // alpha of 0.7.
                    if (position == 1)
                        alpha = (0.0f + (positionOffset * 1.0f));
                    else
                        alpha = (1.0f - positionOffset);

                    // Clamp, so alpha never exceeds full opacity.
                    if (alpha >= 1.0f)
                        alpha = 1.0f;

                    // Truncate to two decimals: 0.4567 becomes 45.67, then 45, then 0.45. Each
                    // step is posted as a BlurringThread runnable on the shared handler.
                    alpha = alpha * 100;
                    alpha = (int) alpha;
                    alpha = alpha / 100;

                    handler.post(new BlurringThread(backgroundWallpaperBlur, alpha));

                } else if (positionOffset < 0.05 && unlock) {
                    // Reached when the blur branch doesn't apply, unlock has been armed and the
                    // pager has almost settled on page 0 with an offset under 0.05.
                    removeLock(false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 without a PIN: snap fully to it and arm unlock so the scroll callbacks
                // remove the lock. With a PIN nothing happens here; the PinView takes over.
                if (position == 0 && isSecurityPinSet == false) {
                    viewPager.setCurrentItem(0, true);
                    unlock = true;
                } else if (position == 0 && isSecurityPinSet) {

                } else if (position != 0) {
                    // Any other page discards the pending app launch, so a shortcut picked earlier
                    // is not started by a later unlock.
                    actionIntent = null;
                    center.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle resets alpha to 1 so the next drag starts from a known value.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    alpha = 1.0f;

                // Once unlock is armed, any fling that starts settling is redirected to page 0.
                if (state == ViewPager.SCROLL_STATE_SETTLING && unlock) {
                    viewPager.setCurrentItem(0, true);
                }
            }
        });

        // Toast line on the center page. It stays invisible until Utils.displayToast shows a
        // message in it.
        textNotificationToast = (TextView) center.findViewById(R.id.textNotificationToast);
        textNotificationToast.setVisibility(View.INVISIBLE);

        // The saved wallpaper URI. It may point at user content or at a bundled resource saved
        // after an earlier failure.
        Uri wallpaperUri = Uri.parse(PreferenceUtil.getWallpaperUri(mContext));

        backgroundWallpaper = (SubsamplingScaleImageView) rootView.findViewById(R.id.backgroundWallpaper);
        backgroundWallpaper.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        // try-with-resources closes the stream even when decoding fails. On any failure the
        // bundled wallpaper_01 is shown and its resource URI saved, so later loads here and in
        // AsyncLoadWallpaper find a readable image.
        try (InputStream wallpaperStream = mContext.getContentResolver().openInputStream(wallpaperUri)) {
            backgroundWallpaper.setImage(ImageSource.bitmap(BitmapFactory.decodeStream(wallpaperStream, null, Utils.getBitmapOptions())));
        } catch (Exception e) {
            Log.e(TAG, "prepareLockScreenView: Failed to load background wallpaper");
            backgroundWallpaper.setImage(ImageSource.resource(R.drawable.wallpaper_01));
            PreferenceUtil.saveWallpaperUriPref(mContext, "android.resource://" + mContext.getPackageName() + "/" + R.drawable.wallpaper_01);
            e.printStackTrace();
        }

        backgroundWallpaperBlur = (SubsamplingScaleImageView) rootView.findViewById(R.id.backgroundWallpaperBlur);

        // Until this task finishes, the blur view has no image; its onPostExecute also sets the
        // blur layer's alpha to 0.
        new AsyncLoadWallpaperBlur().execute();

        // Status-bar icons looked up here; the battery and cell views get their own init methods
        // below.
        wifiStatusImageView = (ImageView) rootView.findViewById(R.id.wifiSignal);
        bluetoothStatusImageView = (ImageView) rootView.findViewById(R.id.bluetoothSignal);
        ringerStatusImageView = (ImageView) rootView.findViewById(R.id.ringerMode);
        brightnessStatusImageView = (ImageView) rootView.findViewById(R.id.brightnessMode);
        headsetPlugImageView = (ImageView) rootView.findViewById(R.id.headsetPlugMode);
        cameraFlashStatusImageView = (ImageView) rootView.findViewById(R.id.flashLightMode);

        // Clock, date and next alarm first, then the security view for the left page, the battery
        // and cell views, the unlock hint, and finally the slide-up panel and the edge drawer.
        initDateTimeAlarm();
        initSecurity();

        initBatteryView();
        initSignalView();
        initUnlockShimmerView();

        initSlideUpPanel();
        initRightEdgeDrawer();

        return rootView;

    }

    /**
     * Prepares the notification list on the center page and starts loading notifications in the
     * background. The items themselves arrive later through NotificationReceiver.
     */
    @Override
    protected void initNotificationView() {
        MainApplication.showAppIconInNotification = true;

        // Starting the count at 0 means the first non-empty list with a dismissable item counts as
        // a change and can wake the screen.
        notificationCount = 0;
        turnScreenOn = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_NOTIFICATION_SCREEN_ON, false);

        recyclerView = (RecyclerView) center.findViewById(R.id.notificationContainer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The list starts empty, and the item style defaults to 2 when no preference is stored.
        notificationItemsAdapter = new NotificationsAdapter(new ArrayList<NotificationItem>(), PreferenceUtil
                .readIntFromSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_STYLE,
                        2));
        recyclerView.setAdapter(notificationItemsAdapter);

        // Swipes on list items are reported to onDismiss, with this activity as the callback.
        recyclerView.addOnItemTouchListener(new SwipeToDismissTouchListener(recyclerView, this));

        notificationClearAll = (ImageView) center.findViewById(R.id.imageNotificationClearAll);
        // Clear-all only broadcasts a remove-all command to the listener service. The list shown
        // here changes only when NotificationReceiver gets its next update broadcast.
        notificationClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Constants.KEY_FILTER_NOTIFICATION_LISTENER_SERVICE);
                i.putExtra(Constants.KEY_INTENT_EXTRA_COMMAND, Constants.KEY_INTENT_EXTRA_VALUE_REMOVE_ALL);
                sendBroadcast(i);
            }
        });

        // Checks notification access, registers the receiver, starts the listener service and asks
        // it for the current list, all off the UI thread.
        new AsyncCallNotificationList().execute();

    }

    /**
     * Unregisters the notification receiver and stops the listener service. The receiver is
     * registered only when access was granted and notifications are enabled, so the exception
     * unregisterReceiver throws for an unregistered receiver is caught and printed.
     */
    private void unregisterNotificationListenerReceiver() {
        try {
            unregisterReceiver(notificationReceiver);
            stopService(new Intent(mContext, NotificationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both swipe directions are allowed for every item; onDismiss tells them apart.
     */
    @Override
    public SwipeToDismissTouchListener.SwipeDirection dismissDirection(int position) {
        return SwipeToDismissTouchListener.SwipeDirection.BOTH;
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, List<SwipeToDismissTouchListener.PendingDismissData>
            pendingDismissData) {

        // Each pending dismissal carries the swipe direction and the adapter position of the item.
        for (SwipeToDismissTouchListener.PendingDismissData data : pendingDismissData) {
            // A left swipe dismisses the item through removePosition with the context. When that
            // returns true, the wallpaper blur is turned off. In every case a dismissed toast is
            // shown.
            if (data.direction == SwipeToDismissTouchListener.SwipeDirection.LEFT) {
                if (notificationItemsAdapter.removePosition(data.position, mContext)) {
                    BitmapHelper.setBlur(backgroundWallpaperBlur, false);
                }
                Utils.displayToast(textNotificationToast, getString(R.string
                        .notification_notification_dismissed));
                Log.i(TAG, "Notification dismissed");
            } else {
                // Any other direction opens the notification: its PendingIntent is sent, a
                // cancelled intent is only printed, and the item is removed from the list.
                NotificationItem notification = notificationItemsAdapter.getItemAtPosition(data.position);
                try {
                    notification.pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                notificationItemsAdapter.removePosition(data.position);
                // Handled like a shortcut launch. With a PIN the pager moves to the PIN page;
                // without one, actionIntent is started if possible and the lock is removed.
                onActionIntentChosen();
            }
        }
    }

    /**
     * Turns the blur on only when the blur-background preference is on and the layer is fully
     * hidden, at alpha exactly 0. Turns it off only when the layer is fully shown, at alpha
     * exactly 1. A partial alpha left by scrolling is not touched in either direction.
     */
    private void setBackgroundWallpaperBlur(boolean blur) {
        if (blur) {
            if (PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                    PreferenceUtil.KEY_NOTIFICATION_BLUR_BACKGROUND, false) && (backgroundWallpaperBlur.getAlpha() ==
                    0.0f)) {
                BitmapHelper.setBlur(backgroundWallpaperBlur, true);
            }
        } else {
            if (backgroundWallpaperBlur.getAlpha() == 1.0f) {
                BitmapHelper.setBlur(backgroundWallpaperBlur, false);
            }
        }
    }

    /**
     * Registers this activity for the drawer's open and close events, which onOpened and onClosed
     * forward to edgeOpened.
     */
    private void initRightEdgeDrawer() {
        edgeDrawerRight = (SlidingDrawer) center.findViewById(R.id.rightEdgeDrawer);
        edgeDrawerRight.setOnInteractListener(this);
    }

    /**
     * Loads the panel animations, hides the panel and wires the two arrows. The panel starts
     * ANCHORED, meaning closed.
     */
    private void initSlideUpPanel() {
        animationSliderUp = AnimationUtils.loadAnimation(this, R.anim.anim_up);
        animationSliderDown = AnimationUtils.loadAnimation(this, R.anim.anim_down);

        slidingUpLayout = (LinearLayout) center.findViewById(R.id.layoutSlidingUp);
        slidingUpLayout.setVisibility(View.GONE);

        slideArrowUp = (ImageView) center.findViewById(R.id.slide_arrow_up);
        // The up arrow consumes every event by returning true so that it receives ACTION_UP, and
        // it expands only on that release.
        slideArrowUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:

                        sliderExpand();

                        // After expanding, the down arrow's listener is replaced by one that
                        // collapses on ACTION_DOWN and returns false, so the rest of that gesture
                        // is not delivered to it.
                        slideArrowDown.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        sliderCollapse();
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });

                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        slideArrowDown = (ImageView) center.findViewById(R.id.slide_arrow_down);
        // The first down-arrow listener collapses on any touch event and consumes it. The up arrow
        // replaces it after the first expansion.
        slideArrowDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sliderCollapse();
                return true;
            }
        });

        panelState = PanelStatus.PanelState.ANCHORED;
    }

    /**
     * Closes the panel and brings back the unlock hint and the notification list. The blur follows
     * the same rules as a notification update, except that with dismissable notifications it
     * returns to the state sliderExpand saved.
     */
    private void sliderCollapse() {
        slidingUpLayout.startAnimation(animationSliderDown);
        slidingUpLayout.setVisibility(View.GONE);
        slideArrowUp.setVisibility(View.VISIBLE);

        layoutShimmerView.setVisibility(View.VISIBLE);
        hideRecyclerView(false);

        // Empty list, or only ongoing items: no clear-all button and no blur. Otherwise clear-all
        // shows and the blur goes back to what wasWallpaperBlur recorded.
        if (notificationItemsAdapter.isEmpty()) {
            notificationClearAll.setVisibility(View.GONE);
            BitmapHelper.setBlur(backgroundWallpaperBlur, false);
        } else if (allOnGoingNotifications) {
            notificationClearAll.setVisibility(View.GONE);
            BitmapHelper.setBlur(backgroundWallpaperBlur, false);
        } else {
            notificationClearAll.setVisibility(View.VISIBLE);
            if (!wasWallpaperBlur) {
                BitmapHelper.setBlur(backgroundWallpaperBlur, false);
            } else {
                BitmapHelper.setBlur(backgroundWallpaperBlur, true);
            }
        }

        // Page swipes were disabled while the panel was open; re-enabling them lets the user reach
        // the lock page again.
        viewPager.setPagingEnabled(true);

        panelState = PanelStatus.PanelState.ANCHORED;
    }

    /**
     * Opens the panel over the center page. It hides the arrow, unlock hint, list and clear-all,
     * forces full blur and blocks pager swipes until the panel collapses.
     */
    private void sliderExpand() {

        slidingUpLayout.setVisibility(View.VISIBLE);
        slidingUpLayout.startAnimation(animationSliderUp);
        slideArrowUp.setVisibility(View.GONE);

        layoutShimmerView.setVisibility(View.GONE);
        hideRecyclerView(true);
        notificationClearAll.setVisibility(View.GONE);
        // Saved before the blur is forced on, so sliderCollapse can restore the earlier state.
        // Only an alpha of exactly 1 counts as blurred.
        wasWallpaperBlur = (backgroundWallpaperBlur.getAlpha() == 1.0f) ? true : false;
        BitmapHelper.setBlur(backgroundWallpaperBlur, true);

        viewPager.setPagingEnabled(false);
        panelState = PanelStatus.PanelState.EXPANDED;
    }

    /**
     * INVISIBLE keeps the space of the hidden views so the layout doesn't shift while the drawer
     * is open. The alarm line uses GONE instead when it has nothing to show. The list fades out or
     * in through hideRecyclerView.
     */
    private void edgeOpened(boolean opened) {
        if (opened) {
            center.findViewById(R.id.layoutMainClock).setVisibility(View.INVISIBLE);
            if (isAlarmEnabled && !nextAlarm.trim().isEmpty()) {
                layoutNextAlarm.setVisibility(View.INVISIBLE);
            } else {
                layoutNextAlarm.setVisibility(View.GONE);
            }
            center.findViewById(R.id.slide_arrow_up).setVisibility(View.INVISIBLE);
            hideRecyclerView(opened);
        } else {
            center.findViewById(R.id.layoutMainClock).setVisibility(View.VISIBLE);
            if (isAlarmEnabled && !nextAlarm.trim().isEmpty()) {
                layoutNextAlarm.setVisibility(View.VISIBLE);
            } else {
                layoutNextAlarm.setVisibility(View.GONE);
            }
            center.findViewById(R.id.slide_arrow_up).setVisibility(View.VISIBLE);
            hideRecyclerView(opened);
        }
    }

    /**
     * Sets the final visibility first, then plays the fade animation over it; the animation
     * doesn't change visibility itself.
     */
    private void hideRecyclerView(boolean hide) {
        if (hide) {
            recyclerView.setVisibility(View.INVISIBLE);
            recyclerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_fade_out));
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_fade_in));
        }
    }

    /**
     * Shows the unlock hint with a shimmer when the preference is on, which is the default. Custom
     * text from preferences replaces the default string unless it is empty. When the hint is off,
     * the text is blanked and the base alpha set to 0 instead of hiding the layout.
     */
    private void initUnlockShimmerView() {
        shimmerTextUnlock = (TextView) center.findViewById(R.id.shimmerTextUnlock);
        layoutShimmerView = (ShimmerFrameLayout) center.findViewById(R.id.shimmerViewUnlock);

        if (PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_UNLOCK_TEXT_DISPLAY, true)) {

            String text = PreferenceUtil.readStringFromSharedPreferences(mContext,
                    PreferenceUtil.KEY_UNLOCK_TEXT);

            String swipeText = getString(R.string.setting_unlock_text_default);

            if (!TextUtils.isEmpty(text)) {
                swipeText = text;
            }

            shimmerTextUnlock.setTypeface(FontHelper.getSFRegular(mContext));
            shimmerTextUnlock.setText(swipeText);

            layoutShimmerView.setBaseAlpha(0.6f);
            layoutShimmerView.startShimmerAnimation();

        } else {
            shimmerTextUnlock.setText("");
            layoutShimmerView.setBaseAlpha(0.0f);
        }
    }

    private void initBatteryView() {
        batteryStatusImageView = (ImageView) rootView.findViewById(R.id.imageBatteryIcon);
        batteryPercentageTextView = (TextView) rootView.findViewById(R.id.batteryPercentage);
    }

    /**
     * Handles battery-changed, power-connected and power-disconnected intents. Both display
     * preferences default to on. With both off, the icon and percentage are hidden and no battery
     * data is read.
     */
    @Override
    protected void onBatteryChanged(Intent batteryIntent) {

        boolean isIcon = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_BATTERY_ICON, true);
        boolean isPercentage = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_BATTERY_PERCENTAGE, true);

        if (!isIcon && !isPercentage) {
            batteryStatusImageView.setVisibility(View.GONE);
            batteryPercentageTextView.setVisibility(View.GONE);
        } else {
            Intent intent;

            // Power connect and disconnect intents carry no level, so the current state is taken
            // from the sticky ACTION_BATTERY_CHANGED intent that registerReceiver returns when
            // given a null receiver.
            if (batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                intent = batteryIntent;
            } else {
                intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }

            // A toast appears only for charger connect and disconnect, not for ordinary level
            // changes.
            if (batteryIntent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                Log.i(TAG, "Battery charger connected received");
                Utils.displayToast(textNotificationToast, getString(R.string.notification_charger_connected));
            } else if (batteryIntent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                Log.i(TAG, "Battery charger disconnected received");
                Utils.displayToast(textNotificationToast, getString(R.string.notification_charger_disconnected));
            }

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status;
            boolean isCharging;

            // Fraction of full charge. For example, level 57 on scale 100 gives 0.57: the text
            // shows 57%, and the icon, when not charging, is sig_battery_4 because 0.57 is above
            // 0.4 but not above 0.6.
            float batteryPct = level / (float) scale;

            if (isPercentage) {
                batteryPercentageTextView.setVisibility(View.VISIBLE);

                if (!isIcon) {
                    // Without the icon, the percentage moves to the right edge with zero margins
                    // to take its place.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) batteryPercentageTextView
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMarginEnd(0);
                    params.setMargins(0, 0, 0, 0);
                    batteryPercentageTextView.setLayoutParams(params);

                }

                // The (int) cast truncates, so 0.999 shows as 99%.
                batteryPercentageTextView.setText((int) (batteryPct * 100) + "%");

            } else {
                batteryPercentageTextView.setVisibility(View.GONE);

            }

            if (isIcon) {
                batteryStatusImageView.setVisibility(View.VISIBLE);

                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL counts as charging, so a full battery still on the charger keeps the
                // charging icon.
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager
                        .BATTERY_STATUS_FULL;

                if (isCharging) {
                    //show charging icon irrespective of current charge status
                    batteryStatusImageView.setImageResource(R.drawable.sig_battery_charging);
                } else {
                    // Bands are checked from the top and each lower bound is exclusive. Exactly
                    // 0.9 therefore gets sig_battery_7, and exactly 0.6 gets sig_battery_4.
                    if (batteryPct > 0.9f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_full);
                    } else if (batteryPct > 0.8f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_7);
                    } else if (batteryPct > 0.7f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_6);
                    } else if (batteryPct > 0.6f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_5);
                    } else if (batteryPct > 0.4f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_4);
                    } else if (batteryPct > 0.2f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_3);
                    } else if (batteryPct > 0.1f) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_2);
                    } else if (batteryPct >= 0) {
                        batteryStatusImageView.setImageResource(R.drawable.sig_battery_1);
                    }
                }

            } else {
                batteryStatusImageView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies clock and date size, font and colour from preferences, decides whether the AM/PM
     * marker shows and loads the next-alarm line. It must run before onTimeChanged and
     * onDateChanged, which use the views and timeFormat it sets.
     */
    private void initDateTimeAlarm() {

        float clockTextSize = PreferenceUtil.readFloatFromSharedPreferences(mContext,
                PreferenceUtil.KEY_TEXT_SIZE_CLOCK);
        float dateTextSize = PreferenceUtil.readFloatFromSharedPreferences(mContext,
                PreferenceUtil.KEY_TEXT_SIZE_DATE);
        int fontType = PreferenceUtil.readIntFromSharedPreferences(mContext,
                PreferenceUtil.KEY_FONT_TYPE, 1);

        int fontColor = ViewHelper.fontColor(this);

        textMainClock = (TextView) center.findViewById(R.id.textMainClock);
        textAmPm = (TextView) center.findViewById(R.id.textAmPm);
        textDate = (TextView) center.findViewById(R.id.textDate);

        // Sizes are stored in pixels. The AM/PM marker is a fifth of the clock size, so 200 px
        // gives 40 px.
        textMainClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockTextSize);
        textAmPm.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockTextSize / 5);
        textDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);

        // Only the digital font changes these params: it pushes the date 15 px down.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textDate.getLayoutParams();

        switch (fontType) {
            case Constants.CLOCK_FONT_TYPE_ANDROID:
                this.fontType = FontHelper.getRobotoRegular(this);
                break;
            case Constants.CLOCK_FONT_TYPE_IOS:
                this.fontType = FontHelper.getSFUltraLight(this);
                break;
            case Constants.CLOCK_FONT_TYPE_GOTHAM:
                this.fontType = FontHelper.getGothamThin(this);
                break;
            case Constants.CLOCK_FONT_TYPE_DIGITAL:
                this.fontType = FontHelper.getDigital(this);
                params.setMargins(0, 15, 0, 0);
                break;
            // Unknown font values fall back to the same typeface as CLOCK_FONT_TYPE_IOS.
            default:
                this.fontType = FontHelper.getSFUltraLight(this);
                break;
        }

        textMainClock.setTypeface(this.fontType);
        textAmPm.setTypeface(this.fontType);
        textDate.setTypeface(this.fontType);

        textMainClock.setTextColor(fontColor);
        textAmPm.setTextColor(fontColor);
        textDate.setTextColor(fontColor);

        // Defaults to 0 when unset. onTimeChanged uses 24-hour output only for
        // CLOCK_TIME_FORMAT_24H and 12-hour output for every other value.
        timeFormat = PreferenceUtil.readIntFromSharedPreferences(mContext,
                PreferenceUtil.KEY_TIME_FORMAT, 0);

        // Hidden by default and shown only in 12-hour format when the AM/PM preference is on; in
        // 24-hour mode the marker view is never filled.
        textAmPm.setVisibility(View.GONE);

        if (timeFormat == Constants.CLOCK_TIME_FORMAT_12H) {
            if (PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                    PreferenceUtil.KEY_TIME_AM_PM)) {
                textAmPm.setVisibility(View.VISIBLE);
            }
        }

        isAlarmEnabled = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_NEXT_ALARM_DISPLAY, true);

        layoutNextAlarm = (RelativeLayout) center.findViewById(R.id.layoutNextAlarm);

        if (isAlarmEnabled) {

            // A null or empty result hides the alarm line even though the display preference is
            // on.
            nextAlarm = AlarmHelper.getNextAlarm(this);

            if (nextAlarm != null && !nextAlarm.equals("")) {
                textNextAlarm = (TextView) center.findViewById(R.id.textNextAlarm);
                textNextAlarm.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize);
                textNextAlarm.setTextColor(ViewHelper.fontColor(this));
                textNextAlarm.setTypeface(this.fontType);

                // Made visible again in case an earlier pass had set it to GONE.
                if (layoutNextAlarm.getVisibility() == View.GONE)
                    layoutNextAlarm.setVisibility(View.VISIBLE);

                textNextAlarm.setText(nextAlarm);

            } else {
                layoutNextAlarm.setVisibility(View.GONE);
            }
        } else {
            layoutNextAlarm.setVisibility(View.GONE);
        }

    }

    /**
     * Rewrites the clock from the current time in the default locale. In 24-hour mode it writes
     * one HH:mm string. Otherwise h:mm a is split at the first space: "9:05 PM" gives "9:05" for
     * the clock and " PM", leading space included, for the marker view.
     */
    @Override
    protected void onTimeChanged() {

        Log.i(TAG, "Time ACTION_TIME_CHANGED received");

        if (timeFormat == Constants.CLOCK_TIME_FORMAT_24H) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getDefault());

            textMainClock.setText(simpleDateFormat.format(Calendar.getInstance().getTime()));
        } else {
            String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(Calendar.getInstance().getTime());

            // The marker follows the space after the time, whatever its length.
            String hoursAndMinutes = time.substring(0, time.indexOf(' '));
            String amPmMarker = time.substring(time.indexOf(' '));

            textMainClock.setText(hoursAndMinutes);
            textAmPm.setText(amPmMarker);
        }

    }

    /**
     * The pattern gives the full weekday, the full month name and the day of the month, with a
     * trailing space, in the default locale.
     */
    @Override
    protected void onDateChanged() {

        Log.i(TAG, "Date ACTION_DATE_CHANGED received");

        textDate.setText(new SimpleDateFormat("EEEE, MMMM d ", Locale.getDefault()).format(Calendar.getInstance()
                .getTime()));
    }

    /**
     * A state extra of 1 shows the headset icon at once. Any other value, or a missing extra read
     * as -1, falls back to asking AudioManager whether a wired headset is on.
     */
    @Override
    protected void onHeadSetPlugChanged(Intent intent) {
        if (intent.getIntExtra("state", -1) == 1) {
            headsetPlugImageView.setVisibility(View.VISIBLE);
        } else {
            // Fetched lazily here in case this callback arrives before initRingerMode has set the
            // manager.
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager.isWiredHeadsetOn()) {
                headsetPlugImageView.setVisibility(View.VISIBLE);
            } else {
                headsetPlugImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the PIN settings. With a PIN enabled, a new PinView is placed in the left page's
     * container and reports entries to onPasswordInserted. Without a PIN the container is emptied,
     * and swiping to page 0 unlocks.
     */
    private void initSecurity() {

        securityPin = PreferenceUtil.readStringFromSharedPreferences(mContext,
                PreferenceUtil.KEY_SECURITY_PIN);
        isSecurityPinSet = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_SECURITY_PIN_ENABLED, false);
        isSecurityPatternSet = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_SECURITY_PATTERN_ENABLED, false);

        if (isSecurityPinSet) {
            securityView = new PinView(this);
            securityView.setPasswordListener(this);
            securityContainer.removeAllViews();
            securityContainer.addView((PinView) securityView);
        } else {
            securityContainer.removeAllViews();
        }
    }

    /**
     * Shared last step for shortcut launches. With a PIN, the pager moves to the PIN page and
     * actionIntent waits for onPasswordInserted. Without one, the intent is started here, any
     * failure to start is only printed, and the lock is removed in either case.
     */
    private void onActionIntentChosen() {
        if (isSecurityPinSet) {
            // go to lock view if device is locked
            viewPager.setCurrentItem(0, true);
        } else {
            try {
                startActivity(actionIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeLock(false);
        }
    }

    /**
     * Paging is re-enabled on reset and disabled on touch down, so a gesture reported through
     * these two callbacks doesn't also move the pager.
     */
    @Override
    public void onResetMotion() {
        viewPager.setPagingEnabled(true);
    }

    @Override
    public void onTouchDown() {
        viewPager.setPagingEnabled(false);
    }

    /**
     * called when a PIN or Pattern is inserted
     *
     * @param securityInterface view
     * @param password          PIN or Pattern
     */
    @Override
    public void onPasswordInserted(SecurityInterface securityInterface, String password) {
        // if correct
        if (password.equals(securityPin)) {
            // On a match any pending shortcut is started before the lock is removed. The check is
            // a plain string equality against the stored PIN.
            securityView.onCorrectPassword();
            if (actionIntent != null) {
                startActivity(actionIntent);
            }
            removeLock(false);
        } else {
            // A wrong entry leaves the lock in place and lets the PIN view react.
            securityView.onWrongPassword();
        }
    }

    /**
     * Opens the system settings
     */
    @Override
    public void onSettingsOpen() {
        // NEW_TASK lets the settings screen start in its own task from this activity.
        Intent openSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is only stored here; onActionIntentChosen decides whether it starts now or
        // after the PIN.
        actionIntent = openSettings;

        Log.i(TAG, "Opening system settings");
        onActionIntentChosen();
    }

    /**
     * Opens the device calculator application
     */
    @Override
    public void onCalculatorOpen() {
        // Collects installed packages whose lowercased name contains calcul, then launches the
        // first one, in the order getInstalledPackages returned them, that has a launcher intent.
        // If none matches or none can be launched, nothing happens and actionIntent keeps its
        // previous value.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        for (PackageInfo pi : packs) {
            if (pi.packageName.toLowerCase().contains("calcul")) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("appName", pi.applicationInfo.loadLabel(pm));
                map.put("packageName", pi.packageName);
                items.add(map);
            }
        }

        if (items.size() >= 1) {
            for (int j = 0; j < items.size(); j++) {
                String packageName = (String) items.get(j).get("packageName");

                Log.i(TAG, "Opening calculator with " + packageName);

                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    actionIntent = launchIntent;
                    onActionIntentChosen();
                    // Stop at the first package that could be launched, so at most one app opens.
                    return;
                }
            }
        }
    }

    /**
     * Opens the device alarm application
     */
    @Override
    public void onAlarmOpen() {
        // Opens the system set-alarm screen through the standard AlarmClock action.
        Intent openClock = new Intent(AlarmClock.ACTION_SET_ALARM);
        openClock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent = openClock;

        Log.i(TAG, "Opening alarm");
        onActionIntentChosen();
    }

    /**
     * Opens the device camera application
     */
    @Override
    public void onCameraOpen() {
        // Asks for a still-image camera app; the user's default camera handles it.
        Intent openCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        openCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent = openCamera;

        Log.i(TAG, "Opening camera");
        onActionIntentChosen();
    }

    /**
     * Opens the device calendar application
     */
    @Override
    public void onCalendarOpen() {
        // Builds the calendar content URI with a time path and the current time in milliseconds
        // appended, the form that opens a calendar view at a given moment.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());

        Intent openCalendar = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        openCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent = openCalendar;

        Log.i(TAG, "Opening calender");
        onActionIntentChosen();
    }

    /**
     * Sets up the flash light according to user interaction
     */
    @SuppressLint("NewApi")
    private void initFlashLight() {
        // Reads whether the flash status icon may show, then wires the torch switch. The icon is
        // set once at the end from whether a camera is already held.
        isFlashInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_STATUS_FLASH);

        cameraFlashSwitchImageView = (ImageView) center.findViewById(R.id.slidingSwitchFlashLight);
        cameraFlashSwitchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isButtonClicked = true;

                // A null camera means the torch is off. Open the default camera, switch its flash
                // to torch mode and start preview, which this legacy Camera API needs to light the
                // flash. The window is kept awake while the torch is lit.
                if (cameraFlash == null) {

                    Log.i(TAG, "Flash light switch clicked. Turning ON");

                    try {
                        cameraFlash = Camera.open();
                        Camera.Parameters p = cameraFlash.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cameraFlash.setParameters(p);
                        cameraFlash.startPreview();

                        setFlashLightIcon(1);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception e) {
                        // Any failure while opening or configuring the camera shows the off icon
                        // and prints the error.
                        setFlashLightIcon(0);
                        e.printStackTrace();
                    }
                } else {
                    // A held camera means the torch is on. It is released, and the keep-awake flag
                    // is cleared.
                    Log.i(TAG, "Flash light switch clicked. Turning OFF");
                    releaseCameraFlash();
                    setFlashLightIcon(0);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        if (cameraFlash == null) {
            setFlashLightIcon(0);
        } else {
            setFlashLightIcon(1);
        }
    }

    /**
     * Sets up the music card when the player type is not disabled and decides readiness from the
     * service's static state. It then registers the receiver for the service's broadcasts in every
     * case.
     */
    private void initMusicPlayer() {

        isFullScreenAlbum = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_MUSIC_PLAYER_FULL_SCREEN_ALBUM, false);

        int musicPlayerType = PreferenceUtil.readIntFromSharedPreferences(mContext,
                PreferenceUtil.KEY_MUSIC_PLAYER, 0);

        layoutMusicPlayer = (RelativeLayout) center.findViewById(R.id.layoutMusicPlayer);

        if (musicPlayerType != Constants.MUSIC_PLAYER_DISABLED) {

            layoutMusicPlayer.setVisibility(View.VISIBLE);

            textMusicArtist = (TextView) center.findViewById(R.id.textMusicArtist);
            textMusicSongName = (TextView) center.findViewById(R.id.textMusicSongName);
            textMusicSongLength = (TextView) center.findViewById(R.id.textMusicSongLength);

            // fontType is the clock typeface that initDateTimeAlarm sets; it is null until that
            // method has run.
            textMusicArtist.setTypeface(fontType);
            textMusicSongName.setTypeface(fontType);
            textMusicSongLength.setTypeface(fontType);

            imageMusicSync = (ImageView) center.findViewById(R.id.imageMusicSync);
            imageMusicPlayPause = (ImageView) center.findViewById(R.id.imageMusicPlayPause);
            imageMusicNext = (ImageView) center.findViewById(R.id.imageMusicNext);
            imageMusicPrevious = (ImageView) center.findViewById(R.id.imageMusicPrevious);
            imageMusicArt = (ImageView) center.findViewById(R.id.imageMusicArt);

            imageMusicSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sync acts only when the player is ready and, unlike the transport buttons,
                    // gives no not-ready toast.
                    if (isMusicPlayerReady) {
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_sync));
                        MusicPlayerService.syncPlayList();
                    }
                }
            });

            imageMusicPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMusicPlayerReady)
                        MusicPlayerService.playPause();
                    else
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_ready_not));
                }
            });

            imageMusicNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMusicPlayerReady)
                        MusicPlayerService.playNext();
                    else
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_ready_not));
                }
            });

            imageMusicPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMusicPlayerReady)
                        MusicPlayerService.playPrevious();
                    else
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_ready_not));
                }
            });

            // Already playing: the player is ready at once, gets the pause icon and shows the
            // current song.
            if (MusicPlayerService.isPlaying()) {
                isMusicPlayerReady = true;

                imageMusicPlayPause.setImageResource(R.drawable.music_pause);

                setSongDetails();

            } else {
                imageMusicPlayPause.setImageResource(R.drawable.music_play);

                // Service not running: start it and wait. isMusicPlayerReady becomes true when its
                // READY broadcast arrives.
                if (!MusicPlayerService.isAlive) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_loading));
                    startService(new Intent(mContext, MusicPlayerService.class));

                } else {
                    // Service running but paused: the player is ready now. autoPlay resumes
                    // playback instead of only showing the song details.
                    isMusicPlayerReady = true;

                    if (MusicPlayerService.autoPlay)
                        MusicPlayerService.playPause();
                    else
                        setSongDetails();
                }

            }
        } else {
            layoutMusicPlayer.setVisibility(View.GONE);
        }

        // The five service actions this screen reacts to; each is handled by its own if in
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.INTENT_ACTION_MUSIC_PLAY);
        filter.addAction(Constants.INTENT_ACTION_MUSIC_PAUSE);
        filter.addAction(Constants.INTENT_ACTION_MUSIC_READY);
        filter.addAction(Constants.INTENT_ACTION_MUSIC_EMPTY);
        filter.addAction(Constants.INTENT_ACTION_MUSIC_WALLPAPER);

        updateMusicUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "onReceive: " + intent.getAction());

                if (intent.getAction().equals(Constants.INTENT_ACTION_MUSIC_PLAY)) {
                    imageMusicPlayPause.setImageResource(R.drawable.music_pause);
                    setSongDetails();
                }

                // Pausing restores the wallpaper that full-screen album art may have replaced.
                if (intent.getAction().equals(Constants.INTENT_ACTION_MUSIC_PAUSE)) {
                    imageMusicPlayPause.setImageResource(R.drawable.music_play);
                    new AsyncLoadWallpaper().execute();
                }

                // The ready toast appears only on the first READY, not when the flag was already
                // true.
                if (intent.getAction().equals(Constants.INTENT_ACTION_MUSIC_READY)) {
                    if (!isMusicPlayerReady) {
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_ready));
                    }
                    isMusicPlayerReady = true;
                    setSongDetails();
                }

                // Empty playlist: the play icon and placeholder details, which also reload the
                // wallpaper.
                if (intent.getAction().equals(Constants.INTENT_ACTION_MUSIC_EMPTY)) {
                    imageMusicPlayPause.setImageResource(R.drawable.music_play);
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_music_player_empty));
                    setSongDetails();
                }

                if (intent.getAction().equals(Constants.INTENT_ACTION_MUSIC_WALLPAPER)) {
                    new AsyncLoadWallpaper().execute();

                }
            }
        };

        // Registered outside the disabled check, so the unconditional unregister in onDestroy
        // always finds it.
        registerReceiver(updateMusicUIReceiver, filter);

    }

    /**
     * Fills the music card from MainApplication.songNowPlaying. With full-screen album art on, the
     * art replaces the wallpaper only while music plays; otherwise the wallpaper is reloaded. With
     * no song, placeholder text and art are shown and the wallpaper is reloaded.
     */
    private void setSongDetails() {

        if (MainApplication.songNowPlaying != null) {

            textMusicArtist.setText(MainApplication.songNowPlaying.getArtist());
            textMusicSongName.setText(MainApplication.songNowPlaying.getTitle());
            textMusicSongLength.setText(MainApplication.songNowPlaying.getDuration());

            BitmapHelper.setAlbumArt(mContext, MainApplication.songNowPlaying.getData(), imageMusicArt);

            if (isFullScreenAlbum) {
                if (MusicPlayerService.isPlaying()) {
                    BitmapHelper.setFullScreenAlbumArt(mContext, MainApplication.songNowPlaying.getData(),
                            backgroundWallpaper);

                } else {
                    new AsyncLoadWallpaper().execute();
                }
            }

        } else {
            textMusicArtist.setText("No Artist");
            textMusicSongName.setText("No Title");
            textMusicSongLength.setText("0:00");
            imageMusicArt.setImageDrawable(getResources().getDrawable(R.drawable.music_default_album));
            new AsyncLoadWallpaper().execute();
        }
    }

    /**
     * Status 0 is off and 1 is on; any other value only hides the status icon and clears the click
     * flag. A toast shows only when the change came from the switch, and the flag is cleared at
     * the end in every case.
     */
    private void setFlashLightIcon(int status) {
        cameraFlashStatusImageView.setVisibility(View.GONE);

        switch (status) {
            case 0:
                Log.i(TAG, "Flash light OFF");

                cameraFlashSwitchImageView.setImageResource(R.drawable.btn_flashlight_off);
                cameraFlashStatusImageView.setVisibility(View.GONE);

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_flash_light_off));
                }

                break;
            case 1:
                Log.i(TAG, "Flash light ON");
                cameraFlashSwitchImageView.setImageResource(R.drawable.btn_flashlight_on);

                if (isFlashInfoActive) {
                    cameraFlashStatusImageView.setVisibility(View.VISIBLE);
                    cameraFlashStatusImageView.setImageResource(R.drawable.sig_flashlight_on);
                }

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_flash_light_on));
                }

                break;
        }

        isButtonClicked = false;
    }

    /**
     * Stops the preview and releases the camera, then sets the field to null so the switch sees
     * the torch as off. A second call does nothing.
     */
    private void releaseCameraFlash() {
        try {
            if (cameraFlash != null) {
                cameraFlash.stopPreview();
                cameraFlash.release();
                cameraFlash = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initiates the brightness SeekBar according to the user interaction
     */
    private void initBrightnessSeekBar() {

        // Stays 0 if the system setting can't be read.
        int curBrightnessValue = 0;

        try {
            curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {

        }

        Log.i(TAG, "Current brightness value " + curBrightnessValue);

        brightnessSeekBar = (SeekBarCompat) center.findViewById(R.id.slidingSeekBarBrightness);

        // 255 is the top of the system SCREEN_BRIGHTNESS range, so progress maps one to one onto
        // the setting. For example, progress 127 writes 127.
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setProgress(curBrightnessValue);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the setting; the initial setProgress above doesn't.
                if (fromUser) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Grabbing the thumb switches the system to manual brightness mode. The icon is
                // refreshed when the drag ends.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System
                        .SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setAutoBrightnessIcon();
            }
        });
    }

    /**
     * Initiates the AutoBrightness view according to the user interaction
     */
    private void initAutoBrightness() {
        // Wires the auto-brightness switch and shows the current mode's icon once at startup.
        isBrightInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_STATUS_BRIGHTNESS);

        brightnessSwitchImageView = (ImageView) center.findViewById(R.id.slidingSwitchBrightness);
        brightnessSwitchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isButtonClicked = true;

                // The mode is read with AUTOMATIC as the fallback. MANUAL switches to AUTOMATIC;
                // anything else switches to MANUAL at a brightness of 127, about half of the 0 to
                // 255 range.
                if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings
                        .System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System
                        .SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Log.i(TAG, "Auto brightness switch clicked. Current mode NORMAL");
                    Log.i(TAG, "Setting brightness mode to AUTO");
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings
                            .System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    setAutoBrightnessIcon();
                } else {
                    Log.i(TAG, "Auto brightness switch clicked. Current mode AUTO");
                    Log.i(TAG, "Setting brightness mode to NORMAL");
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings
                            .System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
                    setAutoBrightnessIcon();
                }

            }
        });

        setAutoBrightnessIcon();

    }

    /**
     * Sets the current brightness view
     */
    private void setAutoBrightnessIcon() {

        // Icon choice follows the system mode read fresh here, not a cached value, so it also
        // reflects changes made by the seek bar.
        if (isBrightInfoActive) {
            brightnessStatusImageView.setVisibility(View.VISIBLE);
        } else {
            brightnessStatusImageView.setVisibility(View.GONE);
        }

        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System
                .SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

            Log.i(TAG, "Setting brightness icon AUTO");

            brightnessSwitchImageView.setImageResource(R.drawable.btn_brightness_auto);
            brightnessStatusImageView.setImageResource(R.drawable.sig_brightness_auto);

            if (isButtonClicked) {
                Utils.displayToast(textNotificationToast, getString(R.string.notification_brightness_auto));
            }

        } else {
            Log.i(TAG, "Setting brightness icon NORMAL");

            brightnessSwitchImageView.setImageResource(R.drawable.btn_brightness_normal);
            brightnessStatusImageView.setImageResource(R.drawable.sig_brightness_normal);

            if (isButtonClicked) {
                Utils.displayToast(textNotificationToast, getString(R.string.notification_brightness_normal));
            }
        }

        isButtonClicked = false;
    }

    /**
     * Initiates the RingerMode view
     */
    private void initRingerMode() {

        // Reads the status preference, keeps the AudioManager for later callbacks and shows the
        // current ringer mode.
        isRingInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_STATUS_RING);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ringerSwitchImageView = (ImageView) center.findViewById(R.id.slidingSwitchRinging);
        ringerSwitchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "Ringer switch clicked. Current status " + audioManager.getRingerMode());

                isButtonClicked = true;

                // Cycles silent, vibrate, normal, silent using the platform values 0, 1 and 2. For
                // example, normal (2) becomes (2 + 1) % 3 = 0, which is silent.
                int nextMode = (audioManager.getRingerMode() + 1) % 3;
                audioManager.setRingerMode(nextMode);
                setRingerModeIcon(nextMode);

            }
        });

        setRingerModeIcon(audioManager.getRingerMode());

    }

    /**
     * Sets the RingerModeIcon according to the status currently set
     *
     * @param mode The RingerMode status
     *             <p/>
     *             AudioManager.RINGER_MODE_SILENT
     *             AudioManager.RINGER_MODE_VIBRATE
     *             AudioManager.RINGER_MODE_NORMAL
     */
    private void setRingerModeIcon(int mode) {
        if (isRingInfoActive) {
            ringerStatusImageView.setVisibility(View.VISIBLE);
        } else {
            ringerStatusImageView.setVisibility(View.GONE);
        }
        switch (mode) {
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i(TAG, "Setting ringer mode to RINGER_MODE_NORMAL");
                ringerSwitchImageView.setImageResource(R.drawable.btn_volume_on);
                ringerStatusImageView.setImageResource(R.drawable.sig_ringer_on);

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_ringing_on));
                }

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i(TAG, "Setting ringer mode to RINGER_MODE_VIBRATE");
                ringerSwitchImageView.setImageResource(R.drawable.btn_vibration_on);
                ringerStatusImageView.setImageResource(R.drawable.sig_ringer_vibrate);

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_ringing_vibrate));
                }

                break;
            case AudioManager.RINGER_MODE_SILENT:
                Log.i(TAG, "Setting ringer mode to RINGER_MODE_SILENT");
                ringerSwitchImageView.setImageResource(R.drawable.btn_volume_off);
                ringerStatusImageView.setImageResource(R.drawable.sig_ringer_silent);

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_ringing_silent));
                }

                break;

        }

        // Clears the click flag so later mode changes from elsewhere show no toast.
        if (isButtonClicked)
            isButtonClicked = false;
    }

    /**
     * Initiates the Bluetooth view according to the system status
     */
    private void initBluetooth() {
        // The adapter lookup and the preference read happen off the UI thread; the switch is wired
        // in onPostExecute.
        new AsyncInitBluetooth().execute();
    }

    /**
     * A missing state extra is read as STATE_OFF.
     */
    @Override
    protected void onBluetoothStatusChanged(Intent intent) {
        int extraBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        Log.i(TAG, "Bluetooth status changed received as " + extraBluetoothState);
        setBluetoothIcon(extraBluetoothState);
    }

    /**
     * Sets the current Bluetooth status icon
     *
     * @param state Current Bluetooth status
     *
     */
    private void setBluetoothIcon(int state) {
        // The status icon is hidden first and shown again only for ON or CONNECTED when the
        // Bluetooth status preference is on. Until AsyncInitBluetooth has set the switch view,
        // updates do nothing more.
        bluetoothStatusImageView.setVisibility(View.GONE);

        if (bluetoothSwitchImageView != null) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:

                    if (isButtonClicked) {
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_bluetooth_disabled));
                        isButtonClicked = false;
                    }

                    bluetoothSwitchImageView.setImageResource(R.drawable.btn_bluetooth_disabled);
                    break;
                case BluetoothAdapter.STATE_ON:

                    if (isButtonClicked) {
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_bluetooth_enabled));
                        isButtonClicked = false;
                    }

                    bluetoothSwitchImageView.setImageResource(R.drawable.btn_bluetooth_on);

                    if (isBluetoothInfoActive) {
                        bluetoothStatusImageView.setVisibility(View.VISIBLE);
                        bluetoothStatusImageView.setImageResource(R.drawable.sig_bluetooth_on);
                    }

                    break;
                // Turning off and turning on share the connecting image; only OFF and ON show a
                // click toast.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothSwitchImageView.setImageResource(R.drawable.btn_bluetooth_connecting);
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    bluetoothSwitchImageView.setImageResource(R.drawable.btn_bluetooth_connected);

                    if (isBluetoothInfoActive) {
                        bluetoothStatusImageView.setVisibility(View.VISIBLE);
                        bluetoothStatusImageView.setImageResource(R.drawable.sig_bluetooth_connect);
                    }

                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothSwitchImageView.setImageResource(R.drawable.btn_bluetooth_connecting);
                    break;
            }
        }
    }

    /**
     * The manager and the preference load in the background; the switch is wired in onPostExecute.
     */
    private void initWifi() {
        new AsyncInitWiFi().execute();
    }

    /**
     * A missing state extra is read as WIFI_STATE_UNKNOWN, which setWifiIcon resolves through
     * isWifiEnabled.
     */
    @Override
    protected void onWifiStatusChanged(Intent intent) {
        int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        Log.i(TAG, "Wifi status changed received as " + extraWifiState);
        setWifiIcon(extraWifiState);
    }

    /**
     * Sets the current WiFi icon
     *
     * @param wiFiState The current status of the WiFi
     */
    private void setWifiIcon(int wiFiState) {
        // Needs wifiManager from AsyncInitWiFi; before that, updates are ignored. The level sorts
        // the current connection's RSSI into buckets 0 to 4. DISABLED, ENABLED and an UNKNOWN
        // state resolved as enabled also update the status icon; the transitional states only swap
        // the switch image.
        if (wifiManager != null) {
            int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
            if (wifiSwitchImageView != null) {
                switch (wiFiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_off);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_off);
                        wifiStatesChanged(WifiManager.WIFI_STATE_DISABLED, level);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_on);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_on);
                        wifiStatesChanged(WifiManager.WIFI_STATE_ENABLED, level);
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        if (wifiManager.isWifiEnabled()) {
                            wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_on);
                            wifiStatesChanged(WifiManager.WIFI_STATE_ENABLED, level);
                        } else {
                            wifiSwitchImageView.setImageResource(R.drawable.btn_wifi_off);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows the signal icon only when Wi-Fi is enabled, the active network is Wi-Fi and the status
     * preference is on. Levels 1 to 4 map to the 25 to 100 percent images; level 0 keeps whatever
     * image the view already has.
     */
    private void wifiStatesChanged(int state, int level) {
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLED:
                if (isWifiConnected()) {
                    Log.i(TAG, "WiFi enabled and connected");

                    // The enabled toast appears only once the connection is up, and only for the
                    // click that caused it.
                    if (isButtonClicked) {
                        Utils.displayToast(textNotificationToast, getString(R.string.notification_wifi_enabled));
                        isButtonClicked = false;
                    }

                    if (isWifiInfoActive) {
                        Log.i(TAG, "WiFi info enabled");
                        Log.i(TAG, "WiFi setting icon level " + level);

                        wifiStatusImageView.setVisibility(View.VISIBLE);
                        switch (level) {
                            case 1:
                                wifiStatusImageView.setImageResource(R.drawable.sig_wifi_25);
                                break;
                            case 2:
                                wifiStatusImageView.setImageResource(R.drawable.sig_wifi_50);
                                break;
                            case 3:
                                wifiStatusImageView.setImageResource(R.drawable.sig_wifi_75);
                                break;
                            case 4:
                                wifiStatusImageView.setImageResource(R.drawable.sig_wifi_100);
                                break;
                        }
                    } else {
                        Log.i(TAG, "WiFi info disabled");
                        wifiStatusImageView.setVisibility(View.GONE);
                    }
                } else {
                    Log.i(TAG, "WiFi enabled but not connected");
                    wifiStatusImageView.setVisibility(View.GONE);
                }
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                Log.i(TAG, "WiFi disabled");
                wifiStatusImageView.setVisibility(View.GONE);

                if (isButtonClicked) {
                    Utils.displayToast(textNotificationToast, getString(R.string.notification_wifi_disabled));
                    isButtonClicked = false;
                }
                break;
            default:
                wifiStatusImageView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Connected means an active network exists and its type is Wi-Fi. When
     * Utils.checkIsMarshmallow() is true, the calling thread waits one second before returning.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if (Utils.checkIsMarshmallow()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * With the airplane status preference on and airplane mode on, the cell icon and operator name
     * are hidden and the airplane icon shown. Every other case hides the airplane icon and
     * rebuilds the cell view. The airplane branch needs the cell views to be already looked up by
     * initSignalView.
     */
    private void initAirPlaneMode() {
        airPlaneStatusImageView = (ImageView) rootView.findViewById(R.id.airplaneSignal);
        isAirPlaneInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_STATUS_AIR_PLANE);

        if (isAirPlaneInfoActive) {
            boolean isAirPlaneModeOn;
            isAirPlaneModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

            if (isAirPlaneModeOn) {
                cellSignalImageView.setVisibility(View.GONE);
                cellOperatorNameTextView.setVisibility(View.GONE);
                airPlaneStatusImageView.setVisibility(View.VISIBLE);
                airPlaneStatusImageView.setImageResource(R.drawable.sig_airplane_on);
            } else {
                airPlaneStatusImageView.setVisibility(View.GONE);
                initSignalView();
            }
        } else {
            airPlaneStatusImageView.setVisibility(View.GONE);
            initSignalView();
        }
    }

    /**
     * Initiates the signal view and displays the cellular operator name according to user interaction
     */
    private void initSignalView() {

        // Looks up the cell views and fills the operator text. A custom carrier text from
        // preferences wins; otherwise the SIM operator name is used when the SIM is ready, and NO
        // SIM when it isn't. The text is uppercased, and an empty name hides the label.
        isCellInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                PreferenceUtil.KEY_STATUS_CELL);

        cellSignalImageView = (ImageView) rootView.findViewById(R.id.cellSignal);
        cellOperatorNameTextView = (TextView) rootView.findViewById(R.id.cellOperatorName);

        if (isCellInfoActive) {

            String carrierText = PreferenceUtil.readStringFromSharedPreferences(mContext,
                    PreferenceUtil.KEY_CARRIER_TEXT);

            if (!TextUtils.isEmpty(carrierText)) {
                cellOperatorNameTextView.setVisibility(View.VISIBLE);
                cellOperatorNameTextView.setText(carrierText.toUpperCase());
                Log.i(TAG, "Custom cell operator " + carrierText.toUpperCase());

            } else {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    String cellOperator;
                    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        cellOperator = telephonyManager.getSimOperatorName();
                    } else {
                        cellOperator = "NO SIM";
                    }
                    if (cellOperator != null && !cellOperator.trim().equals("")) {
                        cellOperatorNameTextView.setVisibility(View.VISIBLE);
                        cellOperatorNameTextView.setText(cellOperator.toUpperCase());

                        Log.i(TAG, "Cell operator received as " + cellOperator.toUpperCase());
                    } else {
                        Log.i(TAG, "Cell operator received as EMPTY");
                        cellOperatorNameTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any telephony failure only hides the operator label; the cell icon is left
                    // as it is.
                    Log.i(TAG, "Cell operator receiving error");
                    cellOperatorNameTextView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        } else {
            cellSignalImageView.setVisibility(View.GONE);
            cellOperatorNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for Constants.ACTION_SIGNAL_STATE broadcasts, which carry the level that
     * setSignalView draws.
     */
    private void registerSignalStateObserver() {
        cellSignalStateReceiver = new SignalStateReceiver();
        registerReceiver(cellSignalStateReceiver, new IntentFilter(Constants.ACTION_SIGNAL_STATE));
        Log.i(TAG, "Signal strength receiver registered");
    }

    /**
     * Setting the field to null makes a repeated call do nothing.
     */
    private void unregisterSignalStateObserver() {
        if (cellSignalStateReceiver != null) {
            cellSignalStateReceiver.clearAbortBroadcast();
            unregisterReceiver(cellSignalStateReceiver);
            cellSignalStateReceiver = null;

            Log.i(TAG, "Signal strength receiver unregistered");
        }
    }

    /**
     * Levels 1 to 5 pick the 20 to 100 percent images; any other value, including 0, shows the 60
     * percent image.
     */
    public void setSignalView(int level) {
        switch (level) {
            case 1:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_20);
                break;
            case 2:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_40);
                break;
            case 3:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_60);
                break;
            case 4:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_80);
                break;
            case 5:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_100);
                break;
            default:
                cellSignalImageView.setImageResource(R.drawable.sig_cell_60);
                break;
        }
    }

    /**
     * Initiates the bottom toolbar buttons according to user interaction
     */
    private void initBottomSliderButtons() {
        // All five shortcut buttons share bottomButtonOnClickListener. Each case stores an intent
        // and goes through onActionIntentChosen, except that the calculator may find nothing to
        // launch.
        settingsButton = (ImageView) center.findViewById(R.id.toolbarSettings);
        calculatorButton = (ImageView) center.findViewById(R.id.toolbarCalculator);
        alarmButton = (ImageView) center.findViewById(R.id.toolbarAlarm);
        cameraButton = (ImageView) center.findViewById(R.id.toolbarCamera);
        calendarButton = (ImageView) center.findViewById(R.id.toolbarCalendar);

        bottomButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.toolbarSettings:
                        Log.i(TAG, "Settings Click");
                        onSettingsOpen();
                        break;
                    case R.id.toolbarCalculator:
                        Log.i(TAG, "Calculator clicked");
                        onCalculatorOpen();
                        break;
                    case R.id.toolbarAlarm:
                        Log.i(TAG, "Alarm clicked");
                        onAlarmOpen();
                        break;
                    case R.id.toolbarCalendar:
                        Log.i(TAG, "Calender clicked");
                        onCalendarOpen();
                        break;
                    case R.id.toolbarCamera:
                        Log.i(TAG, "Camera clicked");
                        onCameraOpen();
                        break;
                }

            }
        };

        settingsButton.setOnClickListener(bottomButtonOnClickListener);
        calculatorButton.setOnClickListener(bottomButtonOnClickListener);
        alarmButton.setOnClickListener(bottomButtonOnClickListener);
        cameraButton.setOnClickListener(bottomButtonOnClickListener);
        calendarButton.setOnClickListener(bottomButtonOnClickListener);

    }

    /**
     * Watches the system next-alarm setting and its descendant URIs; callbacks arrive on the
     * shared handler.
     */
    private void registerAlarmObserver() {

        alarmObserver = new AlarmObserver(handler);
        getContentResolver().registerContentObserver(Settings.System
                .getUriFor(Settings.System.NEXT_ALARM_FORMATTED), true, alarmObserver);

    }

    /**
     * Setting the field to null makes a repeated call do nothing.
     */
    private void unregisterAlarmObserver() {
        if (alarmObserver != null) {
            getContentResolver().unregisterContentObserver(alarmObserver);
            alarmObserver = null;
        }
    }

    /**
     * The level extra defaults to 2 when missing. The icon updates only when the cell status
     * preference is on, though the level is logged either way.
     */
    private class SignalStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int signalStrength = intent.getIntExtra(Constants.EXTRA_SIGNAL_STATE, 2);
            Log.i(TAG, "Signal strength received - level " + signalStrength);

            if (isCellInfoActive) {
                setSignalView(intent.getIntExtra(Constants.EXTRA_SIGNAL_STATE, 2));
            }
        }
    }

    /**
     * Reads the preference and WifiManager in the background, then on the UI thread wires the
     * switch and sets the first icon after 500 ms. Clicks only flip the enabled state; later icon
     * changes come from onWifiStatusChanged.
     */
    private class AsyncInitWiFi extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            isWifiInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                    PreferenceUtil.KEY_STATUS_WIFI);
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            wifiSwitchImageView = (ImageView) center.findViewById(R.id.slidingSwitchWifi);

            if (wifiSwitchImageView != null) {
                wifiSwitchImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i(TAG, "WiFi switch clicked. Current status " + wifiManager.getWifiState());

                        isButtonClicked = true;
                        wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
                    }
                });

                // Created in onPostExecute, so this Handler posts to the UI thread that
                // setWifiIcon needs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setWifiIcon(wifiManager.getWifiState());
                    }
                }, 500);
            }
        }
    }

    /**
     * Reads the preference and the default adapter in the background, then on the UI thread wires
     * the switch. Clicks flip the adapter on or off; later icon changes come from
     * onBluetoothStatusChanged.
     */
    private class AsyncInitBluetooth extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                isBluetoothInfoActive = PreferenceUtil.readBooleanFromSharedPreferences(mContext,
                        PreferenceUtil.KEY_STATUS_BLUETOOTH);
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                Log.e(TAG, "Bluetooth init failed");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            bluetoothSwitchImageView = (ImageView) center.findViewById(R.id.slidingSwitchBluetooth);
            bluetoothSwitchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "Bluetooth switch clicked. Current status " + bluetoothAdapter.getState());

                    isButtonClicked = true;
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                }
            });

            // The first icon is set only when the status preference is on and an adapter exists;
            // otherwise the switch keeps its current image until a state broadcast arrives.
            if (isBluetoothInfoActive && bluetoothAdapter != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBluetoothIcon(bluetoothAdapter.getState());
                    }
                }, 500);
            }
        }
    }

    /**************** Receivers ****************/

    class NotificationReceiver extends BroadcastReceiver {
        /**
         * Guards the rebuild against overlapping runs. It is false while the adapter is being
         * refilled, and set back to true when the rebuild ends or when iteration throws.
         */
        boolean isIteratorFree = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on broadcasts whose notify extra equals KEY_INTENT_EXTRA_VALUE_NOTIFY.
            if (intent.getStringExtra(Constants.KEY_INTENT_EXTRA_NOTIFY).equals(Constants.KEY_INTENT_EXTRA_VALUE_NOTIFY)) {

                // Empty shared list: clear the adapter, hide clear-all and drop the blur, without
                // touching the guard.
                if (MainApplication.notificationItems.size() <= 0) {
                    Log.i(TAG, "Notification list is empty. Returning");
                    allOnGoingNotifications = false;
                    notificationItemsAdapter.clearList();
                    notificationClearAll.setVisibility(View.GONE);
                    setBackgroundWallpaperBlur(false);
                } else if (isIteratorFree) {
                    isIteratorFree = false;
                    // Rebuild from scratch: clear the adapter, then add every item from
                    // MainApplication.notificationItems in list order.
                    notificationItemsAdapter.clearList();

                    ArrayList<NotificationItem> notificationItems = MainApplication.notificationItems;
                    // Starts true and drops to false at the first item that is not ongoing.
                    allOnGoingNotifications = true;

                    try {
                        Iterator<NotificationItem> itr = notificationItems.iterator();

                        while (itr.hasNext()) {

                            NotificationItem item = itr.next();
                            Log.d(TAG, "notification onReceive: " + item.id);
                            Log.d(TAG, "notification onReceive: " + item.key);
                            Log.d(TAG, "notification onReceive: " + item.title);
                            Log.d(TAG, "notification onReceive: " + item.message);
                            Log.d(TAG, "notification onReceive: " + item.time);
                            Log.d(TAG, "notification onReceive: " + item.packageName);

                            if (!item.isOnGoing)
                                allOnGoingNotifications = false;

                            notificationItemsAdapter.addNotificationItem(item);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        isIteratorFree = true;
                    }

                    // While the panel is open the forced blur stays as it is; otherwise clear-all
                    // and blur follow the same three cases as sliderCollapse.
                    if (panelState == PanelStatus.PanelState.ANCHORED) {
                        if (notificationItemsAdapter.isEmpty()) {
                            notificationClearAll.setVisibility(View.GONE);
                            setBackgroundWallpaperBlur(false);
                        } else if (allOnGoingNotifications) {
                            notificationClearAll.setVisibility(View.GONE);
                            setBackgroundWallpaperBlur(false);
                        } else if (!allOnGoingNotifications) {
                            notificationClearAll.setVisibility(View.VISIBLE);
                            setBackgroundWallpaperBlur(true);
                        }
                    }

                    // Wakes the screen for five seconds only if waking is enabled, some
                    // notification is dismissable and the list size differs from the last rebuild.
                    // For example, 3 items then 4 wakes the screen; 4 then 4 does not. A timed
                    // acquire releases itself.
                    if (turnScreenOn && !allOnGoingNotifications && notificationCount != notificationItems.size()) {
                        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG")
                                .acquire(5000);
                    }

                    notificationCount = notificationItems.size();
                    isIteratorFree = true;
                }

            }
        }

        /**
         * The same rebuild as onReceive, spread over the AsyncTask stages. onPreExecute handles
         * the empty list and cancels the task, so onPostExecute is skipped; doInBackground refills
         * the adapter; onPostExecute updates clear-all and the blur and frees the guard.
         */
        private class AsyncProcessNotificationList extends AsyncTask<Void, Void, Void> {

            @Override
            protected void onPreExecute() {

                if (MainApplication.notificationItems.size() <= 0) {
                    allOnGoingNotifications = false;
                    notificationItemsAdapter.clearList();
                    notificationClearAll.setVisibility(View.GONE);
                    setBackgroundWallpaperBlur(false);
                    // Cancelling here means onCancelled runs instead of onPostExecute, so the
                    // guard is not touched for an empty list.
                    cancel(true);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                if (isIteratorFree) {
                    isIteratorFree = false;
                    notificationItemsAdapter.clearList();

                    ArrayList<NotificationItem> notificationItems = MainApplication.notificationItems;
                    allOnGoingNotifications = true;

                    try {
                        Iterator<NotificationItem> itr = notificationItems.iterator();

                        while (itr.hasNext()) {

                            NotificationItem item = itr.next();
                            Log.d(TAG, "notification onReceive: " + item.id);
                            Log.d(TAG, "notification onReceive: " + item.key);
                            Log.d(TAG, "notification onReceive: " + item.title);
                            Log.d(TAG, "notification onReceive: " + item.message);
                            Log.d(TAG, "notification onReceive: " + item.time);
                            Log.d(TAG, "notification onReceive: " + item.packageName);

                            if (!item.isOnGoing)
                                allOnGoingNotifications = false;

                            notificationItemsAdapter.addNotificationItem(item);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        isIteratorFree = true;
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Void result) {

                if (panelState == PanelStatus.PanelState.ANCHORED) {
                    if (notificationItemsAdapter.isEmpty()) {
                        notificationClearAll.setVisibility(View.GONE);
                        setBackgroundWallpaperBlur(false);
                    } else if (allOnGoingNotifications) {
                        notificationClearAll.setVisibility(View.GONE);
                        setBackgroundWallpaperBlur(false);
                    } else if (!allOnGoingNotifications) {
                        notificationClearAll.setVisibility(View.VISIBLE);
                        setBackgroundWallpaperBlur(true);
                    }
                }

                if (!allOnGoingNotifications) {
                }

                isIteratorFree = true;
            }
        }

    }

    /*************** AsyncCallNotificationList *****************************/

    private class AsyncCallNotificationList extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute, which hides clear-all when notification
         * access is missing.
         */
        boolean isGranted;

        @Override
        protected void onPreExecute() {
            isGranted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Nothing is registered or started unless notification access is granted and the
            // notification type is not disabled; unregisterNotificationListenerReceiver copes with
            // that case.
            if (GetPermission.isNotificationPermissionGranted(mContext)) {
                isGranted = true;

                int notificationType = PreferenceUtil.readIntFromSharedPreferences(mContext,
                        PreferenceUtil.KEY_NOTIFICATION_TYPE, 0);
                if (notificationType != Constants.KEY_NOTIFICATION_TYPE_DISABLED) {

                    //Setup receiver
                    notificationReceiver = new NotificationReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Constants.KEY_FILTER_NOTIFICATION_LISTENER);
                    registerReceiver(notificationReceiver, filter);

                    //Start Listening to notifications
                    startService(new Intent(mContext, NotificationService.class));

                    // Polls the service's static isStarted flag up to 5001 times with no pause
                    // between checks. The first time it is true, a list request is broadcast. If
                    // it never turns true within those checks, no request is sent from here.
                    int attempts = 0;
                    while (true) {
                        Log.i(TAG, "Notification listener is running - " + NotificationService.isStarted);
                        if (NotificationService.isStarted) {
                            Intent listRequest = new Intent(Constants.KEY_FILTER_NOTIFICATION_LISTENER_SERVICE);
                            listRequest.putExtra(Constants.KEY_INTENT_EXTRA_COMMAND, Constants.KEY_INTENT_EXTRA_VALUE_LIST);
                            sendBroadcast(listRequest);
                            Log.i(TAG, "Notification listener broadcast sent");
                            break;
                        }
                        if (attempts == 5000) {
                            break;
                        }
                        attempts++;
                    }

                } else {
                    Log.i(TAG, "Notification disabled");
                }

            } else {
                isGranted = false;
                Log.i(TAG, "Notification access permission not granted");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isGranted) {
                notificationClearAll.setVisibility(View.GONE);
            }

        }

    }

    /*************** AlarmObserver *****************************/

    private class AlarmObserver extends ContentObserver {

        /**
         * Delivers its callbacks on the handler passed in, which registerAlarmObserver sets to the
         * shared static handler.
         */
        AlarmObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made by this observer itself are not reported to it.
            return false;
        }

        /**
         * Any change to the watched alarm setting ends the lock screen at once, without an unlock
         * gesture.
         */
        @Override
        public void onChange(boolean selfChange) {
            // With a PIN the lock stays until the PIN is entered.
            if (!isSecurityPinSet) ActivityLockScreen.this.removeLock(false);
            super.onChange(selfChange);
        }


    }

    /*************** AsyncLoadWallpaperBlur *****************************/

    private class AsyncLoadWallpaperBlur extends AsyncTask<Void, Void, Void> {
        /**
         * Decodes the blur wallpaper in the background. On failure it falls back to the bundled
         * wallpaper_01_blur and saves that URI. onPostExecute shows it at alpha 0, so it stays
         * invisible until blurring raises the alpha.
         */
        InputStream wallpaperStream = null;
        ImageSource wallpaper = null;

        @Override
        protected Void doInBackground(Void... params) {
            Uri blurUri = Uri.parse(PreferenceUtil.getBlurWallpaperUri(mContext));

            try {
                wallpaperStream = mContext.getContentResolver().openInputStream(blurUri);
                Bitmap bitmap = BitmapFactory.decodeStream(wallpaperStream, null, Utils.getBitmapOptions());
                wallpaperStream.close();
                wallpaper = ImageSource.bitmap(bitmap);
            } catch (Exception e) {
                Log.e(TAG, "prepareLockScreenView: Failed to load background blur wallpaper");
                PreferenceUtil.saveWallpaperBlurUriPref(mContext, "android.resource://" + mContext.getPackageName()
                        + "/" + R.drawable.wallpaper_01_blur);
                wallpaper = ImageSource.resource(R.drawable.wallpaper_01_blur);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            backgroundWallpaperBlur.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            backgroundWallpaperBlur.setImage(wallpaper);
            // Alpha 0 is the hidden state that setBackgroundWallpaperBlur checks before it turns
            // the blur on.
            backgroundWallpaperBlur.setAlpha(0.0f);
        }
    }

    /*************** AsyncLoadWallpaper *****************************/

    public class AsyncLoadWallpaper extends AsyncTask<Void, Void, Void> {
        /**
         * Reloads the base wallpaper from its saved URI, replacing any album art shown full
         * screen. It uses the same bundled fallback, and saves it the same way, as
         * prepareLockScreenView.
         */
        InputStream wallpaperStream = null;
        ImageSource wallpaper = null;

        @Override
        protected Void doInBackground(Void... params) {

            Uri wallpaperUri = Uri.parse(PreferenceUtil.getWallpaperUri(mContext));

            try {
                wallpaperStream = mContext.getContentResolver().openInputStream(wallpaperUri);
                Bitmap bitmap = BitmapFactory.decodeStream(wallpaperStream, null, Utils.getBitmapOptions());
                wallpaperStream.close();
                wallpaper = ImageSource.bitmap(bitmap);
            } catch (Exception e) {
                Log.e(TAG, "AsyncLoadWallpaper: Failed to load background wallpaper");
                PreferenceUtil.saveWallpaperUriPref(mContext, "android.resource://" + mContext.getPackageName() +
                        "/" + R.drawable.wallpaper_01);
                wallpaper = ImageSource.resource(R.drawable.wallpaper_01);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the view can take the image decoded in the background.
            backgroundWallpaper.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            backgroundWallpaper.setImage(wallpaper);
        }
    }

}
