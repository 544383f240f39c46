/*
 * Queries on a banner ad's state, its pixel size as text, and the cool-down rule it follows.
 */
package com.fenvabex.ads;

public interface IGameBanner {
    boolean isBannerShown();

    boolean isBannerReady();

    /**
     * "{width,height}" in pixels.
     */
    String getBannerSize();

    void setCDCalculator(CDCalculator calculator);
}
