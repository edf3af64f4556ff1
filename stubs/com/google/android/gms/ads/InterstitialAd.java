// Stand-in for the Google Mobile Ads SDK: an interstitial that is never filled. Every loadAd
// reports "no fill" to the listener, posted to the main looper, so a listener set right after
// loadAd still hears it. isLoaded stays false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd " + adUnitId + ": no ad will be filled");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d(TAG, "show: nothing loaded");
    }
}
