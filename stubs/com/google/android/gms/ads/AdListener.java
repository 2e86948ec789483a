/*
 * Stand-in for the Google Mobile Ads listener: the ads stand-in never loads an ad, so it calls
 * none of these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
