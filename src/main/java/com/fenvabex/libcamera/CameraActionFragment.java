/*
 * A headless fragment that gets one picture for the game, either from the system camera or from
 * the gallery, or hands off to a custom camera via a listener. onCreate reads the '|'-separated
 * game parameter, which sets the mode flags, and executeIntent then starts the chosen flow.
 * Results come back through onRequestPermissionsResult and onActivityResult. Camera and plain
 * gallery results are scaled to the screen and saved on a single background thread, and success is
 * reported to the ICameraToGameCallBack on the UI thread. Every end path, whether success, denial,
 * cancel or failure, calls dismiss, which removes the fragment once.
 */
package com.fenvabex.libcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActionFragment extends Fragment {


    private static final String TAG = "camera_action_fragment";

    private static final String KEY_GAME_PARAM = "game_param";
    private static final String KEY_STARTED = "started";


    /**
     * Fixed file in the app's external Pictures directory that the camera writes into; it is later
     * scaled and overwritten in place.
     */
    private static final String PICTURE_NAME = "camera.jpg";
    /**
     * Destination for gallery pictures that are scaled rather than handed to the listener.
     */
    private static final String OUTPUT_NAME = "screenshot2cpp.jpg";

    private static final int REQUEST_CODE_SYSTEM_CAMERA = 1;
    private static final int REQUEST_CODE_SYSTEM_ALBUM = 2;


    public static final int ACTION_CODE_OPEN_CUSTOM_CAMERA = 1;

    private Dialog mDialog;
    private String mPopPath;
    private String mGameParam;

    private boolean needOpenSystemCamera;
    private boolean needOpenSystemAlbum;
    /**
     * Set only when the album is picked from the chooser dialog; it makes the album result go to
     * mActionListener instead of being scaled and saved.
     */
    private boolean needCompositePicture;

    private OnInteractionListener mActionListener;
    private ICameraToGameCallBack mCameraToGameCallBack;

    /**
     * Makes dismissInternal run once, because several paths such as failure toasts and the saver
     * can each call dismiss.
     */
    private boolean mDismissed;

    /**
     * Stays -1 unless a commit returns a back-stack id; commit returns a negative value when the
     * transaction was not added to the back stack, which neither show overload does.
     */
    private int mBackStackId = -1;

    /**
     * A single thread, so picture saves run one at a time in the order they are queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected from newInstance; getString returns null if the key is missing,
        // and parseGameParam then leaves every flag false.
        mGameParam = getArguments().getString(KEY_GAME_PARAM);
        parseGameParam();
        // The flags set by parseGameParam must be in place before this call, because executeIntent
        // only reads them. A fragment restored with its activity already started its flow.
        if (savedInstanceState == null) {
            executeIntent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a value the state is not kept, and a restored fragment would get none.
        outState.putBoolean(KEY_STARTED, true);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Interrupts any running save and drops queued ones, so a BitmapSaver may never report
        // back after the fragment is destroyed.
        executor.shutdownNow();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if (requestCode == 100) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    CameraUtils.toast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.failed_storage_permission_denied));
                    dismiss();
                    return;
                }
            }

            executeIntent();

        }

        // 200 is the code gotoSystemCamera passes to requestPermissions, so a full grant re-enters
        // gotoSystemCamera and now passes its permission check.
        if (requestCode == 200) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    CameraUtils.toast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.camera_failed_permission_denied));
                    dismiss();
                    return;
                }
            }
            gotoSystemCamera();
        }


    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: ");
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, including the user cancelling the camera or picker, ends the flow
        // with a toast.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "onActivityResult failed." + resultCode);
            CameraUtils.toast(getActivity(), getString(R.string.failed_receive_data));
            dismiss();
            return;
        }


        if (requestCode == REQUEST_CODE_SYSTEM_CAMERA) {
            // Rebuilt with the same directory and name that gotoSystemCamera passed as
            // EXTRA_OUTPUT, so it points at the photo just taken.
            File orign = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),PICTURE_NAME);
            scalePicture(orign);
            return;
        }

        if (requestCode == REQUEST_CODE_SYSTEM_ALBUM) {
            Uri uri = data.getData();

            // The URI and pop path go to the listener under action code 1, and the fragment closes
            // without saving anything itself.
            if (needCompositePicture) {
                if (mActionListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("picture_uri",uri);
                    bundle.putString("pop_picture_path",mPopPath);
                    mActionListener.interaction(1,bundle);
                }
                dismiss();
            } else {
                File dest = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),OUTPUT_NAME);
                scalePicture(uri,dest);
            }
        }
    }

    private void executeIntent() {

        // Priority order: the camera flag, then the album flag, then the album again on devices
        // without a camera, and only otherwise the chooser dialog.
        if (needOpenSystemCamera) {
            Log.d(TAG, "open system camera. ");
            gotoSystemCamera();
            return;
        }

        if (needOpenSystemAlbum) {
            Log.d(TAG, "open system album. ");
            gotoSystemAlbum();
            return;
        }

        if (!CameraUtils.supportCameraFeature(getActivity())) {
            Log.d(TAG, "not support camera feauture, open system album. ");
            gotoSystemAlbum();
            return;
        }

        Log.d(TAG, "open custom camera dialog. ");

        createAndShowDialog();

    }


    public void setActionListener(OnInteractionListener actionListener) {
        mActionListener = actionListener;
    }





    public void createAndShowDialog() {
        // The positive button only notifies the listener with ACTION_CODE_OPEN_CUSTOM_CAMERA and
        // the pop path; the negative button opens the album in composite mode.
        mDialog  = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.title_option)).setMessage(R.string.msg_selector_picture_source).setPositiveButton(R.string.msg_take_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mActionListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pop_picture_path",mPopPath);
                    mActionListener.interaction(ACTION_CODE_OPEN_CUSTOM_CAMERA,bundle);
                }
                // The camera view takes over, so this fragment is done too.
                dismiss();
            }
        }).setNegativeButton(R.string.msg_selector_in_album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                needCompositePicture = true;
                gotoSystemAlbum();
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        }).show();


        // The decor view is read after show(), once the dialog window exists, so the immersive
        // flags apply to the visible dialog.
        View view = mDialog.getWindow().getDecorView();

        hideNavigation(view);

    }



    public void show(FragmentTransaction transaction, String tag) {
        transaction.add(this, tag);
        mBackStackId = transaction.commit();

    }


    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this,tag);

        mBackStackId = transaction.commit();
    }


    public void dismissAllowStateLosss() {
        dismissInternal(true);
    }


    public void dismiss() {
        dismissInternal(false);
    }


    public static CameraActionFragment newInstance(String gameParam) {
        CameraActionFragment actionFragment = new CameraActionFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_GAME_PARAM,gameParam);

        actionFragment.setArguments(bundle);

        return actionFragment;
    }


    public void setCameraToGameCallback(ICameraToGameCallBack cameraToGameCallback) {
        mCameraToGameCallBack = cameraToGameCallback;
    }



    private void dismissInternal(boolean allowStateLoss) {
        // Repeated calls return here, so a second dismiss from another path does not remove the
        // fragment twice.
        if (mDismissed) {
            return;
        }

        mDismissed = true;

        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Popping inclusively removes this fragment's own transaction together with anything
        // committed after it.
        if (mBackStackId >= 0) {
            getFragmentManager().popBackStack(mBackStackId,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mBackStackId = -1;
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);

        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }

    }


    // Game param fields are separated by '|': index 0 is the pop picture path, index 6 is "action,value".
    private void parseGameParam() {
        // With an empty parameter there is no pop path and no action, so the fragment falls
        // through to the camera check or the dialog.
        if (TextUtils.isEmpty(mGameParam)) {
            Log.w(TAG,"parseGameParam failed, null.");
            return;
        }

        String[] params = mGameParam.split("\\|");
        int length = params.length;
        if (length >= 1) {
            mPopPath = params[0];
        }
        // For example "p|a|b|c|d|e|OPEN_ALBUM,1" sets mPopPath to "p" and needOpenSystemAlbum to
        // true. A sixth field of just "OPEN_ALBUM" has no comma, so cmds.length is 1 and nothing
        // is set.
        if (length >= 7) {
            String[] cmds = params[6].split(",");

            if (cmds.length < 2) {
                return;
            }

            switch (cmds[0]) {
                case "OPEN_CAMERA":
                    needOpenSystemCamera = true;
                    break;
                case "OPEN_ALBUM":
                    needOpenSystemAlbum = true;
                    break;

                default:
                    break;
            }
        }

    }


    private void gotoSystemAlbum() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // If no activity can handle the GET_CONTENT intent, startActivityForResult throws, and the
        // fragment closes here instead of waiting for a result.
        try {
            startActivityForResult(intent,REQUEST_CODE_SYSTEM_ALBUM);
        } catch (Exception e) {
            Log.e(TAG,"gotoSystemAlbum failed." + e);
            dismiss();
        }
    }


    private void gotoSystemCamera() {
        // The manifest is checked before the runtime state; if the permission is not declared the
        // flow ends at once instead of asking the user.
        if (!CameraUtils.permissionDeclaredInManifest(getActivity(), Manifest.permission.CAMERA)) {
            Log.d(TAG, "camera permission is not declared.");
            CameraUtils.toast(getActivity().getApplicationContext(),getContext().getResources().getString(R.string.failed_permission_no_declared));
            dismiss();
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "camera permission is not granted.");
            requestPermissions(new String[]{Manifest.permission.CAMERA},200);
            return;
        }

        Log.d(TAG, "camera permission is granted.");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        File output=new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),PICTURE_NAME);
        // The authority is the package name plus ".CameraFileProvider", so a matching provider
        // must be declared for getUriForFile to resolve the file.
        Uri outputUri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName() + ".CameraFileProvider",output);
        // This lets the camera app use the content URI given as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,outputUri);

        try {
            startActivityForResult(intent,REQUEST_CODE_SYSTEM_CAMERA);
        } catch (Exception e) {
            Log.e(TAG,"gotoSystemAlbum failed." + e);
            dismiss();
        }
    }


    private void scalePicture(Uri uri, File output) {

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);


        // In rotation 0 or 180 the values are swapped; for example a 1080x1920 portrait size gives
        // width 1920 and height 1080.
        int rotate = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int width = size.x;
        int height = size.y;
        if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180 ) {
            width = size.y;
            height = size.x;
        }


        // Decoding runs on the calling (UI) thread; only the save goes to the executor.
        Bitmap source = BitmapUtils.formUri(getActivity(),uri,width,height);


        // The quality of 90 and the destination go to BitmapUtils.save on the background thread.
        executor.execute(new BitmapSaver(source, 90,output));

    }


    private void scalePicture(File orign) {

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);


        int rotate = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int width = size.x;
        int height = size.y;
        if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180 ) {
            width = size.y;
            height = size.x;
        }

        Bitmap source = BitmapUtils.formFile(orign,width,height);

        // The source file is also the destination, so the scaled image overwrites the original
        // camera.jpg.
        executor.execute(new BitmapSaver(source, 90,orign));

    }


    /**
     * Inner, non-static class: it reads mCameraToGameCallBack and calls getActivity and dismiss on
     * its outer fragment.
     */
    class BitmapSaver implements Runnable {

        private Bitmap bitmap;
        private int quality;
        private File desFile;

        BitmapSaver(Bitmap bitmap, int quality, File desFile) {
            this.bitmap = bitmap;
            this.quality = quality;
            this.desFile = desFile;
        }

        @Override
        public void run() {
            boolean flag = BitmapUtils.save(bitmap,quality,desFile);
            // A fragment already gone has no activity to report to.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (flag) {
                // The success callback and dismiss are posted to the UI thread because run
                // executes on the executor thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraToGameCallBack != null) {
                            mCameraToGameCallBack.onSuccess(desFile.getAbsolutePath());
                        }
                        CameraActionFragment.this.dismiss();
                    }
                });
                return;
            }

            // When BitmapUtils.save returns false, the fragment closes without calling the game
            // callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });

        }
    }


    private void hideNavigation(View view) {
        // Hides the navigation bar and lays the content out full screen, with sticky immersive
        // mode so the bar hides again after a swipe reveals it.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Receives action codes with a Bundle: ACTION_CODE_OPEN_CUSTOM_CAMERA with "pop_picture_path",
     * or 1 with "picture_uri" and "pop_picture_path" for gallery compositing.
     */
    public interface OnInteractionListener {
        void interaction(int action, Bundle args);
    }
}
