/*
 * Stand-in for the Google Mobile Ads full-screen ad: an ad service is not rebuilt here. A load
 * request is logged and serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "No ad served for " + adUnitId + ": ads stand-in.");
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
