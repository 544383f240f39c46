/*
 * Opens the camera that faces the chosen way once the view's surface exists, streams a repeating
 * preview to it and keeps a JPEG ImageReader of the view's size in the same session. Camera
 * callbacks and picture handling run on a background HandlerThread created for each open.
 * takePicture sends one still request to the reader; onPicture copies the bytes, writes them to
 * outputFile when one is given, and decodes them for the callback. switchCamera flips the facing
 * and reopens, and closeCamera releases the session, device, reader and thread in that order.
 */
package com.fenvabex.libcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera through the Camera2 API: the preview goes into the view, a picture is taken as JPEG,
 * kept in the output file when there is one, and handed on as a Bitmap.
 */
public class Camera2BehaviorImp implements ICameraBehavior {
    private static final String TAG = "Camera2BehaviorImp";

    private final Activity activity;
    private final AutoFitTextureView textureView;
    private final File outputFile;
    private final CameraManager cameraManager;
    /**
     * Starts at the back lens; switchCamera toggles between back and front.
     */
    private int facing = CameraCharacteristics.LENS_FACING_BACK;
    private ICaptureCallback<Bitmap> captureCallback;

    /**
     * Created anew by each open and quit by closeCamera; handler runs on its looper.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * camera and session double as readiness flags: takePicture does nothing while either is null,
     * and open does nothing while camera is set.
     */
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader imageReader;

    public Camera2BehaviorImp(Activity activity, AutoFitTextureView textureView, File outputFile) {
        this.activity = activity;
        this.textureView = textureView;
        this.outputFile = outputFile;
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void setCaptureCallback(ICaptureCallback<Bitmap> callback) {
        captureCallback = callback;
    }

    @Override
    public void openCamera() {
        // If the surface already exists the camera opens now; otherwise the listener opens it once
        // the surface appears.
        if (textureView.isAvailable()) {
            open();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    open();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the view release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private String cameraId() throws CameraAccessException {
        // Picks the first camera whose lens faces the wanted way; a camera reporting no
        // LENS_FACING is skipped.
        for (String id : cameraManager.getCameraIdList()) {
            Integer lens = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lens != null && lens == facing) {
                return id;
            }
        }
        // With no match, falls back to the first camera listed, for example a front-only device
        // asked for the back lens; null when the device lists no camera.
        String[] ids = cameraManager.getCameraIdList();
        return ids.length > 0 ? ids[0] : null;
    }

    @SuppressLint("MissingPermission")
    private void open() {
        // A second call while a device is held is ignored, so a reopen needs closeCamera first, as
        // switchCamera does.
        if (camera != null) {
            return;
        }
        thread = new HandlerThread("CameraBackground");
        thread.start();
        handler = new Handler(thread.getLooper());
        try {
            String id = cameraId();
            if (id == null) {
                CameraUtils.toast(activity, activity.getString(R.string.failed_msg_open_camera));
                return;
            }
            // Each side is at least 1, because the view may not be laid out yet and ImageReader
            // rejects zero sizes; the still JPEG is requested at the view's pixel size.
            int width = Math.max(textureView.getWidth(), 1);
            int height = Math.max(textureView.getHeight(), 1);
            // With maxImages 1 only one picture is held at a time, so onPicture must close each
            // image before the next one can arrive.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(this::onPicture, handler);
            // The device arrives in onOpened on the background handler, and the preview starts
            // only then.
            cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // A lost device is closed and cleared, so a later open is not skipped.
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Log.e(TAG, "camera error " + error);
                    device.close();
                    camera = null;
                    CameraUtils.toast(activity, activity.getString(R.string.failed_msg_open_camera));
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // Access errors and a missing camera permission end here: the user sees a toast and no
            // device is held.
            Log.e(TAG, "openCamera failed: " + e);
            CameraUtils.toast(activity, activity.getString(R.string.failed_msg_open_camera));
        }
    }

    private void startPreview() {
        try {
            Surface preview = new Surface(textureView.getSurfaceTexture());
            final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            // The session must list every surface a later request will target, so the reader's
            // surface is added here for takePicture.
            camera.createCaptureSession(Arrays.asList(preview, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        // Repeats the preview request until the session closes; no capture
                        // callback is needed.
                        session.setRepeatingRequest(request.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "preview failed: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Log.e(TAG, "preview session failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "preview failed: " + e);
        }
    }

    @Override
    public void takePicture() {
        // Needs both the opened device and the configured session; an early call only logs.
        if (camera == null || session == null) {
            Log.w(TAG, "takePicture before the camera is ready");
            return;
        }
        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(imageReader.getSurface());
            // The still request targets only the reader, so the frame reaches onPicture through
            // the reader's listener.
            session.capture(request.build(), null, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "takePicture failed: " + e);
        }
    }

    private void onPicture(ImageReader reader) {
        byte[] jpeg;
        // acquireLatestImage drops older frames, and try-with-resources closes the image so the
        // single slot is free for the next picture.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) {
                return;
            }
            // A JPEG image carries the whole compressed file in one plane; remaining() is its byte
            // length.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
        }
        // A failed write is only logged; the callback still receives the picture.
        if (outputFile != null) {
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                out.write(jpeg);
            } catch (IOException e) {
                Log.e(TAG, "picture not kept: " + e);
            }
        }
        if (captureCallback != null) {
            // Runs on the camera thread, not the main thread. decodeByteArray returns null for
            // bytes it cannot decode, so the callback may receive null.
            captureCallback.onCaptureCompleted(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
    }

    @Override
    public void switchCamera() {
        // Flips the facing, back to front or front to back; any other value becomes back.
        facing = facing == CameraCharacteristics.LENS_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // Closing first clears camera, which open would otherwise find set and skip.
        closeCamera();
        openCamera();
    }

    @Override
    public void closeCamera() {
        // The session closes before the device it belongs to. The thread quits last, after it has
        // run the callbacks already due.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }
}
