/* Stand-in for an AppLovin MAX listener (see com.applovin.sdk.AppLovinSdk). */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
