/*
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here). It initialises at once and
 * calls back with a configuration for a user outside the GDPR region; its ads (see MaxAdView,
 * MaxInterstitialAd, MaxRewardedAd) always fill from a "stand-in" network, with no network traffic.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        Log.i(TAG, "initialize with key " + configuration.sdkKey + ", mediation " + configuration.mediationProvider);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(
                new AppLovinSdkConfiguration(AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER)));
    }

    public void showMediationDebugger() {
        Log.i(TAG, "mediation debugger shown");
    }
}
