/*
 * Recycler adapter over a NotificationItem list that the caller passes in and that the adapter
 * changes in place. Each add or remove edits that list and then sends the matching change notice,
 * and most of these methods return whether the list is empty. The style given at construction
 * picks one row layout for all rows. The two-argument removePosition also broadcasts a remove
 * command carrying the item's key.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.model.NotificationItem;

import java.util.List;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationViewHolder> {


    private String TAG = "NotificationsAdapter";
    private int style;

    /**
     * The same list object the caller passed in, so changes made here are visible to the caller.
     */
    private List<NotificationItem> notificationItems;

    public NotificationsAdapter(List<NotificationItem> items, int notificationStyle) {
        notificationItems = items;

        style = notificationStyle;
    }

    /**
     * After a successful add the list holds at least one item, so the result is false;
     * notifyDataSetChanged rebinds every row rather than only the new one.
     */
    public boolean addNotificationItem(NotificationItem notificationItem) {
        notificationItems.add(notificationItem);
        notifyDataSetChanged();

        return notificationItems.isEmpty();
    }

    /**
     * A bad position throws inside the try; the error is printed and false is returned, so false
     * means either that items remain or that the removal failed.
     */
    public boolean removePosition(int viewPosition) {
        boolean isEmpty = false;
        try {
            notificationItems.remove(viewPosition);
            notifyItemRemoved(viewPosition);

            isEmpty = notificationItems.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEmpty;
    }

    /**
     * The key is read and broadcast before the local removal, while the item is still at
     * viewPosition; if getItemAtPosition throws, nothing is sent and nothing is removed.
     */
    public boolean removePosition(int viewPosition, Context context) {
        boolean isEmpty = false;
        try {
            Intent intent = new Intent(Constants.KEY_FILTER_NOTIFICATION_LISTENER_SERVICE);
            intent.putExtra(Constants.KEY_INTENT_EXTRA_COMMAND, Constants.KEY_INTENT_EXTRA_VALUE_REMOVE);

            intent.putExtra(Constants.KEY_INTENT_EXTRA_NOTIFICATION_KEY, getItemAtPosition(viewPosition).key);

            context.sendBroadcast(intent);

            notificationItems.remove(viewPosition);
            notifyItemRemoved(viewPosition);

            isEmpty = notificationItems.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEmpty;
    }

    /**
     * Removes index 0 size times, each removal shifting the rest down, then sends one range
     * notice: 3 items give three removals and notifyItemRangeRemoved(0, 3). An empty list sends no
     * notice.
     */
    public void clearList() {
        int size = notificationItems.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                notificationItems.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Adds notification on top of rv list
     */
    public synchronized boolean addOnTop(NotificationItem notification) {

        // Emptiness is checked before the insert, so this returns true when the list was empty
        // beforehand. addNotificationItem checks after its insert instead.
        boolean isEmpty = notificationItems.isEmpty();

        // Only this method is synchronized, so the lock excludes only other addOnTop calls on the
        // same adapter.
        notificationItems.add(0, notification);
        notifyItemInserted(0);

        return isEmpty;
    }

    public NotificationItem getItemAtPosition(int position) {
        return notificationItems.get(position);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is not consulted, so every row gets the layout for this adapter's style, and an
        // unknown style value falls back to the iOS layout.
        if (style == Constants.NOTIFICATION_STYLE_ANDROID) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_android, parent, false));
        } else if (style == Constants.NOTIFICATION_STYLE_ANDROID_DARK) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_android_dark, parent, false));
        } else if (style == Constants.NOTIFICATION_STYLE_IOS) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_ios, parent, false));
        } else if (style == Constants.NOTIFICATION_STYLE_IOS_DARK) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_ios_dark, parent, false));
        } else if (style == Constants.NOTIFICATION_STYLE_IOS_CIRCLE) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_ios_circle, parent, false));
        } else if (style == Constants.NOTIFICATION_STYLE_IOS_CIRCLE_DARK) {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_ios_circle_dark, parent, false));
        } else {
            return new NotificationViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_notification_item_ios, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        // A bind failure is printed rather than thrown, so a bad item does not stop the list from
        // laying out.
        try {
            holder.bind(notificationItems.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        return notificationItems.isEmpty();
    }

    @Override
    public int getItemCount() {
        return notificationItems.size();
    }


}
