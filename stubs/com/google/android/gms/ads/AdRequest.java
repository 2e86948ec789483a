/*
 * Stand-in for the Google Mobile Ads request: carries nothing, since the ads stand-in serves no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
