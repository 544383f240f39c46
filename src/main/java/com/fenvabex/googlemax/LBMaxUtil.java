package com.fenvabex.googlemax;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.fenvabex.libraryappsflyer.AppsFlyerUtils;
import com.fenvabex.utils.LogUtils;

public class LBMaxUtil {

    public static boolean isApkInDebug(Context context) {
        return AppsFlyerUtils.isApkInDebug(context);
    }

    public static void maxLogDebug(String msg) {
        LogUtils.D("[MAX] " + msg);
    }

    /**
     * Logs a paid impression as the analytics ad_impression event; this build carries no Firebase
     * Analytics to send it to.
     */
    public static void sendFireBaseImpressionAction(Activity activity, MaxAd ad) {
        LogUtils.D("ad_impression: ad_platform=appLovin, ad_source=" + ad.getNetworkName()
                + ", ad_unit_name=" + ad.getAdUnitId()
                + ", value=" + ad.getRevenue() + ", currency=USD");
    }
}
