/* Stand-in for an AppLovin MAX listener (see com.applovin.sdk.AppLovinSdk). */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
