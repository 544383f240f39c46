/*
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here). It initialises at once and
 * calls back with the user's consent region, taken from the device's country (an EU/EEA country is
 * the GDPR region); its ads (see MaxAdView, MaxInterstitialAd, MaxRewardedAd) always fill from a
 * "stand-in" network, with no network traffic.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppLovinSdk {
    static final String TAG = "AppLovinSdk";
    /** The EU's and the EEA's countries. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO");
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
        AppLovinSdkConfiguration.ConsentFlowUserGeography geography = GDPR_COUNTRIES.contains(Locale.getDefault().getCountry())
                ? AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR : AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration(geography)));
    }

    public void showMediationDebugger() {
        Log.i(TAG, "mediation debugger shown");
    }
}
