/*
 * Passes ad revenue and the game's named events to AppsFlyerReport.
 */
package com.fenvabex.utils;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.fenvabex.libraryappsflyer.AppsFlyerReport;

import java.util.HashMap;

/**
 * Reports ad revenue and the game's events to attribution.
 */
public class ReportUtils {

    /**
     * Takes the unit id, revenue, placement and network name from the MAX ad and sends them with
     * the event type.
     */
    public static void reportAd(Activity activity, MaxAd ad, AppsFlyerAdNetworkEventType adType) {
        AppsFlyerReport.reportMaxAdRevenue(ad.getAdUnitId(), adType, ad.getRevenue(), ad.getPlacement(), ad.getNetworkName());
    }

    /**
     * The game's event, by name.
     */
    public static void reportGameEvent(Activity activity, String event) {
        // A null or empty name sends nothing; any other name is logged with an empty parameter
        // map.
        if (event == null || event.isEmpty()) {
            return;
        }
        AppsFlyerReport.logEvent(activity, event, new HashMap<>());
    }
}
