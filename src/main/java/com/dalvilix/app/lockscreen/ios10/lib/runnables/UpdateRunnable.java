/*
 * Checks whether a newer release is published and, if so, offers the store page in a dialog.
 * start() runs run() on a new thread, which stops early when the last check is too recent, the
 * device is offline, or no version could be read. Otherwise it saves the check time and compares
 * the fetched version name with the installed one. On a difference it posts displayUpdateDialog
 * through mHandler to the UI thread. Call force() before start(), because the new thread reads the
 * flag as it stands when run() begins.
 */
package com.dalvilix.app.lockscreen.ios10.lib.runnables;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ConnectivityHelper;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the latest published version name and offers the store page when it differs from the
 * installed one.
 */
public class UpdateRunnable implements Runnable {

    private static final String TAG = "UpdateRunnable";

    /**
     * Unless forced, the check runs at most once in this time.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private AppCompatActivity mActivity;

    /**
     * Must belong to the UI thread; the dialog is posted through it.
     */
    private Handler mHandler;

    private boolean force;

    public UpdateRunnable(AppCompatActivity activity, Handler handler) {
        this.mActivity = activity;
        this.mHandler = handler;
    }

    /**
     * A forced check ignores the last check time and reports a missing connection.
     */
    public UpdateRunnable force(boolean force) {
        this.force = force;
        return this;
    }

    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {

        long now = System.currentTimeMillis();
        long lastUpdated = PreferenceUtil.readLongFromSharedPreferences(mActivity,
                PreferenceUtil.KEY_LAST_UPDATED);

        // With a check 23 hours ago, now - lastUpdated is 82,800,000 ms, under CHECK_INTERVAL's
        // 86,400,000, so an unforced run stops here; a forced run goes on whatever the gap.
        if (!force && now - lastUpdated < CHECK_INTERVAL) {
            return;
        }

        // The force flag is passed on, so the connectivity check can behave differently for a
        // check the user asked for.
        boolean isOnline = new ConnectivityHelper(mActivity)
                .isNetworkConnected(true, force);

        if (!isOnline) {
            return;
        }

        final String latestVersion = this.readLatestVersion(mActivity.getString(R.string.app_latest_version_url));

        if (latestVersion == null || latestVersion.isEmpty()) {
            return;
        }

        // The time is saved only after a non-empty version was read, so an offline run or a failed
        // request leaves the next unforced run free to try again.
        PreferenceUtil.saveLongInSharedPreferences(mActivity, PreferenceUtil.KEY_LAST_UPDATED, now);

        // This is a plain string comparison: the dialog appears whenever the trimmed reply is not
        // exactly the installed version name, whichever of the two is higher.
        if (!latestVersion.equals(Utils.getVersionName(mActivity))) {
            // The dialog must be built on the UI thread, and run() is on the thread made by
            // start(), so the work is handed to the handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayUpdateDialog(latestVersion);
                }
            });
        }

    }

    /**
     * The response body is the version name as plain text. Null when it cannot be read.
     */
    private String readLatestVersion(String url) {

        OkHttpClient client = new OkHttpClient().newBuilder().build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try {
            // execute() blocks this worker thread until the reply arrives; a network or URL error
            // throws into the catch below, and the method returns null.
            Response response = client.newCall(request).execute();
            try {
                if (response.isSuccessful()) {
                    // trim() drops surrounding whitespace, so a body of "2.0\n" compares equal to
                    // a version name of "2.0".
                    return response.body().string().trim();
                }
                Log.i(TAG, "readLatestVersion: HTTP " + response.code());
            } finally {
                // Closing in finally releases the connection both after the body is read and after
                // a non-success code.
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "readLatestVersion: Failed to read " + url);
            e.printStackTrace();
        }

        return null;
    }

    private void displayUpdateDialog(String latestVersion) {

        // The check can end after the user has left the screen, and a dialog shown on a finishing
        // activity has no window to attach to, so it is skipped.
        if (mActivity.isFinishing()) {
            return;
        }

        new MaterialDialog.Builder(mActivity)
                .title(R.string.dialog_title_update)
                .content(String.format(mActivity.getString(R.string.dialog_content_update), latestVersion))
                .iconRes(R.drawable.dialog_status_info)
                .positiveText(R.string.dialog_button_upgrade)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The store address is the app_market_uri string with this package name
                        // appended, opened by whatever app handles ACTION_VIEW for it.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mActivity.getString(R.string.app_market_uri) + mActivity.getPackageName())));
                    }
                })
                .negativeText(R.string.dialog_button_cancel)
                .show();
    }

}
