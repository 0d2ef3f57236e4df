// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads): the ad events a
// listener may override; each does nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
