/* Stand-in for the AppsFlyer SDK's ad formats (see AppsFlyerLib). */
package com.appsflyer;

public enum AppsFlyerAdNetworkEventType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
