/*
 * Stand-in for AppLovin MAX's banner and MREC view (see com.applovin.sdk.AppLovinSdk): a load fills
 * at once; while auto-refresh is on it loads again every few seconds, and each refresh is loaded
 * and paid for. It shows as a plain grey box.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private static final long REFRESH_MS = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;
    private boolean refreshing;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            MaxAd ad = new MaxAd(adUnitId, null);
            listener.onAdLoaded(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            main.postDelayed(this, REFRESH_MS);
        }
    };

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.LTGRAY);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        main.post(() -> {
            if (!destroyed) {
                listener.onAdLoaded(new MaxAd(adUnitId, null));
            }
        });
    }

    public void startAutoRefresh() {
        if (!destroyed && !refreshing) {
            refreshing = true;
            main.postDelayed(refresh, REFRESH_MS);
        }
    }

    public void stopAutoRefresh() {
        refreshing = false;
        main.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        stopAutoRefresh();
    }
}
