/*
 * Static builders for the app's fixed MaterialDialog prompts: a notice about the system lock, a
 * premium upgrade offer, a permission-rejected notice and a coming-soon message. Each builds and
 * shows its dialog at once from string and drawable resources. The first two also act on the
 * positive button: the lock notice opens the system screen for setting a new lock, and the upgrade
 * offer starts an in-app purchase.
 */
package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.dalvilix.app.lockscreen.ios10.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;

public class DialogHelper {

    // Building Dialog to Display System Lock Status
    public static void dialogSystemLockStatus(final Context context) {
        // Not cancelable, so the user must press OK, which opens the system screen for choosing a
        // new password or lock.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_title_disable_system_lock)
                .content(R.string.dialog_content_disable_system_lock)
                .iconRes(R.drawable.dialog_status_info)
                .positiveText(R.string.dialog_button_ok)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    // Building Dialog to Ask for Purchase
    public static void dialogBuyPremium(final AppCompatActivity activity, final BillingProcessor billingProcessor) {
        // Cancelable, so dismissing it skips the purchase; the upgrade button hands the activity
        // and the fixed product id to the billing processor, and the purchase result is not
        // handled here.
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_title_get_premium)
                .content(R.string.dialog_content_remove_ads)
                .iconRes(R.drawable.dialog_status_question)
                .positiveText(R.string.dialog_button_upgrade)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        billingProcessor.purchase(activity, "com.dalvilix.app.lockscreen.ios10.premium");
                    }
                })
                .show();
    }

    public static void dialogPermissionCanceled(final Context context){
        // Not cancelable and without a callback, so the OK button is the only way out and pressing
        // it does nothing else.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_title_ask_permission)
                .content(R.string.dialog_content_permission_rejected)
                .iconRes(R.drawable.dialog_status_error)
                .positiveText(R.string.dialog_button_ok)
                .cancelable(false)
                .show();
    }

    // Building Dialog to Display a Coming Soon Message
    public static void dialogComingSoon(Context context) {
        // Cancelable and without an icon, unlike the other dialogs here.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_title_coming_soon)
                .content(R.string.dialog_content_coming_soon)
                .positiveText(R.string.dialog_button_ok)
                .cancelable(true)
                .show();
    }

}
