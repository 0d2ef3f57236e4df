/*
 * Routes the launch. On the first run, and when Utils.checkIsMarshmallow() is true, it opens the
 * permission wizard; otherwise it opens the settings screen. It then finishes itself so back does
 * not return here.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

public class ActivitySplash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored value the flag defaults to true, so a fresh install sees the wizard;
        // nothing here resets it.
        boolean isFirstTime = PreferenceUtil.readBooleanFromSharedPreferences(getApplicationContext(), PreferenceUtil.KEY_LOCKSCREEN_FIRST_TIME, true);
        if(isFirstTime && Utils.checkIsMarshmallow()) {
            Intent permissionActivity = new Intent(this, ActivityPermission.class);
            startActivity(permissionActivity);
        }
        else {
            Intent settingsActivity = new Intent(this, ActivitySettings.class);
            startActivity(settingsActivity);
        }

        finish();
    }
}
