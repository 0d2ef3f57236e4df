/*
 * Builds the adapter for the notification style picker and handles a choice. Items come from two
 * parallel string arrays: the names give each item's text, and the style entries are looked up as
 * drawable resource names for the icons. Choices 0 to 2 are saved and shown for anyone; choices 3
 * to 5 are saved only when Utils.isPremium holds, and otherwise open the buy dialog. snackBase is
 * the view passed to ViewHelper.showSnack, and the caller assigns it.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.DialogHelper;
import com.dalvilix.app.lockscreen.ios10.lib.helper.ViewHelper;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.anjlab.android.iab.v3.BillingProcessor;

public class MaterialDialogListAdapter {

    private Context mContext;
    private AppCompatActivity mThis;
    public View snackBase;

    public MaterialDialogListAdapter(Context context, AppCompatActivity thisActivity) {
        mContext = context;
        mThis = thisActivity;
    }

    public MaterialSimpleListAdapter getNotificationStyles(final TextView textNotificationStyleStatus, final BillingProcessor billingProcessor) {
        MaterialSimpleListAdapter notificationStylesAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(int index, MaterialSimpleListItem item) {
                // The index is the item's position in the list built below, so it follows the
                // order of array_notification_style_names.
                switch (index) {
                    case 0:
                        textNotificationStyleStatus.setText("ANDROID");
                        PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_STYLE, index);

                        ViewHelper.showSnack(mContext, snackBase, mContext.getString(R.string.snack_notification_style_changed));

                        break;
                    case 1:
                        textNotificationStyleStatus.setText("ANDROID DARK");
                        PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_STYLE, index);

                        ViewHelper.showSnack(mContext, snackBase, mContext.getString(R.string.snack_notification_style_changed));
                        break;
                    case 2:
                        textNotificationStyleStatus.setText("IOS");
                        PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_STYLE, index);

                        ViewHelper.showSnack(mContext, snackBase, mContext.getString(R.string.snack_notification_style_changed));
                        break;
                }

                // Runs after the first switch for every index, so with premium, choices 0 to 2 are
                // saved once more here and another snack is shown.
                if (Utils.isPremium(mContext)) {
                    PreferenceUtil.saveIntInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_STYLE, index);
                    switch (index) {
                        case 3:
                            textNotificationStyleStatus.setText("IOS DARK");
                            break;
                        case 4:
                            textNotificationStyleStatus.setText("IOS CIRCLE");
                            break;
                        case 5:
                            textNotificationStyleStatus.setText("IOS CIRCLE DARK");
                            break;

                    }

                    ViewHelper.showSnack(mContext, snackBase, mContext.getString(R.string.snack_notification_style_changed));

                } else {
                    switch (index) {
                        case 3:
                        case 4:
                        case 5:
                            // For a user without premium, choices 3 to 5 leave both the preference
                            // and the status text unchanged.
                            DialogHelper.dialogBuyPremium(mThis, billingProcessor);
                            break;
                    }
                }
            }
        });

        String packageName = mContext.getPackageName();
        String[] notification_styles = mContext.getResources().getStringArray(R.array.array_notification_style);
        String[] notification_style_names = mContext.getResources().getStringArray(R.array.array_notification_style_names);

        // The names array needs at least as many entries as the styles array, since both are
        // indexed by x.
        for (int x = 0; x < notification_styles.length; x++) {

            // getIdentifier returns 0 when no drawable has the given name.
            notificationStylesAdapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(notification_style_names[x])
                    .icon(mContext.getResources().getIdentifier(notification_styles[x], "drawable", packageName))
                    .backgroundColor(Color.WHITE)
                    .build());
        }

        return notificationStylesAdapter;
    }

}
