/*
 * Drives the settings activity in Robolectric the way a user would: rows are tapped, list and
 * input dialogs are answered through their own views, and outcomes are read back from the shared
 * preferences, the status texts and the shadow records. Those records are the activities and
 * services the shadow application saw started or stopped, plus the shadow permission and overlay
 * state. The helpers share the fields app, p, controller and a, so open() must run before any
 * helper that looks up views. Every helper that causes work idles the main looper afterwards, so
 * posted dialogs and snackbars exist before assertions run.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.service.LockScreenService;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.service.NotificationService;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: each row tapped as a user taps it, the host granting or refusing
 * what Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySettingsTest {

    /**
     * T and A are key prefixes that are both read through p, so the tests expect the activity to
     * store keys of either prefix in that one file. LS and MS are compared with the class names
     * that services() collects.
     */
    private static final String T = "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.", A = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.",
            LS = LockScreenService.class.getName(), MS = MusicPlayerService.class.getName();

    private Application app;
    private SharedPreferences p;
    private ActivityController<ActivitySettings> controller;
    private ActivitySettings a;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Within one process a preferences name maps to one shared instance, so values the
        // activity commits are visible here without reopening the file.
        p = app.getSharedPreferences("COM_TFD_APP_LOCKSCREEN_IOS10.PREF", 0);
        // The support library caches the listener list while the setting is unset: start from none.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    private void open() {
        // setup() drives create, start and resume; calling open() again replaces controller and a
        // with a new activity while the stored preferences remain.
        controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        a = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now; tasks posted with a delay
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        // Only valid for switch-like views; any other view type fails the cast.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private boolean shown(int id) {
        // isShown is false when the view or any ancestor is hidden, so passing a wrapper id checks
        // whether a whole section is visible.
        return a.findViewById(id).isShown();
    }

    /** The dialog on top, which must show the given title. */
    private MaterialDialog dialog(int title) {
        // getLatestDialog can return a dialog that was already dismissed, so isShowing plus the
        // title check ensure the expected dialog is the one on top.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(title), d.getTitleView().getText().toString());
        return d;
    }

    private String s(int res) {
        return app.getString(res);
    }

    private String content(int title) {
        return dialog(title).getContentView().getText().toString();
    }

    private void press(int title, DialogAction which) {
        // The dialog is looked up again by title, so pressing fails when a different dialog has
        // replaced it.
        dialog(title).getActionButton(which).performClick();
        idle();
    }

    /** Taps the row, then the item at index in the list dialog it opens. */
    private void choose(int row, int title, int index) {
        tap(row);
        RecyclerView list = dialog(title).getRecyclerView();
        // A RecyclerView only holds view holders for laid-out items; scrolling and idling first
        // makes sure the holder at index exists, otherwise the lookup below returns null.
        list.scrollToPosition(index);
        idle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private void input(int row, int title, String value, DialogAction which) {
        tap(row);
        // The text is typed before either button is pressed, so a NEGATIVE press shows what that
        // button does with a non-empty field.
        dialog(title).getInputEditText().setText(value);
        press(title, which);
    }

    /** The last activity started (the host hands them back newest first); forgets the others. */
    private Intent started() {
        // The shadow returns the newest start first; clearing afterwards keeps older starts from
        // being returned by later calls. With nothing started, null comes back and callers fail on
        // it.
        Intent last = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return last;
    }

    /** The services started (or stopped) since the previous call, by class name. */
    private List<String> services(boolean stopped) {
        List<String> names = new ArrayList<>();
        // Pops intents until the queue returns null, so each call drains its queue and an
        // immediate second call yields an empty list. Intents without a component are recorded by
        // toString, so they never equal LS or MS.
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; )
            names.add(i.getComponent() == null ? i.toString() : i.getComponent().getClassName());
        return names;
    }

    private void grantListener() {
        // Overwrites the empty value written in setUp with this app's listener component, which
        // the activity treats as the permission being granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
    }

    /**
     * The first launch must write its defaults and show the system lock dialog. Later edits made
     * straight in the preferences must appear after a pause and resume. A new launch must keep the
     * stored values instead of rewriting the defaults.
     */
    @Test public void firstOpenStoresDefaultsOnceAndShowsStoredValuesOnEachResume() {
        open();
        assertFalse(p.getBoolean(T + "firsttime", true));
        assertFalse(p.getBoolean(T + "lockscreenactivekey", true));
        assertFalse(checked(R.id.switchActivateLockscreen));
        assertTrue(p.getBoolean(A + "batteryicon", false));
        assertEquals(1, p.getInt(T + "fonttype", -1));
        assertTrue(p.getFloat(T + "textsizeclock", 0) > 0 && p.getFloat(T + "textsizedate", 0) > 0);
        // The first launch must leave the system lock dialog on top.
        dialog(R.string.dialog_title_disable_system_lock);
        assertEquals("12H", text(R.id.textDateTimeFormatStatus));
        assertEquals("WHITE", text(R.id.textFontColorStatus));
        assertEquals("MEDIUM", text(R.id.textFontSizeStatus));
        assertEquals("iOS", text(R.id.textFontTypeStatus));
        assertEquals(s(R.string.setting_carrier_text_default), text(R.id.textCustomCarrierStatus));
        assertEquals(s(R.string.setting_unlock_text_default), text(R.id.textUnlockTextStatus));
        assertEquals("DISABLED", text(R.id.textMusicPlayerType));
        assertEquals("DISABLED", text(R.id.textNotificationType));

        p.edit().putInt(T + "fontcolor", 1).putString(A + "carriertext", "Net").putInt(T + "timeformat", 1).commit();
        // Resuming re-reads the preferences: fontcolor 1 shows BLACK, and timeformat 1 shows 24H
        // and hides the AM/PM row.
        controller.pause().resume();
        idle();
        assertEquals("BLACK", text(R.id.textFontColorStatus));
        assertEquals("Net", text(R.id.textCustomCarrierStatus));
        assertEquals("24H", text(R.id.textDateTimeFormatStatus));
        assertFalse(shown(R.id.date_time_ampm_wrapper));

        open(); // a later launch keeps what is stored
        assertEquals(1, p.getInt(T + "fontcolor", -1));
        assertEquals("BLACK", text(R.id.textFontColorStatus));
    }

    @Test public void firstHeaderStartsBelowTheActionBar() {
        open();
        int[] header = new int[2], bar = new int[2];
        // Searches the decor view for the TextView whose text is exactly "Lock screen". Its top in
        // the window must not lie above the bottom edge of the action bar.
        SecuritySettingsTest.find(a.getWindow().getDecorView(), TextView.class, "Lock screen").getLocationInWindow(header);
        a.findViewById(R.id.action_bar).getLocationInWindow(bar);
        assertTrue(header[1] + " < " + bar[1], header[1] >= bar[1] + a.findViewById(R.id.action_bar).getHeight());
    }

    /**
     * Without overlay permission, turning the lock on first asks for it. The positive button opens
     * the overlay settings for this package with request code 99. The answer depends on the
     * permission state afterwards, not on the result code.
     */
    @Test public void lockSwitchWithoutOverlayPermissionAsksForIt() {
        open();
        tap(R.id.switchActivateLockscreen);
        press(R.string.dialog_title_ask_permission, DialogAction.POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(99, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true); // granted there, back with Back
        // The result code is RESULT_CANCELED, yet the switch turns on, so the activity decides
        // from the overlay permission itself.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(checked(R.id.switchActivateLockscreen));
        assertTrue(p.getBoolean(T + "lockscreenactivekey", false));
        // Turning on must also start the lock screen service and show the activation snackbar.
        assertTrue(services(false).contains(LS));
        assertEquals(s(R.string.snack_activate_lockscreen),
                text(android.support.design.R.id.snackbar_text));

        tap(R.id.switchActivateLockscreen); // off
        ShadowSettings.setCanDrawOverlays(false);
        tap(R.id.switchActivateLockscreen);
        press(R.string.dialog_title_ask_permission, DialogAction.POSITIVE);
        // The permission is still refused when the result arrives, so the switch stays off and the
        // same dialog now shows the rejected message.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(checked(R.id.switchActivateLockscreen));
        assertFalse(p.getBoolean(T + "lockscreenactivekey", true));
        assertEquals(s(R.string.dialog_content_permission_rejected),
                content(R.string.dialog_title_ask_permission));

        tap(R.id.switchActivateLockscreen);
        // Declining in the permission dialog leaves the switch and the flag off.
        press(R.string.dialog_title_ask_permission, DialogAction.NEGATIVE);
        assertFalse(checked(R.id.switchActivateLockscreen));
        assertFalse(p.getBoolean(T + "lockscreenactivekey", true));
    }

    /**
     * With overlay permission there is no dialog: switching on starts the lock screen service, and
     * switching off stops both the lock screen and the music services.
     */
    @Test public void lockSwitchWithPermissionStartsAndStopsTheServices() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        tap(R.id.switchActivateLockscreen);
        assertTrue(p.getBoolean(T + "lockscreenactivekey", false));
        assertTrue(services(false).contains(LS));

        tap(R.id.switchActivateLockscreen);
        assertFalse(p.getBoolean(T + "lockscreenactivekey", true));
        assertTrue(services(true).containsAll(Arrays.asList(LS, MS)));
    }

    @Test public void stabiliserAsksAndRestartsTheServiceInTheForeground() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        tap(R.id.switchActivateLockscreen);
        // Drains the started-services queue so the later check sees only what the stabiliser
        // causes.
        services(false);
        tap(R.id.switchActivateStabiliser);
        press(R.string.dialog_title_stabilise, DialogAction.POSITIVE);
        assertTrue(p.getBoolean(A + "lockscreenstabilise", false));
        // Confirming stores the flag and restarts the lock screen service, which shows up as one
        // stop and one start. Each services() call drains its own queue.
        assertTrue(services(true).contains(LS) && services(false).contains(LS));
        // A separate service built after the flag is stored must post a foreground notification
        // from its own creation.
        LockScreenService s = Robolectric.buildService(LockScreenService.class).create().get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        tap(R.id.switchActivateStabiliser); // off
        assertFalse(p.getBoolean(A + "lockscreenstabilise", true));
        tap(R.id.switchActivateStabiliser);
        // Declining the stabiliser dialog leaves the switch and flag off.
        press(R.string.dialog_title_stabilise, DialogAction.NEGATIVE);
        assertFalse(checked(R.id.switchActivateStabiliser));
        assertFalse(p.getBoolean(A + "lockscreenstabilise", true));
    }

    @Test public void timeFormatAndSwitchRowsStoreTheirChoice() {
        // Every media source gets a 60000 ms duration so the unlock sound can start. The create
        // listener keeps the shadow of the player that was created, for the state check below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        open();
        tap(R.id.switchTimeAmPm); // stored true below, then cleared by the format choice
        // Choosing 24H stores format 1, clears the AM/PM flag set just before, and hides the AM/PM
        // row; choosing 12H shows the row again.
        choose(R.id.textDateTimeFormatChange, R.string.dialog_title_time_format, 1);
        assertEquals(1, p.getInt(T + "timeformat", -1));
        assertFalse(p.getBoolean(A + "timeampm", true));
        assertEquals("24H", text(R.id.textDateTimeFormatStatus));
        assertFalse(shown(R.id.date_time_ampm_wrapper));
        choose(R.id.textDateTimeFormatChange, R.string.dialog_title_time_format, 0);
        assertEquals("12H", text(R.id.textDateTimeFormatStatus));
        assertTrue(shown(R.id.date_time_ampm_wrapper));
        tap(R.id.switchTimeAmPm);
        assertTrue(p.getBoolean(A + "timeampm", false));

        tap(R.id.switchActivateAlarm);
        assertTrue(p.getBoolean(T + "nextalarmdisplay", false));
        tap(R.id.switchVibrate);
        assertTrue(p.getBoolean(T + "lockscreenvibrationkey", false));
        // Turning vibration on must also vibrate once for 100 ms.
        assertEquals(100, shadowOf((Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        tap(R.id.switchUnlockSound);
        assertTrue(p.getBoolean(T + "lockscreenunloaksoundkey", false));
        // Turning the unlock sound on must also start playing it.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());
        tap(R.id.switchUnlockTextDisplay);
        // This flag is read with default true and must be false after one tap.
        assertFalse(p.getBoolean(A + "unlocktextdisplay", true));
    }

    @Test public void fontRowsStoreTheChoiceAndRecomputeTheSizes() {
        open();
        // Each font row stores the chosen index and shows its label: colour 1 is BLACK, size 2 is
        // LARGE.
        choose(R.id.textFontColorChange, R.string.dialog_title_font_color, 1);
        assertEquals(1, p.getInt(T + "fontcolor", -1));
        assertEquals("BLACK", text(R.id.textFontColorStatus));

        // The clock size stored for the default MEDIUM size; choosing LARGE must store a larger
        // one.
        float medium = p.getFloat(T + "textsizeclock", 0);
        choose(R.id.textFontSizeChange, R.string.dialog_title_font_size, 2);
        assertEquals(2, p.getInt(T + "fontsize", -1));
        assertEquals("LARGE", text(R.id.textFontSizeStatus));
        assertTrue(p.getFloat(T + "textsizeclock", 0) > medium);

        // Both sizes are removed so the next check proves that choosing a font type writes them
        // again.
        p.edit().remove(T + "textsizeclock").remove(T + "textsizedate").commit();
        choose(R.id.textFontTypeChange, R.string.dialog_title_font_type, 0);
        assertEquals(0, p.getInt(T + "fonttype", -1));
        assertEquals("ANDROID", text(R.id.textFontTypeStatus));
        assertTrue(p.contains(T + "textsizeclock") && p.contains(T + "textsizedate"));
        assertEquals("Font type changed to Android", text(android.support.design.R.id.snackbar_text));
        // Font types 2 and 3 open the premium dialog instead, leaving the stored type at 0 and the
        // label at ANDROID.
        for (int premium = 2; premium <= 3; premium++) {
            choose(R.id.textFontTypeChange, R.string.dialog_title_font_type, premium);
            dialog(R.string.dialog_title_get_premium);
            assertEquals(0, p.getInt(T + "fonttype", -1));
            assertEquals("ANDROID", text(R.id.textFontTypeStatus));
        }
    }

    @Test public void carrierAndUnlockTextsAreStoredOrCleared() {
        open();
        // Each row holds the tapped row, its dialog title, its status view and its default text;
        // keys lists the stored key for each row in the same order.
        int[][] rows = {{R.id.textCustomCarrier, R.string.dialog_title_change_custom_carrier, R.id.textCustomCarrierStatus,
                R.string.setting_carrier_text_default}, {R.id.textUnlockText, R.string.dialog_title_change_unlock_text,
                R.id.textUnlockTextStatus, R.string.setting_unlock_text_default}};
        String[] keys = {A + "carriertext", T + "unlocktextkey"};
        for (int i = 0; i < 2; i++) {
            int[] r = rows[i];
            input(r[0], r[1], "Net", DialogAction.POSITIVE);
            assertEquals("Net", p.getString(keys[i], null));
            assertEquals("Net", text(r[2]));
            input(r[0], r[1], "", DialogAction.POSITIVE); // empty text
            assertEquals("", p.getString(keys[i], ""));
            // An empty stored value makes the status fall back to the default text.
            assertEquals(s(r[3]), text(r[2]));
            input(r[0], r[1], "Net", DialogAction.POSITIVE);
            input(r[0], r[1], "x", DialogAction.NEGATIVE); // Clear
            // The NEGATIVE button ignores the typed "x" and clears the stored text.
            assertEquals("", p.getString(keys[i], ""));
            assertEquals(s(r[3]), text(r[2]));
        }
    }

    /**
     * Without the listener permission, choosing type 1 opens the listener settings for result with
     * code 905 and leaves the type at 0. Once granted, the choice is stored.
     */
    @Test public void notificationTypeNeedsTheListenerPermission() {
        open();
        choose(R.id.textNotification, R.string.dialog_title_notification, 1);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(905, asked.requestCode);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", asked.intent.getAction());
        assertEquals(0, p.getInt(A + "notificationtype", -1));

        grantListener();
        // Type 3 opens the app list for choosing apps and shows the selected-apps row; type 1
        // hides that row and keeps the notification settings row.
        choose(R.id.textNotification, R.string.dialog_title_notification, 3);
        assertEquals(3, p.getInt(A + "notificationtype", -1));
        assertEquals(s(R.string.setting_status_notification_selected), text(R.id.textNotificationType));
        assertEquals(ActivityListAllApps.class.getName(), started().getComponent().getClassName());
        assertTrue(shown(R.id.notification_items_selected_wrapper));
        choose(R.id.textNotification, R.string.dialog_title_notification, 1);
        assertEquals(1, p.getInt(A + "notificationtype", -1));
        assertFalse(shown(R.id.notification_items_selected_wrapper));
        assertTrue(shown(R.id.notification_items_settings_wrapper));

        tap(R.id.switchNotificationBlur);
        tap(R.id.switchNotificationScreenOn);
        press(R.string.dialog_title_notification_screen_on, DialogAction.POSITIVE);
        // Choosing type 0 turns blur and screen-on off in both the preferences and the switches,
        // and hides the settings row.
        choose(R.id.textNotification, R.string.dialog_title_notification, 0);
        assertEquals(0, p.getInt(A + "notificationtype", -1));
        assertFalse(p.getBoolean(A + "notificationblurbackground", true) || checked(R.id.switchNotificationBlur));
        assertFalse(p.getBoolean(A + "notificationsscreenon", true) || checked(R.id.switchNotificationScreenOn));
        assertFalse(shown(R.id.notification_items_settings_wrapper));
    }

    @Test public void notificationRowsStoreTheirChoice() {
        grantListener();
        // firsttime false skips the first-launch setup, and type 3 shows the selected-apps row
        // from the start.
        p.edit().putBoolean(T + "firsttime", false).putInt(A + "notificationtype", 3).commit();
        open();
        tap(R.id.textNotificationSelected);
        assertEquals(ActivityListAllApps.class.getName(), started().getComponent().getClassName());

        choose(R.id.textNotificationStyle, R.string.dialog_title_notification_style, 1);
        assertEquals(1, p.getInt(A + "notificationstyle", -1));
        assertEquals("ANDROID DARK", text(R.id.textNotificationStyleStatus));
        // Style 4 opens the premium dialog instead and leaves style 1 stored and shown.
        choose(R.id.textNotificationStyle, R.string.dialog_title_notification_style, 4);
        dialog(R.string.dialog_title_get_premium);
        assertEquals(1, p.getInt(A + "notificationstyle", -1));
        assertEquals("ANDROID DARK", text(R.id.textNotificationStyleStatus));

        tap(R.id.switchNotificationBlur);
        assertTrue(p.getBoolean(A + "notificationblurbackground", false));
        tap(R.id.switchNotificationScreenOn);
        assertFalse(p.getBoolean(A + "notificationsscreenon", false)); // asked first
        press(R.string.dialog_title_notification_screen_on, DialogAction.POSITIVE);
        assertTrue(p.getBoolean(A + "notificationsscreenon", false));
        tap(R.id.switchNotificationScreenOn);
        // Off, then on again; declining the dialog keeps it off.
        tap(R.id.switchNotificationScreenOn);
        press(R.string.dialog_title_notification_screen_on, DialogAction.NEGATIVE);
        assertFalse(p.getBoolean(A + "notificationsscreenon", true) || checked(R.id.switchNotificationScreenOn));
    }

    @Test public void musicRowsStartOrStopTheMusicService() {
        grantListener();
        p.edit().putBoolean(T + "firsttime", false).putInt(A + "notificationtype", 1).commit();
        open();
        // Choosing player 1 stores it at once, but the music service only starts after the
        // positive button on the follow-up dialog with the same title.
        choose(R.id.textMusicPlayerSelect, R.string.dialog_title_music_player, 1);
        assertEquals(1, p.getInt(A + "musicplayer", -1));
        assertFalse(services(false).contains(MS));
        press(R.string.dialog_title_music_player, DialogAction.POSITIVE);
        assertTrue(services(false).contains(MS));
        assertTrue(shown(R.id.music_player_settings_wrapper));
        assertEquals("ANDROID", text(R.id.textMusicPlayerType));

        tap(R.id.switchMusicPlayerPlayBackground);
        assertTrue(p.getBoolean(A + "musicplayerplayafterunlock", false));
        tap(R.id.switchMusicPlayerFullScreenAlbum);
        // The full-screen album switch also asks first, and only the positive button stores it.
        press(R.string.dialog_title_music_full_album, DialogAction.POSITIVE);
        assertTrue(p.getBoolean(A + "musicplayerfullscreenalbum", false));

        // Choosing player 0 stops the music service, clears both player flags and their switches,
        // and hides the player settings.
        choose(R.id.textMusicPlayerSelect, R.string.dialog_title_music_player, 0);
        assertEquals(0, p.getInt(A + "musicplayer", -1));
        assertTrue(services(true).contains(MS));
        assertFalse(p.getBoolean(A + "musicplayerplayafterunlock", true) || checked(R.id.switchMusicPlayerPlayBackground));
        assertFalse(p.getBoolean(A + "musicplayerfullscreenalbum", true) || checked(R.id.switchMusicPlayerFullScreenAlbum));
        assertFalse(shown(R.id.music_player_settings_wrapper));
        assertEquals("DISABLED", text(R.id.textMusicPlayerType));
        // The notification type stays at the 1 stored before the launch, which reads ALL.
        assertEquals("ALL", text(R.id.textNotificationType));
    }

    @Test public void statusInfoSwitchesStoreTheirFlag() {
        open();
        int[] ids = {R.id.switchShowBatteryIcon, R.id.switchShowBatteryPercentage, R.id.switchShowAirplaneInfo,
                R.id.switchShowWifiInfo, R.id.switchShowBluetoothInfo, R.id.switchShowRingInfo, R.id.switchShowBrightnessInfo};
        String[] keys = {A + "batteryicon", A + "batterypercentage", T + "airplanekey", T + "wifikey", T + "bluetoothkey",
                T + "ringkey", T + "brightkey"};
        for (int i = 0; i < ids.length; i++) {
            // The value before is read with default false, the value after with default before, so
            // a tap that stores nothing fails the check.
            boolean before = p.getBoolean(keys[i], false);
            tap(ids[i]);
            assertEquals(keys[i], !before, p.getBoolean(keys[i], before));
        }
    }

    /**
     * Cell and flash info each ask first; the positive button requests the runtime permission with
     * code 100 or 104. The flag only changes when the permission result arrives.
     */
    @Test public void cellAndFlashAskForTheirPermission() {
        open();
        tap(R.id.switchShowCellInfo);
        press(R.string.dialog_title_ask_permission, DialogAction.POSITIVE);
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(p.getBoolean(T + "cellkey", false));
        // The permission is granted in the shadow application as well, so the activity's own check
        // agrees with the granted result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        a.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(p.getBoolean(T + "cellkey", false));
        assertTrue(checked(R.id.switchShowCellInfo));

        tap(R.id.switchShowFlashInfo);
        press(R.string.dialog_title_ask_permission, DialogAction.POSITIVE);
        assertEquals(104, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denied camera result keeps the flash flag and switch off and shows the rejected
        // message in the permission dialog.
        a.onRequestPermissionsResult(104, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(p.getBoolean(T + "flashkey", true) || checked(R.id.switchShowFlashInfo));
        assertEquals(s(R.string.dialog_content_permission_rejected),
                content(R.string.dialog_title_ask_permission));
    }

    @Test public void bottomRowsOpenWhatTheySay() {
        open();
        tap(R.id.textPurchasePremium);
        // In the test host buying fails and shows that error text in the purchase dialog.
        assertEquals(s(R.string.purchase_pro_error_google_play),
                content(R.string.purchase_pro_title));

        tap(R.id.textSettingsRate);
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        // Rating opens the store page for this package and remembers that the app was rated.
        assertTrue(p.getBoolean(T + "appratedkey", false));

        tap(R.id.textSettingsLikeUs);
        String fb = s(R.string.join_facebook_url);
        assertEquals(fb, started().getDataString());
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        katana.versionCode = 3002850;
        // With a package of that name and version installed, the same row opens a link with the fb
        // scheme that wraps the web address.
        shadowOf(app.getPackageManager()).installPackage(katana);
        tap(R.id.textSettingsLikeUs);
        assertEquals("fb://facewebmodal/f?href=" + fb, started().getDataString());

        tap(R.id.textSettingsEmailUs);
        // The started intent is a chooser that carries the mail intent as its EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(s(R.string.dev_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(R.id.textSettingsOtherApps);
        assertEquals(s(R.string.view_other_apps_uri), started().getDataString());

        tap(R.id.fabPreview);
        Intent preview = started();
        assertEquals(ActivityLockScreen.class.getName(), preview.getComponent().getClassName());
        // The preview opens the lock screen activity with extra_lock set to true.
        assertTrue(preview.getBooleanExtra("extra_lock", false));

        tap(R.id.textSystemLock);
        press(R.string.dialog_title_disable_system_lock, DialogAction.POSITIVE);
        // Confirming the system lock dialog opens the screen for setting a new device password.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started().getAction());

        tap(R.id.textSettingsExit);
        assertTrue(a.isFinishing());
    }

    @Test public void backTwiceLeaves() {
        open();
        // The first back press only shows the exit toast; the second one, with no time passed,
        // finishes the activity.
        a.onBackPressed();
        assertEquals(s(R.string.app_exit_click), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
