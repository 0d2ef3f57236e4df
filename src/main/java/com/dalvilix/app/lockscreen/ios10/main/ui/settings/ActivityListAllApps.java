/*
 * Lists every installed application and lets the user toggle each one in or out of a JSON array of
 * package names saved in shared preferences under KEY_NOTIFICATION_TYPE_SELECTED_APPS. onCreate
 * starts a LoadApplications task, which queries the PackageManager off the main thread and then
 * installs a fresh adapter on the main thread. Each tap edits the saved array, shows a toast and
 * starts a new load. selectedPosition carries the tapped row across that reload. For non-premium
 * users it also loads a banner and an interstitial and posts one delayed attempt to show the
 * interstitial.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.helper.AdsHelper;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.ui.adapter.ApplicationListAdapter;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ActivityListAllApps extends ListActivity {
    
    private final String TAG = "ActivityListAllApps";
    private Context mContext;
    private Tracker mTracker;

    private PackageManager packageManager = null;
    /**
     * Replaced on each load from the background thread; onListItemClick indexes it by row
     * position, which lines up because the adapter is built from this same list.
     */
    private List<ApplicationInfo> appList = null;
    private ApplicationListAdapter applicationListAdapter = null;
    private InterstitialAd adInterstitial;
    private AdsHelper adsHelper;
    /**
     * Row to scroll to after the next load; 0 on create, so the first load shows the top of the
     * list.
     */
    private int selectedPosition;
    /**
     * Holds the delayed interstitial callback so onDestroy can remove it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_app_list);

        mContext = getApplicationContext();

        packageManager = getPackageManager();

        selectedPosition = 0;

        // Must follow the packageManager assignment, since the task reads packageManager in the
        // background and sets the list adapter when done.
        new LoadApplications().execute();

        loadAds();
    }

    @Override
    protected void onDestroy() {
        // A screen that is left shows no interstitial later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        selectedPosition = position;
        ApplicationInfo app = appList.get(position);
        String packageName = app.packageName;

        // A missing value reads as "[]", an empty array, so the first tap on any app adds it.
        String selectedPackages = PreferenceUtil.readStringFromSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE_SELECTED_APPS, "[]");

        // Parse JSON...
        JSONArray selectedApps;
        try {
            selectedApps = new JSONArray(selectedPackages);

            // Try to find packageName inside this array...
            for (int i = 0; i < selectedApps.length(); i++) {
            	if(selectedApps.getString(i).equals(packageName) ) {
            		// Found it...
                    selectedApps.remove(i);
                    
                    // Save it back...
                    PreferenceUtil.saveStringInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE_SELECTED_APPS, selectedApps.toString());
        	        
                    Toast.makeText(mContext, getString(R.string.app_load_remove), Toast.LENGTH_SHORT).show();
        	        
        	        new LoadApplications().execute();

                    return;
            	}
            }

            // No such package name in array... So add it & save...
            selectedApps.put(packageName);

            // Save it back...
            PreferenceUtil.saveStringInSharedPreferences(mContext, PreferenceUtil.KEY_NOTIFICATION_TYPE_SELECTED_APPS, selectedApps.toString());

            Toast.makeText(mContext, getString(R.string.app_load_add), Toast.LENGTH_SHORT).show();

            new LoadApplications().execute();

        } catch (Throwable t) {
        	// Malformed stored JSON ends here before any save, leaving the stored string
        	// unchanged, and the user sees a long error toast.
        	Log.e(TAG, "Could not parse malformed JSON: \"" + selectedPackages + "\"");
            Toast.makeText(mContext, getString(R.string.app_load_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns a new ArrayList holding every entry of list in the same order.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                appList.add(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appList;
    }

    private void loadAds() {
        // With isPremium true nothing is loaded and no callback is posted, so adInterstitial stays
        // null.
        if(!MainApplication.isPremium) {
            // Load banner ad...
            AdsHelper.loadBannerAd((AdView) findViewById(R.id.adviewAppList));

            // Load interstitial ad...
            adsHelper = new AdsHelper(this);
            adInterstitial = adsHelper.loadInterstitialAd(getString(R.string.ad_unit_id_interstitial_wallpapers), false);

            // Show an interstitial ad...
            // The interstitial is shown only if it has loaded within 5000 ms; this code never
            // shows it later. The Handler belongs to the main thread, so run() executes there.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(adInterstitial != null) {
                        if(adInterstitial.isLoaded()) {
                            adInterstitial.show();
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Each run shows its own progress dialog and rebuilds appList and the adapter in
     * doInBackground. Then, on the main thread, it swaps in the adapter, restores selectedPosition
     * and dismisses the dialog.
     */
    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(ActivityListAllApps.this, null, getString(R.string.app_load_loading));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // GET_META_DATA makes each ApplicationInfo carry its metaData bundle.
            appList = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

            applicationListAdapter = new ApplicationListAdapter(ActivityListAllApps.this, R.layout.layout_list_app, appList);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            setListAdapter(applicationListAdapter);
            // Restores the row last tapped, so after a toggle the list stays near it instead of
            // jumping to the top.
            setSelection(selectedPosition);
            progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

}
