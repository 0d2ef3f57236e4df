/*
 * Tests the update check that opening the settings activity starts. The check reads the latest
 * version name from the version.test site. When that is newer than the installed version, it shows
 * an update dialog whose positive button opens the store page, and it records the check time under
 * KEY_LAST_UPDATED. setUp routes HTTP through the local Web server, serves the online page, fakes
 * Wi-Fi and stores a later launch with update notices on. openSettings must register the version
 * text before building the activity, because building the activity triggers the check. A time
 * recorded under a day ago skips the check unless it is forced.
 */
package com.dalvilix.app.lockscreen.ios10.lib.runnables;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.ui.settings.ActivitySettings;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import server.Page;
import server.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins in stubs/server answer through the JVM's http proxy; qualifier mcc999 selects the
 * test endpoints (src/test/res).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class UpdateRunnableTest {

    /**
     * Shared application context for the preference reads and writes; the activity and the tests
     * read the same preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Web web;
    private ActivitySettings activity;

    @Before
    public void setUp() throws Exception {
        web = new Web();
        System.setProperty("http.proxyHost", web.host());
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        web.site("www.google.com", new Page("text/html", "<html><body>online</body></html>"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a launch after the first, with the update notice on
        PreferenceUtil.saveBooleanInSharedPreferences(context, "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.firsttime", false);
        PreferenceUtil.saveBooleanInSharedPreferences(context, "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.notifyappupdate", true);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.stop();
    }

    private void openSettings(String latestVersion) {
        // The trailing newline is part of the served body, yet the dialog shows just "9.9.9", so
        // the line ending is stripped before the version is compared.
        web.site("version.test", new Page("text/plain", latestVersion + "\n"));
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Advances the main looper's clock by three seconds and runs everything posted with a
        // delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private long lastChecked() {
        return PreferenceUtil.readLongFromSharedPreferences(context, PreferenceUtil.KEY_LAST_UPDATED);
    }

    /** The update dialog; null when none shows within 0.2 s of the check or 2 s in all. */
    private MaterialDialog updateDialog(long checkedBefore) throws InterruptedException {
        String title = activity.getString(R.string.dialog_title_update);
        // Allows 100 rounds of 20 ms each, about two seconds. Once the stored check time changes,
        // the check is known to have finished, so the count drops to at most 10 further rounds,
        // about 0.2 s, which leaves time for the dialog to be posted. If the time changes with 60
        // rounds left, only about 10 more run.
        for (int i = 100; i > 0; i--) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                MaterialDialog dialog = (MaterialDialog) d;
                if (dialog.isShowing() && title.contentEquals(dialog.getTitleView().getText())) {
                    return dialog;
                }
            }
            // With checkedBefore set to the time already stored, an unchanged value means the
            // check was skipped, so the full two seconds elapse before null is returned.
            if (lastChecked() != checkedBefore) {
                i = Math.min(i, 10);
            }
        }
        return null;
    }

    @Test
    public void newerVersionOffersTheStorePage() throws Exception {
        openSettings("9.9.9");
        MaterialDialog dialog = updateDialog(0);
        assertEquals(activity.getString(R.string.dialog_content_update, "9.9.9"), dialog.getContentView().getText().toString());
        // The tests treat an unset time as 0, so a nonzero value shows the check recorded when it
        // ran.
        assertNotEquals(0, lastChecked());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent intent;
        // Other activities may have been started before this one, so intents are skipped until the
        // view intent. If none is left, getNextStartedActivity returns null and the test fails on
        // getAction.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Serving the installed version name means nothing is newer, so no dialog appears, yet the
        // check time is still recorded.
        openSettings(Utils.getVersionName(context));
        assertNull(updateDialog(0));
        assertNotEquals(0, lastChecked());
    }

    @Test
    public void checksAtMostOnceADayUnlessForced() throws Exception {
        // An hour ago is less than a day, so opening settings skips the check: no dialog appears
        // and the stored time stays unchanged.
        long anHourAgo = System.currentTimeMillis() - 60 * 60 * 1000L;
        PreferenceUtil.saveLongInSharedPreferences(context, PreferenceUtil.KEY_LAST_UPDATED, anHourAgo);
        openSettings("9.9.9");
        assertNull(updateDialog(anHourAgo));
        assertEquals(anHourAgo, lastChecked());

        // force(true) bypasses the once-a-day rule, so this runnable, posting through a
        // main-looper handler, shows the dialog despite the recent time.
        new UpdateRunnable(activity, new Handler(Looper.getMainLooper())).force(true).start();
        assertEquals(activity.getString(R.string.dialog_content_update, "9.9.9"),
                updateDialog(anHourAgo).getContentView().getText().toString());
    }
}
