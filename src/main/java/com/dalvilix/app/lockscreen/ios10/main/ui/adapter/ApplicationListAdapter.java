/*
 * List adapter that shows apps sorted by display name, each row with label, package name, icon and
 * an add or remove status icon. The selected package names are read once in the constructor as a
 * JSON array string from shared preferences. getView parses that string for every row and shows
 * the remove icon when the row's package appears in it, so selections saved after construction are
 * seen only by a new adapter.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ApplicationListAdapter extends ArrayAdapter<ApplicationInfo> {
    private Context mContext;
    private List<ApplicationInfo> appsList = null;
    private PackageManager packageManager;
    private String selectedPackages;

    public ApplicationListAdapter(Context context, int textViewResourceId,
                        List<ApplicationInfo> appsList) {
        super(context, textViewResourceId, appsList);
        this.mContext = context;
        this.appsList = appsList;
        packageManager = context.getPackageManager();

        // The "[]" default makes a missing preference parse to an empty array, so every row then
        // shows the add icon.
        selectedPackages = PreferenceUtil.readStringFromSharedPreferences(context, PreferenceUtil.KEY_NOTIFICATION_TYPE_SELECTED_APPS, "[]");

        // Sorts the list passed in, in place, so the caller's list takes the new order too.
        Collections.sort(this.appsList, new ApplicationInfo.DisplayNameComparator(packageManager));
    }

    @Override
    public int getCount() {
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list order changes.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        // Reuses a recycled row when one is given; otherwise inflates a new one without a parent.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.layout_list_app, null);
        }

        ApplicationInfo data = appsList.get(position);
        if (null != data) {
            TextView textAppListName = (TextView) view.findViewById(R.id.textAppListName);
            TextView textAppListPackage = (TextView) view.findViewById(R.id.textAppListPackage);

            ImageView imageAppListIcon = (ImageView) view.findViewById(R.id.imageAppListIcon);
            ImageView imageAppListStatus = (ImageView) view.findViewById(R.id.imageAppListStatus);
            // Reset to the add icon first, because a recycled row may still show the remove icon
            // from the item it held before.
            imageAppListStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.app_list_add));

            try {

                JSONArray selectedApps = new JSONArray(selectedPackages);

                for (int x = 0; x < selectedApps.length(); x++) {
                    // Compares each array entry with the package name; a match switches the icon,
                    // and later entries cannot switch it back.
                    if (selectedApps.getString(x).equals(data.packageName))
                        imageAppListStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.app_list_remove));

                }

            } catch (Throwable ignored) {
            }

            textAppListName.setText(data.loadLabel(packageManager));
            textAppListPackage.setText(data.packageName);
            imageAppListIcon.setImageDrawable(data.loadIcon(packageManager));
        }
        return view;
    }
}
