/*
 * Checks whether the device has a network connection and, optionally, whether a real web request
 * succeeds, showing an error dialog on failure when asked. The activity supplies the system
 * service and the dialog's context. A handler bound to the main looper carries dialogs to the UI
 * thread, so the check itself may run on a background thread.
 */
package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.dalvilix.app.lockscreen.ios10.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityHelper {

    // Variables (Parent View)
    private Handler mHandler;
    private AppCompatActivity mActivity;

    // Default Constructor
    public ConnectivityHelper(AppCompatActivity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    // Helper Method to Check if Network is Connected
    public boolean isNetworkConnected(boolean checkOnline, boolean showAlert) {
        boolean connectivity;
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, fails at once without any request.
        if (networkInfo != null && networkInfo.isConnected()) {
            // With checkOnline the result waits on a blocking HTTP request of up to about 3 s to
            // connect plus 4 s to read, so the call belongs off the main thread.
            if (checkOnline) {
                HttpURLConnection urlc = null;
                try {
                    URL url = new URL("http://www.google.com");
                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(3000);
                    urlc.setReadTimeout(4000);
                    urlc.connect();
                    // Only a 200 response counts as online; any other code, redirects included, is
                    // treated as offline.
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        connectivity = true;
                    } else {
                        if (showAlert) {
                            postAlertDialog();
                        }
                        connectivity = false;
                    }
                } catch (IOException e) {
                    if (showAlert) {
                        postAlertDialog();
                    }
                    connectivity = false;
                } finally {
                    // Runs on success and failure alike so the connection is always released.
                    if (urlc != null) urlc.disconnect();
                }
            } else {
                connectivity = true;
            }
        } else {
            if (showAlert) {
                postAlertDialog();
            }
            connectivity = false;
        }
        return connectivity;
    }

    // Helper Method to Post Alert Dialog on UI Thread
    private void postAlertDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.displayAlertDialog(mActivity, R.string.online_status_title,
                        R.string.online_status_not_connected, R.drawable.dialog_status_error);
            }
        });
    }

}
