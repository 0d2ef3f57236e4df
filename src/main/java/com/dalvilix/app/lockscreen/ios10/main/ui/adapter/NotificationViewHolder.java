/*
 * Holds the views of one notification row and fills them from a NotificationItem. The constructor
 * looks up every view once and sets the fonts, so bind only sets text and images. bind picks the
 * main icon by a fixed priority and shows the app icon only when the MainApplication flag is on
 * and the item has one. NotificationsAdapter uses this one holder for every row layout it
 * inflates, so each of those layouts needs all the ids looked up here.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.FontHelper;
import com.dalvilix.app.lockscreen.ios10.lib.util.Utils;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

import java.util.Arrays;

class NotificationViewHolder extends RecyclerView.ViewHolder {

    private final TextView textNotificationType;
    private final TextView textNotificationTitle;
    private final TextView textNotificationTime;
    private final TextView textNotificationMessage;
    private final TextView textNotificationAction;

    private ImageView imageNotificationIcon = null;
    private ImageView imageNotificationAppIcon = null;

    public NotificationViewHolder(View itemView) {
        super(itemView);

        imageNotificationIcon = (ImageView) itemView.findViewById(R.id.imageNotificationIcon);
        imageNotificationAppIcon = (ImageView) itemView.findViewById(R.id.imageNotificationAppIcon);

        textNotificationType = (TextView) itemView.findViewById(R.id.textNotificationType);
        textNotificationTitle = (TextView) itemView.findViewById(R.id.textNotificationTitle);
        textNotificationTime = (TextView) itemView.findViewById(R.id.textNotificationTime);
        textNotificationMessage = (TextView) itemView.findViewById(R.id.textNotificationMessage);
        textNotificationAction = (TextView) itemView.findViewById(R.id.textNotificationAction);

        textNotificationType.setTypeface(FontHelper.getSFRegular(itemView.getContext()));
        textNotificationTime.setTypeface(FontHelper.getSFRegular(itemView.getContext()));

        textNotificationTitle.setTypeface(FontHelper.getSFMedium(itemView.getContext()));
        textNotificationMessage.setTypeface(FontHelper.getSFThin(itemView.getContext()));
        textNotificationAction.setTypeface(FontHelper.getSFThin(itemView.getContext()));
    }

    public void bind(NotificationItem item) {
        textNotificationType.setText(item.appName);
        textNotificationTitle.setText(item.title);
        textNotificationMessage.setText(item.message);
        // The raw time value is formatted by Utils.getFormattedTime.
        textNotificationTime.setText(Utils.getFormattedTime(item.time));

        setNotificationIcon(item, imageNotificationIcon);

        // With the flag off, the app icon view keeps whatever visibility and image its layout or
        // an earlier bind gave it.
        if (MainApplication.showAppIconInNotification)
            setNotificationAppIcon(item, imageNotificationAppIcon);
    }

    /**
     * Items from packages in Constants.PACKAGE_ANDROID always get the default icon; otherwise the
     * large icon wins, then the app icon, then the default. An item with both a large icon and an
     * app icon therefore shows the large one.
     */
    private void setNotificationIcon(NotificationItem item, ImageView thumb) {

        if (Arrays.asList(Constants.PACKAGE_ANDROID).contains(item.packageName)) {
            thumb.setImageResource(R.drawable.ic_notification_default);
        } else if (item.largeIcon != null) {
            thumb.setImageBitmap(item.largeIcon);
        } else if (item.appIcon != null) {
            thumb.setImageDrawable(item.appIcon);
        } else {
            thumb.setImageResource(R.drawable.ic_notification_default);
        }
    }

    /**
     * Never hides the view: with appIcon null, its visibility and image stay as they were.
     */
    private void setNotificationAppIcon(NotificationItem item, ImageView thumb) {

        if (item.appIcon != null) {
            thumb.setVisibility(View.VISIBLE);
            thumb.setImageDrawable(item.appIcon);
        }
    }

}
