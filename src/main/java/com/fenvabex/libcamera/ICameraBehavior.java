package com.fenvabex.libcamera;

import android.graphics.Bitmap;

/**
 * A camera that previews into a view and takes pictures.
 */
public interface ICameraBehavior {
    void openCamera();

    void closeCamera();

    /**
     * Takes a picture; it comes back through the capture callback.
     */
    void takePicture();

    /**
     * Changes between the back and the front camera.
     */
    void switchCamera();

    void setCaptureCallback(ICaptureCallback<Bitmap> callback);
}
