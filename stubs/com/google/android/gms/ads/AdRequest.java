/*
 * Stand-in for Google Mobile Ads' (AdMob) AdRequest: the ad service cannot be had here, so a
 * request carries nothing; only the Builder calls the app makes exist.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
