/*
 * Stand-in for the AppsFlyer attribution SDK (an outside service, not reachable here). It keeps
 * the settings it is given, makes the device's AppsFlyer UID once and keeps it in its own
 * preferences, and logs the events it would send.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        Log.d(TAG, "init with dev key " + devKey);
        return this;
    }

    public void enableTCFDataCollection(boolean enable) {
        Log.d(TAG, "TCF data collection " + enable);
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "debug log " + debug);
    }

    public void start(Context context) {
        if (devKey == null) {
            Log.e(TAG, "start before init");
            return;
        }
        started = true;
        Log.d(TAG, "started, uid " + getAppsFlyerUID(context));
    }

    public String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event " + eventName + " " + eventValues + (started ? "" : " (not started)"));
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        Log.d(TAG, "validate purchase " + price + " " + currency + " " + additionalParameters);
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        Log.d(TAG, "ad revenue " + adRevenueData + " " + additionalParameters);
    }
}
