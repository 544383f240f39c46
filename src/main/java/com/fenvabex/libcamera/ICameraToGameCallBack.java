package com.fenvabex.libcamera;

/**
 * How the picture reaches the game.
 */
public interface ICameraToGameCallBack {
    /**
     * @param path the saved JPEG
     */
    void onSuccess(String path);
}
