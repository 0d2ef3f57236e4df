/*
 * Loads AdMob banner and interstitial ads for an activity and attaches listeners that react to
 * load results. An instance holds the activity and one AdRequest built at construction. The
 * instance banner loader and the interstitial loader both reuse that request. The static banner
 * loader needs no instance and builds its own request. Banners stay hidden until a load succeeds,
 * while an interstitial is only loaded and returned, so showing it is up to the caller.
 */
package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/*
Contains easy to make Google AdMob ad handlers.
 */
public class AdsHelper {

    // Constants
    private static String TAG = AdsHelper.class.getSimpleName();

    /**
     * Used to find the banner view, to create interstitials, in log messages and to finish on
     * interstitial close.
     */
    private Activity mActivity; // context for ad request
    private AdView adView; // banner ad
    private AdRequest adRequest; // ad request
    private InterstitialAd adInterstitial;

    // Default AdHandler Constructor
    public AdsHelper(Activity activity) {
        mActivity = activity;
        // Built once and shared by every load made through this instance.
        adRequest = new AdRequest.Builder().build();
    }

    // Load Google AdMob Banner
    public void loadBannerAd(int adViewId, String adUnitId) {
        // Looks the banner up in the activity's layout and keeps it in the field the listener
        // reads.
        adView = (AdView) mActivity.findViewById(adViewId);
        adView.loadAd(adRequest);
        // Kept hidden so no empty space shows until the listener reports a loaded ad.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                Log.i(TAG, "Banner ad loaded successfully for " + mActivity.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                Log.e(TAG, "Error loading banner ad for " + mActivity.getClass().getSimpleName());
            }
        });
    }

    // Load Google AdMob Banner (Static)
    public static void loadBannerAd(final AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                Log.i(TAG, "Banner ad loaded successfully");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                Log.e(TAG, "Error loading banner ad");
            }
        });
    }

    // Load Google AdMob Interstitial
    public InterstitialAd loadInterstitialAd(String adUnitId, final boolean doExit) {
        // A new interstitial is created on every call and kept in the field, replacing any earlier
        // one.
        adInterstitial = new InterstitialAd(mActivity);
        adInterstitial.setAdUnitId(adUnitId);
        adInterstitial.loadAd(adRequest);
        adInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the ad ends the activity only when doExit was passed; a failed load is
                // only logged, so nothing finishes in that case.
                if (doExit) mActivity.finish();
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Interstitial ad loaded successfully for " + mActivity.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "Error loading interstitial ad for " + mActivity.getClass().getSimpleName());
            }
        });
        return adInterstitial;
    }

}
