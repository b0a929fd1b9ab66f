/*
 * Stand-in for the ad SDK's InterstitialAd. The ad network can't be reached here: loadAd reports
 * onAdLoaded on the main thread afterwards (so a listener set after loadAd hears it), and show()
 * shows nothing and reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * onAdClosed runs inside show(), not when a real ad is dismissed.
     */
    public void show() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
