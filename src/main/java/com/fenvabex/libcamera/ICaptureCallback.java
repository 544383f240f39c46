package com.fenvabex.libcamera;

public interface ICaptureCallback<T> {
    /**
     * Called on the camera's background thread.
     */
    void onCaptureCompleted(T result);
}
