/*
 * Stand-in for the Google Mobile Ads banner: an ad service is not rebuilt here. It is an empty
 * View in the layout and serves no ad, so, like a banner that has loaded none, it takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "No ad served: ads stand-in.");
    }
}
