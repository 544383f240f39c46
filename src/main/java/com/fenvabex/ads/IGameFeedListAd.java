package com.fenvabex.ads;

/**
 * An ad shown inside the game's own layout (an MREC).
 */
public interface IGameFeedListAd {
    void showFeedListAd(String placement);

    void hideFeedListAd();

    void destroyFeedListAd();
}
