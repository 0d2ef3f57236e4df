/*
 * Subscribes a user to a Mail Chimp list over HTTP and reports the outcome in dialogs. A caller
 * builds it with the activity and the open subscribe dialog, passes the user through setUserData,
 * then calls start. start shows a blocking progress dialog and runs run on a new thread. run
 * checks connectivity and, when online, doSubscribe builds a JSON body that callAPI posts
 * asynchronously with OkHttp. The callback dismisses the progress dialog and hands a result code
 * to displayResultDialog, which moves to the UI thread to show the matching dialog.
 */
package com.dalvilix.app.lockscreen.ios10.lib.runnables;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ConnectivityHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.main.model.SubscribeModel;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Contains the code to make a connection call to the Mail Chimp API to subscribe a user
 *
 * */

public class SubscribeRunnable implements Runnable {

    /**
     * Activity used for string resources, dialogs and runOnUiThread; it is held for the whole life
     * of the request.
     */
    private AppCompatActivity mActivity;

    /**
     * Subscribe form dialog owned by the caller; it is dismissed here only after a successful or
     * an already-existing subscription.
     */
    private MaterialDialog subscribeDialog;
    /**
     * Created in start; it stays null if run is invoked directly, and dismissProgress allows for
     * that.
     */
    private MaterialDialog progressDialog;

    /**
     * Must be set through setUserData before start, because doSubscribe reads its email and names
     * with no null check.
     */
    private SubscribeModel subscribeUser;

    public SubscribeRunnable(AppCompatActivity activity,
                             MaterialDialog subscribeDialog) {
        this.mActivity = activity;
        this.subscribeDialog = subscribeDialog;
    }

    /**
     * Returns this so calls can be chained, e.g. new SubscribeRunnable(a,
     * d).setUserData(m).start().
     */
    public SubscribeRunnable setUserData(SubscribeModel subscribeUser) {
        this.subscribeUser = subscribeUser;
        return this;
    }

    @Override
    public void run() {

        // Runs on the worker thread started by start, so the connectivity check does not block the
        // UI.
        boolean isOnline = new ConnectivityHelper(mActivity)
                .isNetworkConnected(true, true);

        if (!isOnline) {

            // The offline path only hides the progress dialog; no result dialog is shown from
            // here, and the subscribe dialog stays open.
            dismissProgress();

        } else {

            this.doSubscribe(mActivity, this.subscribeUser);

        }

    }

    public void start() {

        // The dialog is non-cancelable, so only dismissProgress closes it. start must be called on
        // the UI thread, because it shows this dialog before the worker thread begins.
        this.progressDialog = new MaterialDialog.Builder(mActivity)
                .content(R.string.mc_dialog_subscribing)
                .progress(true, 0)
                .cancelable(false)
                .show();

        // The worker thread only checks connectivity and enqueues the request; OkHttp runs the
        // call itself on its own threads.
        new Thread(this).start();

    }

    private void doSubscribe(final AppCompatActivity activity,
                             SubscribeModel user) {

        String apiKey = activity.getString(
                R.string.mc_api_key);

        String listId = activity.getString(
                R.string.mc_api_list_id);

        // The data centre is the text after the first hyphen of the key, e.g. key "k-d1" yields
        // "d1". With no hyphen, indexOf gives -1, so substring(0) returns the whole key.
        String dc = apiKey.substring(
                apiKey.indexOf("-")+1);

        // The URL resource is a format string, filled with the data centre first and the list id
        // second.
        String url = String.format(
                activity.getString(R.string.mc_api_list_url), dc, listId);

        JSONObject requestObject = new JSONObject();
        JSONObject name = new JSONObject();

        try {

            requestObject.put("email_address", user.getEmail());
            requestObject.put("status", "subscribed");

            name.put ("FNAME", user.getFirstName() );
            name.put ("LNAME", user.getLastName());

            // Nests the first and last name under merge_fields, next to the email and a status of
            // subscribed.
            requestObject.put ("merge_fields",  name);

            this.callAPI(url, apiKey,
                    requestObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    dismissProgress();

                    // A transport failure with no response is reported as code 0, the generic
                    // failure dialog.
                    displayResultDialog(0);

                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {

                    // The progress dialog is dismissed before any result dialog, so the two are
                    // never shown together.
                    dismissProgress();

                    // The body is read once as a string; a body that is not JSON throws
                    // JSONException below and becomes code 0.
                    String json = response.body().string();

                    Log.i("TAG", "onResponse: " + json);

                    try {

                        JSONObject object = new JSONObject(json);

                        // A reply whose status is subscribed maps to code 1.
                        if (object.getString("status").equals("subscribed")) {

                            displayResultDialog(1);

                        } else  {

                            // getString also turns a numeric 400 into "400". Only a 400 titled
                            // "Member Exists" maps to code 2; other refusals are failures.
                            if (object.getString("status").equals("400")
                                    && object.optString("title").equals("Member Exists")) {
                                displayResultDialog(2);
                            } else {
                                displayResultDialog(0);
                            }
                        }

                    } catch (JSONException e) {

                        displayResultDialog(0);

                        e.printStackTrace();
                    }

                }
            });

        } catch (JSONException e) {

            // Only JSONObject.put can throw here, and it does so before any request is sent, so
            // the progress dialog is dismissed directly.
            this.dismissProgress();

            displayResultDialog(0);

            e.printStackTrace();
        }

    }

    /**
     * Posts the JSON body with Basic authentication built from a fixed username and the API key.
     * enqueue returns at once, and the callback runs later on an OkHttp thread; doSubscribe
     * ignores the returned Call.
     */
    private Call callAPI(String url, String apiKey, String jsonRequest,
                         Callback callback) {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // A new client is built for every request.
        OkHttpClient client = new OkHttpClient().newBuilder().build();

        String basicAuth = Credentials.basic("user", apiKey);
        RequestBody body = RequestBody.create(JSON, jsonRequest);

        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .header("Authorization", basicAuth)
                .url(url)
                .post(body)
                .build();

        Call call = client.newCall(request);
        call.enqueue(callback);

        return call;
    }

    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    private void displayResultDialog(final int code) {

        // Callbacks arrive off the UI thread, so dialogs are shown through runOnUiThread.
        this.mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Code 0 keeps the subscribe dialog open and shows the failure message. Codes 1
                // and 2 close it and show an alert with the success icon but different text. Any
                // other code shows nothing.
                if (code == 0) {
                    ViewHelper.displayErrorDialog(mActivity,
                            R.string.mc_dialog_title,
                            R.string.mc_dialog_subscribe_fail);
                } else if (code == 1) {

                    subscribeDialog.dismiss();

                    ViewHelper.displayAlertDialog(mActivity,
                            R.string.mc_dialog_title,
                            R.string.mc_dialog_subscribed,
                            R.drawable.dialog_status_success);
                } else if (code == 2) {

                    subscribeDialog.dismiss();

                    ViewHelper.displayAlertDialog(mActivity,
                            R.string.mc_dialog_title,
                            R.string.mc_dialog_subscribe_exist,
                            R.drawable.dialog_status_success);
                }

            }
        });
    }

}
