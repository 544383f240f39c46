/*
 * Shows a full-screen transparent dialog that either runs a live camera preview or lays a chosen
 * picture under an overlay image, then saves that composed area as a JPEG and reports its path
 * through a callback. A static factory fixes the mode in the arguments bundle. onActivityCreated
 * reads the mode, checks camera permission (asking for it if needed), starts a background handler
 * thread and calls changeDialogState, which swaps between the camera controls and the
 * confirm/cancel panel. A capture in camera mode closes the camera and re-enters changeDialogState
 * in picture mode with the captured bitmap. Confirming hides the panel, copies the container's
 * pixels, writes them on the background thread and dismisses.
 */
package com.fenvabex.libcamera;

import android.Manifest;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 自定义DialogFragment
 *
 */
public class CameraViewDialogFragment extends DialogFragment {

    private static final String TAG = "camera_view_fragment";
    private static final String KEY_DIALOG_TYPE = "dialog_type";
    /**
     * Argument keys for the folder and file name that camera mode hands to the camera behavior as
     * its output file.
     */
    private static final String KEY_PICTURE_FILE_PATH = "picture_path";
    private static final String KEY_PICTURE_FILE_NAME = "picture_name";
    /**
     * Fixed name, so every confirmed composition overwrites the same file in the app's external
     * pictures folder.
     */
    private static final String OUTPUT_NAME = "screenshot2cpp.jpg";

    /**
     * Dialog modes stored under KEY_DIALOG_TYPE: NORMAL and CAPTURE both show the camera, and
     * LOCAL_PICTURE shows the composition panel.
     */
    private static final int TYPE_CAMERA_NORMAL = 1;
    private static final int TYPE_CAMERA_LOCAL_PICTURE = 2;
    private static final int TYPE_CAMERA_CAPTURE = 3;
    private static final int CODE_PERMISSION_CAMERA = 1;
    private static final int CODE_PERMISSION_EXTERNAL_STORAGE = 2;

