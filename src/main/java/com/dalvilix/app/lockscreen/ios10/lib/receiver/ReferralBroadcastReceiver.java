/*
 * Handles the Play Store install-referrer broadcast: it URL-decodes the "referrer" extra, splits
 * it into key/value pairs, and passes them to logReferralParams, which logs only the five utm_
 * keys it knows. Any exception in onReceive is swallowed, so a malformed referrer produces no
 * output instead of an error.
 */
package com.dalvilix.app.lockscreen.ios10.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/*
    [ ReferralBroadcastReceiver ]
 
    Broadcast receiver which gets the information
    about referral program for current installing package.
 */

public class ReferralBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "RefBroadcastReceiver";

    /**
     * The order here sets the order in which values are joined in logReferralParams.
     */
    private static final String[] EXPECTED_PARAMETERS = new String[] {
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_campaign"
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "On receive");

        try {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.containsKey(null);
            }

            Map<String, String> referralParams =
                    new HashMap<>();


            // Other actions are ignored, and an empty or missing referrer is skipped before
            // decoding.
            if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {

                String referrer = intent.getStringExtra("referrer");

                if (referrer != null && referrer.length() != 0) {

                    try {

                        // referrer string wouldn't be url decoded by default

                        String decoded = URLDecoder.decode(referrer, "UTF-8");


                        String[] params_arr = decoded.split("&");

                        for (String s : params_arr) {

                            String[] key_value = s.split("=");

                            // A pair with no "=" is stored with an empty value, so
                            // "utm_source=g&x" gives utm_source→"g" and x→"". Only the text
                            // between the first and second "=" is kept, so "a=b=c" gives a→"b".
                            referralParams.put(key_value[0], key_value.length > 1 ? key_value[1] : "");

                        }

                        logReferralParams(context, referralParams);

                    } catch (UnsupportedEncodingException e) {


                    }

                }

            }

        } catch (Exception e) {

            /* we’re eating any exceptions. this is a catch all */

        }

    }

    /**
     * Collects the expected referral parameters and logs them
     *
     * @param context

     * @param params – The parameters

     */
    public static void logReferralParams(Context context, Map<String,
            String> params) {

        String ref_params = new String();

        for(String each : EXPECTED_PARAMETERS) {

            String value = params.get(each);

            if(value != null) {
                // Each value found is appended with a "_" prefix, in the order of
                // EXPECTED_PARAMETERS. For example, source "g" and campaign "c" produce "_g" and
                // then "_g_c", and each partial string is logged.
                ref_params +="_"+value;
                Log.e("BRODCAST RECEIVER",""+ref_params);


            }        }

    }
}
