/*
 * Builds the first-run permission wizard on BasePermissionActivity. permissions() returns four
 * pages, for drawing over other apps, changing system settings, external storage and the camera.
 * Each page is marked unskippable and shares one font, with its own color and image. The library
 * drives the pages through the callbacks here, and a permanently denied or declined permission is
 * only logged. When the wizard ends, onIntroFinished opens ActivitySettings as the root of a fresh
 * task and closes the wizard.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.R;
import com.fastaccess.permission.base.activity.BasePermissionActivity;
import com.fastaccess.permission.base.model.PermissionModel;
import com.fastaccess.permission.base.model.PermissionModelBuilder;

import java.util.ArrayList;
import java.util.List;

public class ActivityPermission extends BasePermissionActivity {



    @Override @NonNull protected List<PermissionModel> permissions() {
        List<PermissionModel> permissionModels = new ArrayList<>();

        // Asset path shared by every page's text.
        String fontPath = "fonts/SanFranciscoDisplay-Regular.otf";

        // SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are special permissions that Android 6.0 and
        // later grant from a system settings screen rather than the runtime permission dialog.
        permissionModels.add(PermissionModelBuilder.withContext(this)
                .withCanSkip(false)
                .withTitle("PERMISSION TO DISPLAY ON TOP")
                .withPermissionName(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .withMessage("This permission is required for this app to display lock screen on top of all other apps.")
                .withExplanationMessage("We need this permission to make our lock screen overlay on your screen.")
                .withFontType(fontPath)
                .withLayoutColorRes(R.color.permission_wizard_color_1)
                .withImageResourceId(R.drawable.wizard_overlay)
                .build());
        permissionModels.add(PermissionModelBuilder.withContext(this)
                .withCanSkip(false)
                .withPermissionName(Manifest.permission.WRITE_SETTINGS)
                .withTitle("PERMISSION TO CHANGE BRIGHTNESS SETTINGS")
                .withMessage("This permission is required for this app to change brightness settings of this device.")
                .withExplanationMessage("We need this permission to allow our lock screen change brightness settings of this device.")
                .withFontType(fontPath)
                .withLayoutColorRes(R.color.permission_wizard_color_2)
                .withImageResourceId(R.drawable.wizard_brightness)
                .build());
        permissionModels.add(PermissionModelBuilder.withContext(this)
                .withCanSkip(false)
                .withPermissionName(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withTitle("PERMISSION TO ACCESS WALLPAPERS")
                .withMessage("This permission is required for this app to access wallpapers of this device.")
                .withExplanationMessage("We need this permission to access wallpapers of this device.")
                .withFontType(fontPath)
                .withLayoutColorRes(R.color.permission_wizard_color_3)
                .withImageResourceId(R.drawable.wizard_wallpapers)
                .build());
        permissionModels.add(PermissionModelBuilder.withContext(this)
                .withCanSkip(false)
                .withPermissionName(Manifest.permission.CAMERA)
                .withTitle("PERMISSION TO ACCESS CAMERA FLASH")
                .withMessage("This permission is required for this app to turn on the camera and flash light of this device.")
                .withExplanationMessage("We need this permission to turn on the camera and flash light of this device.")
                .withFontType(fontPath)
                .withLayoutColorRes(R.color.permission_wizard_color_4)
                .withImageResourceId(R.drawable.wizard_flashlight)
                .build());



        return permissionModels;
    }

    /**
     * Style resource handed to the library for the wizard.
     */
    @Override protected int theme() {
        return R.style.AppTheme;
    }

    @Override protected void onIntroFinished() {
        // NEW_TASK with CLEAR_TASK makes ActivitySettings the only activity in its task, so
        // pressing back from settings does not reach the wizard.
        Intent settingsActivity = new Intent(getBaseContext(), ActivitySettings.class);
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(settingsActivity);

        finish();
    }

    @Nullable @Override protected ViewPager.PageTransformer pagerTransformer() {
        // Returning null supplies no custom page transformer.
        return null;
    }

    @Override protected boolean backPressIsEnabled() {
        return true;
    }

    /**
     * Only logs; the user is not sent to the settings screen here.
     */
    @Override protected void permissionIsPermanentlyDenied(String name) {
        Log.e("DANGER", "Permission ( " + name + " ) is permanentlyDenied and can only be granted via settings screen");
    }

    @Override protected void onUserDeclinePermission(String name) {
        // Only logs a warning with an example snippet; the permission is not requested again here.
        Log.w("Warning", "Permission ( " + name + " ) is skipped you can request it again by calling doing such\n" +
                " if (permissionHelper.isExplanationNeeded(permissionName)) {\n" +
                "        permissionHelper.requestAfterExplanation(permissionName);\n" +
                "    }\n" +
                "    if (permissionHelper.isPermissionPermanentlyDenied(permissionName)) {\n" +
                "        /** read {@link #permissionIsPermanentlyDenied(String)} **/\n" +
                "    }");
    }
}
