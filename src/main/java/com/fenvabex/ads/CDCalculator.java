package com.fenvabex.ads;

/**
 * The cool-down rule an ad may be given (see IGameBanner and IGameInterstitial).
 */
public class CDCalculator {
}
