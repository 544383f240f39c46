/*
 * Stand-in for the shared part of AppLovin MAX's full-screen ads (see com.applovin.sdk.AppLovinSdk):
 * a load fills at once; a shown ad is displayed, paid for, watched to the end and closed, each
 * step through the listeners on the main thread.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class MaxFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        main.post(() -> {
            if (destroyed || ready) {
                return;
            }
            ready = true;
            listener.onAdLoaded(new MaxAd(adUnitId, null));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        if (!ready) {
            Log.w("AppLovinSdk", "showAd before the ad is ready: " + adUnitId);
            return;
        }
        ready = false;
        MaxAd ad = new MaxAd(adUnitId, placement);
        Log.i("AppLovinSdk", "full-screen ad shown: " + adUnitId);
        main.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onWatched(ad);
            listener.onAdHidden(ad);
        });
    }

    /** The user has watched the ad to its end. */
    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
