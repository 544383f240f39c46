/* Stand-in for the AppsFlyer SDK's mediation networks (see AppsFlyerLib). */
package com.appsflyer;

public enum MediationNetwork {
    APPLOVIN_MAX
}
