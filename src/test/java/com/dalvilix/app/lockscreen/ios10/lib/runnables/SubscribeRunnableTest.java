package com.dalvilix.app.lockscreen.ios10.lib.runnables;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.model.SubscribeModel;
import com.dalvilix.app.lockscreen.ios10.main.ui.settings.ActivitySettings;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.json.JSONObject;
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

import server.MailingList;
import server.Page;
import server.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins in stubs/server answer through the JVM's http proxy; qualifier mcc999 selects the
 * test endpoints (src/test/res).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class SubscribeRunnableTest {

    private Web web;
    private ActivitySettings activity;
    private MaterialDialog subscribeDialog;
    private MailingList list;
    private String apiHost;

    @Before
    public void setUp() throws Exception {
        web = new Web();
        // With these proxy properties set, a request to any host name reaches the local server,
        // which answers according to the sites registered for that name.
        System.setProperty("http.proxyHost", web.host());
        System.setProperty("http.proxyPort", String.valueOf(web.port()));
        // Stored before the activity is built so that the activity starts as a launch after the
        // first.
        PreferenceUtil.saveBooleanInSharedPreferences(RuntimeEnvironment.getApplication(),
                "COM_TFD_APP_LOCKSCREEN_IOS10.PREF.firsttime", false);
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String key = activity.getString(R.string.mc_api_key);
        list = new MailingList("user", key, activity.getString(R.string.mc_api_list_id));
        // The API host is the part of the key after its first '-' plus ".api.list.test". A key
        // "abc-xy1" gives "xy1.api.list.test". A key with no '-' makes indexOf return -1, so the
        // whole key is used.
        apiHost = key.substring(key.indexOf('-') + 1) + ".api.list.test";
        // This dialog is passed to the runnable, and the tests check whether a result closes it:
        // success and already-subscribed close it, while failure and offline leave it showing.
        subscribeDialog = new MaterialDialog.Builder(activity).title(R.string.mc_dialog_title).show();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        web.stop();
    }

    private void online() {
        web.site("www.google.com", new Page("text/html", "<html><body>online</body></html>"));
    }

    /**
     * Starts the runnable and requires that a progress dialog is already showing when start
     * returns. It then polls up to 200 times, about 10 seconds, sleeping 50 ms between rounds.
     * Each round idles the main looper so the runnable's posted UI work runs. It returns the first
     * showing dialog whose content equals the expected string, and requires that the progress
     * dialog has closed by then. If none appears it fails with an AssertionError.
     */
    private MaterialDialog subscribe(String email, int answer) throws InterruptedException {
        new SubscribeRunnable(activity, subscribeDialog).setUserData(new SubscribeModel(email, "Ada", "Lovelace")).start();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is told apart from the result dialogs by having a progress bar.
        assertTrue(progress.isShowing() && progress.getProgressBar() != null);
        String text = activity.getString(answer);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                MaterialDialog dialog = (MaterialDialog) d;
                if (dialog.isShowing() && text.contentEquals(dialog.getContentView().getText())) {
                    assertFalse(progress.isShowing());
                    return dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog: " + text);
    }

    @Test
    public void newAddressIsSubscribed() throws Exception {
        online();
        web.site(apiHost, list);
        subscribe("ada@example.org", R.string.mc_dialog_subscribed);
        assertFalse(subscribeDialog.isShowing());
        // Reads back what the server received for the address, including the first and last names
        // sent as FNAME and LNAME merge fields.
        JSONObject member = list.member("ada@example.org");
        assertEquals("subscribed", member.getString("status"));
        assertEquals("Ada", member.getJSONObject("merge_fields").getString("FNAME"));
        assertEquals("Lovelace", member.getJSONObject("merge_fields").getString("LNAME"));
    }

    @Test
    public void addressAlreadyOnTheListIsTold() throws Exception {
        online();
        web.site(apiHost, list);
        subscribe("ada@example.org", R.string.mc_dialog_subscribed);
        // The first success closed the subscribe dialog, so it is shown again in order to see
        // whether the second result closes it.
        subscribeDialog.show();
        // The address differs only in case, yet the answer is "already on the list", so the two
        // are treated as the same member.
        subscribe("ADA@example.org", R.string.mc_dialog_subscribe_exist);
        assertFalse(subscribeDialog.isShowing());
    }

    @Test
    public void serverDownOrRefusingTheKeyOrAddressFails() throws Exception {
        online();
        // The fail dialog is dismissed because subscribe matches any showing dialog with the
        // expected text; a leftover one would satisfy the next search at once.
        subscribe("ada@example.org", R.string.mc_dialog_subscribe_fail).dismiss();
        assertTrue(subscribeDialog.isShowing());

        // This list holds a different key, so the request made with the app's key is refused.
        web.site(apiHost, new MailingList("user", "another-key", activity.getString(R.string.mc_api_list_id)));
        subscribe("ada@example.org", R.string.mc_dialog_subscribe_fail).dismiss();
        assertTrue(subscribeDialog.isShowing());

        web.site(apiHost, list);
        // An address with no dot in its domain fails even though the list and key are valid.
        subscribe("ada@example", R.string.mc_dialog_subscribe_fail);
        assertTrue(subscribeDialog.isShowing());
    }

    @Test
    public void offlineOnlyClosesTheProgress() throws Exception {
        web.site(apiHost, list);
        subscribe("ada@example.org", R.string.online_status_not_connected);
        assertTrue(subscribeDialog.isShowing());
        // No member was stored, so no subscribe request reached the API while offline.
        assertNull(list.member("ada@example.org"));
    }
}
