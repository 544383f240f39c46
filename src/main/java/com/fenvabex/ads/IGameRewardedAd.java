package com.fenvabex.ads;

public interface IGameRewardedAd {
    /**
     * Loads the ad again when it is not ready and no retry is waiting.
     */
    void doCacheCheck();
}
