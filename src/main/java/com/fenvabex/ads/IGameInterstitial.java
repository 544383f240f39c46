package com.fenvabex.ads;

public interface IGameInterstitial {
    /**
     * Loads the ad again when it is not ready and no retry is waiting.
     */
    void doCacheCheck();

    void setCDCalculator(CDCalculator calculator);
}
