// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads): a request with no
// targeting; the ad service it goes to has no inventory.
package com.google.android.gms.ads;

public class AdRequest {

    /** The answer of an ad service with no inventory. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