    /**
     * Replaced by the argument value in onActivityCreated before any layout decision is made.
     */
    private int mDialogType = TYPE_CAMERA_NORMAL;
    private View mCameraAction;
    private View mSelectorAction;
    private View mCameraPreView;
    private ImageButton mCaptureButton;
    private ImageButton mSwitchButton;
    private ImageButton mCloseButton;
    private FrameLayout mOutputContainer;
    private ImageView mMatrixImage;
    private ImageView mLocalPictureImage;
    private Button mOKButton;
    private Button mCancelButton;
    /**
     * Stays null until initCamera runs, so the lifecycle callbacks that test it do nothing before
     * permission is granted or in picture-only mode.
     */
    private ICameraBehavior mCameraBehavior;
    private File mOutputFile;
    private File mScreenShotFile;
    /**
     * Set by the capture callback and shown when no Uri was given; recycled in onDestroy.
     */
    private Bitmap mPictureBitmap;
    /**
     * Path of the overlay image drawn over the picture; picture mode dismisses if it is empty or
     * the file is absent.
     */
    private String mPopPath;
    /**
     * Both are created only by startBackgroundHandler, after permission, and are null before that.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private Uri mLocalPictureUri;
    private ICameraToGameCallBack mCameraToGameCallBack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: ");
        setStyle(STYLE_NO_TITLE, R.style.theme_dialog_camera);
        // Throwing here aborts creation on a device without a camera, unless only a local picture
        // is composed.
        if (getArguments().getInt(KEY_DIALOG_TYPE) != TYPE_CAMERA_LOCAL_PICTURE
                && !CameraUtils.supportCameraFeature(getActivity())) {
            throw new RuntimeException("current device is not support camera feature.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_camera, container);
        mCameraAction = view.findViewById(R.id.include_camera_action);
        mOutputContainer = view.findViewById(R.id.fm_output_container);
        mSelectorAction = view.findViewById(R.id.include_selector_action);
        mCameraPreView = view.findViewById(R.id.view_camera);
        mCaptureButton = view.findViewById(R.id.imbt_capture);
        mSwitchButton = view.findViewById(R.id.imbt_switch);
        mCloseButton = view.findViewById(R.id.imbt_close);
        mOKButton = view.findViewById(R.id.bt_ok);
        mCancelButton = view.findViewById(R.id.bt_cancel);
        mMatrixImage = view.findViewById(R.id.im_matrix);
        mLocalPictureImage = view.findViewById(R.id.im_local_picture);

        // Hides the switch button on devices without a front camera.
        if (!CameraUtils.supportFrontCameraFeature(getActivity())) {
            mSwitchButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists by this point, so it can be made transparent, full screen and
        // free of navigation bars here.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        hideNavigation(window.getDecorView());

        Bundle bundle = getArguments();
        // Missing keys yield null or 0; a type of 0 matches no case in changeDialogState, so
        // nothing changes. For example, newInstance(null, path) stores type 3 and opens the
        // camera.
        mPopPath = bundle.getString("pop_picture_path");
        mDialogType = bundle.getInt(KEY_DIALOG_TYPE);
        mLocalPictureUri = bundle.getParcelable("picture_uri");
        // The screenshot target is the same in every mode, unlike mOutputFile.
        mScreenShotFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), OUTPUT_NAME);
        // Only camera mode builds an output file; in capture mode mOutputFile stays null when
        // passed to the camera behavior.
        if (mDialogType == TYPE_CAMERA_NORMAL) {
            mOutputFile = new File(bundle.getString(KEY_PICTURE_FILE_PATH), bundle.getString(KEY_PICTURE_FILE_NAME));
        }
        // An undeclared permission can never be granted, so this path shows a toast and dismisses
        // instead of asking.
        if (CameraUtils.permissionDeclaredInManifest(getActivity(), Manifest.permission.CAMERA)) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "camera permission is granted.");
                Log.d(TAG, "open custom camera.");
                // The thread must exist before changeDialogState, because saving later posts work
                // to mBackgroundHandler.
                startBackgroundHandler();
                changeDialogState();
            } else {
                Log.d(TAG, "camera permission is not granted.");
                // The user's answer arrives in onRequestPermissionsResult under request code 100.
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        100);
            }
        } else {
            Log.d(TAG, "camera permission is not declared.");
            CameraUtils.toast(getActivity().getApplicationContext(),
                    getContext().getResources().getString(R.string.failed_permission_no_declared));
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the camera on every resume once initCamera has created the behavior, paired with
        // the close in onPause so the device is released while hidden; not once a capture is
        // being composed.
        if (mCameraBehavior != null && mDialogType != TYPE_CAMERA_LOCAL_PICTURE) {
            mCameraBehavior.openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraBehavior != null) {
            mCameraBehavior.closeCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely plus join makes this wait until a save already queued on the background
        // thread has run. After that the camera is closed and the captured bitmap freed.
        stopBackgroundHandler();
        if (mCameraBehavior != null) {
            mCameraBehavior.closeCamera();
        }
        if (mPictureBitmap != null && !mPictureBitmap.isRecycled()) {
            mPictureBitmap.recycle();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the code passed by onActivityCreated. An empty grantResults array (an
        // interrupted request) counts as denied.
        if (requestCode == 100) {
            boolean permitted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    permitted = false;
                    break;
                }
            }
            // Mirrors the granted branch of onActivityCreated: start the thread, then build the UI
            // for the mode.
            if (permitted) {
                startBackgroundHandler();
                changeDialogState();
            } else {
                CameraUtils.toast(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.camera_failed_permission_denied));
                dismiss();
            }
        }
    }


    /**
     * Camera mode: the capture is written to picturePath/pictureName by the camera behavior.
     */
    public static CameraViewDialogFragment newInstance(String picturePath, String pictureName) {
        CameraViewDialogFragment fragment = new CameraViewDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_TYPE, TYPE_CAMERA_NORMAL);
        args.putString(KEY_PICTURE_FILE_PATH, picturePath);
        args.putString(KEY_PICTURE_FILE_NAME, pictureName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null uri means take a photo first and then compose it; a non-null uri goes straight to
     * composing that picture. popPicturePath is the overlay in both cases.
     */
    public static CameraViewDialogFragment newInstance(Uri uri, String popPicturePath) {
        CameraViewDialogFragment fragment = new CameraViewDialogFragment();
        Bundle args = new Bundle();
        if (uri == null) {
            args.putInt(KEY_DIALOG_TYPE, TYPE_CAMERA_CAPTURE);
        } else {
            args.putInt(KEY_DIALOG_TYPE, TYPE_CAMERA_LOCAL_PICTURE);
            args.putParcelable("picture_uri", uri);
        }
        args.putString("pop_picture_path", popPicturePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the type into the caller's own bundle, which is then used as the arguments. It
     * expects the "picture_uri" and "pop_picture_path" keys used by the other factory.
     */
    public static CameraViewDialogFragment newInstance(Bundle args) {
        CameraViewDialogFragment fragment = new CameraViewDialogFragment();
        Uri uri = args.getParcelable("picture_uri");
        if (uri == null) {
            args.putInt(KEY_DIALOG_TYPE, TYPE_CAMERA_CAPTURE);
        } else {
            args.putInt(KEY_DIALOG_TYPE, TYPE_CAMERA_LOCAL_PICTURE);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The callback gets the saved JPEG's absolute path on the UI thread after a write that threw
     * nothing; it must be set before confirming to be reached.
     */
    public void setCameraToGameCallback(ICameraToGameCallBack callback) {
        mCameraToGameCallBack = callback;
    }

    /**
     * Runs at startup and again after a capture switches the type; an unknown type leaves the
     * inflated layout as it is.
     */
    private void changeDialogState() {
        switch (mDialogType) {
            case TYPE_CAMERA_NORMAL:
            case TYPE_CAMERA_CAPTURE:
                mCameraPreView.setVisibility(View.VISIBLE);
                mCameraAction.setVisibility(View.VISIBLE);
                mSelectorAction.setVisibility(View.GONE);
                initCamera();
                break;
            case TYPE_CAMERA_LOCAL_PICTURE:
                mCameraPreView.setVisibility(View.GONE);
                mCameraAction.setVisibility(View.GONE);
                mSelectorAction.setVisibility(View.VISIBLE);
                initLocalView();
                break;
            default:
                break;
        }

    }

    private void initLocalView() {
        Log.e(TAG, "initLocalView: " + isAdded());
        // Both checks toast and dismiss, so the panel never shows without an overlay file.
        if (TextUtils.isEmpty(mPopPath)) {
            CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_popfile_null));
            dismiss();
            return;
        }
        File file = new File(mPopPath);
        if (!file.exists()) {
            CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_popfile_null));
            dismiss();
            return;
        }
        // BitmapFactory.decodeFile returns null for an undecodable file, which simply leaves the
        // overlay view empty.
        mMatrixImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // A Uri comes from the local-picture factory; without one, the bitmap from a camera
        // capture is shown.
        if (mLocalPictureUri != null) {
            mLocalPictureImage.setImageURI(mLocalPictureUri);
        } else {
            mLocalPictureImage.setImageBitmap(mPictureBitmap);
        }
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden first and the screenshot is posted to run later on the UI
                // thread, after this visibility change has been handled, so the buttons are not
                // part of the saved image.
                mSelectorAction.setVisibility(View.GONE);
                mSelectorAction.post(new Runnable() {
                    @Override
                    public void run() {
                        requestScreenshotAndSave();
                    }
                });
            }
        });
    }

    /**
     * On Android P and later, PixelCopy reads the window surface for the container's area,
     * including hardware-rendered content. Older versions fall back to the view's drawing cache.
     */
    private void requestScreenshotAndSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Bitmap bitmap = Bitmap.createBitmap(mOutputContainer.getWidth(),
                    mOutputContainer.getHeight(),
                    Bitmap.Config.ARGB_8888, true);
            // The window-relative rect locates the container. For example, a 1080x1800 container
            // at (0,120) gives rect (0,120,1080,1920).
            final int[] locations = new int[2];
            mOutputContainer.getLocationInWindow(locations);
            Rect rect = new Rect(locations[0], locations[1],
                    locations[0] + mOutputContainer.getWidth(),
                    locations[1] + mOutputContainer.getHeight());
            // The listener runs on mBackgroundHandler's thread, so the file write stays off the UI
            // thread and dismiss is posted back to it.
            PixelCopy.request(getDialog().getWindow(), rect, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        saveFile(bitmap);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    } else {
                        Log.d(TAG, "onPixelCopyFinished: " + copyResult);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraUtils.toast(getContext(), getContext().getString(R.string.failed_save_picture));
                                dismiss();
                            }
                        });
                    }
                }
            }, mBackgroundHandler);
        } else {
            // The drawing cache is built on the UI thread and only written on the background
            // thread. The view owns that bitmap, so the cache is destroyed back on the UI thread
            // once the save is done.
            mOutputContainer.setDrawingCacheEnabled(true);
            final Bitmap bitmap = mOutputContainer.getDrawingCache();
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveFile(bitmap);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOutputContainer.destroyDrawingCache();
                            mOutputContainer.setDrawingCacheEnabled(false);
                            dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Creates the parent folder and file if needed, then overwrites the file with a quality-90
     * JPEG. If the folder or file can't be created, it returns early and the success callback is
     * never called.
     */
    private void saveFile(Bitmap bitmap) {
        if (!mScreenShotFile.getParentFile().exists()) {
            if (!mScreenShotFile.getParentFile().mkdirs()) {
                CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_create_file_Path));
                return;
            }
        }
        if (!mScreenShotFile.exists()) {
            Log.e(TAG, "saveFile: file is not exists.");
            boolean b = false;
            try {
                b = mScreenShotFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!b) {
                CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_create_file));
                return;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mScreenShotFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            Log.d(TAG, "saveFile success.");
            // The success callback is posted to the UI thread, since this method runs on the
            // background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCameraToGameCallBack != null) {
                        mCameraToGameCallBack.onSuccess(mScreenShotFile.getAbsolutePath());
                    }
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_save_picture));
        } catch (IOException e) {
            e.printStackTrace();
            CameraUtils.toast(getActivity(), getActivity().getString(R.string.failed_save_picture));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void initCamera() {
        // The behavior is bound to the preview TextureView and the output file; initCamera never
        // opens the camera itself, which is left to onResume.
        mCameraBehavior = new Camera2BehaviorImp(getActivity(), ((AutoFitTextureView) mCameraPreView), mOutputFile);
        mCameraBehavior.setCaptureCallback(new ICaptureCallback<Bitmap>() {
            @Override
            public void onCaptureCompleted(final Bitmap result) {
                // The capture result may arrive on another thread, so all state changes are posted
                // to the UI thread.
                Log.d(TAG, Thread.currentThread().getName());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is closed before the switch because the preview is about to
                        // be hidden.
                        mCameraBehavior.closeCamera();
                        // Camera mode keeps the photo the behavior wrote; there is nothing to
                        // compose.
                        if (mDialogType == TYPE_CAMERA_NORMAL) {
                            if (mCameraToGameCallBack != null) {
                                mCameraToGameCallBack.onSuccess(mOutputFile.getAbsolutePath());
                            }
                            dismiss();
                            return;
                        }
                        // Switching the type makes changeDialogState show the composition panel.
                        // mLocalPictureUri is null in this mode, so mPictureBitmap is what gets
                        // displayed.
                        mDialogType = TYPE_CAMERA_LOCAL_PICTURE;
                        mPictureBitmap = result;
                        changeDialogState();
                    }
                });
            }
        });
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks guard clicks arriving after the behavior is gone.
                if (mCameraBehavior != null) {
                    mCameraBehavior.takePicture();
                }
            }
        });
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraBehavior != null) {
                    mCameraBehavior.switchCamera();
                }
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void startBackgroundHandler() {
        // A dedicated looper thread, used for PixelCopy callbacks and the older fallback's save
        // task.
        mBackgroundThread = new HandlerThread("camera_saving");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundHandler() {
        try {
            if (mBackgroundThread != null) {
                // quitSafely still runs messages already due before the looper stops, and join
                // blocks until the thread ends. An interrupt skips the rest, leaving
                // mBackgroundHandler set.
                mBackgroundThread.quitSafely();
                mBackgroundThread.join();
                mBackgroundThread = null;
            }
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void hideNavigation(View view) {
        // Lets the layout extend behind the system bars and hides the navigation bar; with the
        // sticky flag, a swipe shows the bars only briefly.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
