/* Stand-in for an AppLovin MAX ad (see com.applovin.sdk.AppLovinSdk). */
package com.applovin.mediation;

public class MaxAd {
    /** What the stand-in network pays for one impression, in USD. */
    static final double IMPRESSION_REVENUE = 0.0005;

    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    public String getNetworkName() {
        return "stand-in";
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return IMPRESSION_REVENUE;
    }
}
