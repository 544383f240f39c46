/*
 * Drives screen recording for one Activity. A start request checks audio permission, plus
 * notification permission on Android 13 and later, binds ScreenRecordService and asks the user for
 * screen-capture consent. Once consent is given it passes the MediaProjection and display size to
 * the service, which starts recording a second later. The host must forward permission and
 * activity results here for this flow to continue. Start, stop and save outcomes go to native code
 * through SendMessageUtil with codes 301, 302 and 303 together with the enum values.
 */
package com.fenvabex.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvabex.recorder.utils.MediaStoreVideoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecorderSetting {
    private final Activity mActivity;
    /**
     * Identifies the screen-capture consent result in onActivityResult.
     */
    private static final int REQUEST_CODE = 101;
    private static final int PERMISSION_REQUEST_CODE = 1103;
    private static final int SAVE_TO_GALLERY_PERMISSION_REQUEST_CODE = 1102;

    /**
     * Keeps the path across the asynchronous storage permission request; it is cleared as soon as
     * that result arrives.
     */
    private String pendingSaveSrcPath;
    // set once bindService has been called, so onDestroy only unbinds a bound connection
    private boolean serviceBound;


    public RecorderSetting(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Set in onServiceConnected and null until the first bind completes; the manager and capture
     * intent below are filled in at the same moment.
     */
    ScreenRecordService screenRecordService;
    MediaProjectionManager mediaProjectionManager;
    MediaProjection mediaProjection;
    DisplayMetrics metrics;
    Intent captureIntent;


    /**
     * If any permission is missing the method requests it and returns, and
     * onRequestPermissionsResult resumes the flow. If a service and capture intent are already
     * cached it relaunches the consent screen without binding again. Otherwise it binds the
     * service.
     */
    public void checkPermission() {
        List<String> missingPermissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(mActivity, "android.permission.RECORD_AUDIO") !=
                PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add("android.permission.RECORD_AUDIO");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mActivity, "android.permission.POST_NOTIFICATIONS") !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add("android.permission.POST_NOTIFICATIONS");
            }
        }
        if(!missingPermissions.isEmpty()){
            ActivityCompat.requestPermissions(mActivity,
                    missingPermissions.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
                    return;
        }
        // Reusing the cached capture intent skips rebinding on later starts.
        if(screenRecordService!=null && captureIntent != null){
            mActivity.startActivityForResult(captureIntent, REQUEST_CODE);
            return;
        }
        connectService();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // One denial aborts the whole start: with audio granted but notifications denied,
            // NOPERMISSION is sent and no bind happens. An empty result array skips the loop and
            // binds.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.NOPERMISSION.value,
                            "");
                    return;
                }
            }
            Log.d("WJUT##RecorderSetting", "all permissions granted..");
            connectService();
        } else if (requestCode == SAVE_TO_GALLERY_PERMISSION_REQUEST_CODE) {
            // The pending path is cleared before it is used, so a later result cannot save the
            // same file twice.
            String srcPath = pendingSaveSrcPath;
            pendingSaveSrcPath = null;
            // Only one permission is requested for saving, so the first entry alone decides.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doSaveToGallery(srcPath);
            } else {
                Log.d("WJUT##RecorderSetting", "saveToGallery: permission denied");
                Toast.makeText(mActivity, R.string.toast_save_gallery_fail_text, Toast.LENGTH_SHORT).show();
                SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_SAVE_TO_GALLERY, RecorderEndEnum.ERROR.value, "");
            }
        }
    }

    public void connectService() {
        Intent intent = new Intent(mActivity, ScreenRecordService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected, not before this method returns.
        mActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder comes from ScreenRecordService, which is the only
            // service bound here.
            ScreenRecordService.ScreenRecordBinder binder = (ScreenRecordService.ScreenRecordBinder) service;
            screenRecordService = binder.getScreenRecordService();
            mediaProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            // The user's answer comes back through onActivityResult under REQUEST_CODE.
            mActivity.startActivityForResult(captureIntent, REQUEST_CODE);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("WJUT##RecorderSetting", "Service Disconnected..");
            // Losing the service is reported as a start error with code 301.
            SendMessageUtil.sendMessageToCpp(
                    RecorderUtilModule._ACTION_VOID_START_RECORDER,
                    RecorderStartEnum.ERROR.value,
                    ""
            );
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or other result codes, are ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if(screenRecordService != null){
                screenRecordService.createNotification();
                // The consent result data is turned into the projection the service records from.
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                // The callback stops any running recording if the system ends the projection.
                mediaProjection.registerCallback(new MediaProjectionCallback(), new Handler());
                screenRecordService.setMediaProjection(mediaProjection);
                metrics = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Recording uses the full default display size, for example 1080 by 2400 pixels at
                // 420 dpi.
                screenRecordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);

                // startRecord runs on this thread's looper about 1000 ms after the configuration
                // has been set.
                new Handler().postDelayed(() -> {
                    screenRecordService.startRecord();
                }, 1000);
                
            } else {
                // A screen recreated while the consent was shown has no service bound.
                SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.ERROR.value, "");
            }
        } else if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            // Declining the consent screen is reported the same way as a denied permission.
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.NOPERMISSION.value, "");
        }
    }

    public void startRecorder() {
        // While a session is running, a second start only replies Recording and never opens a new
        // one.
        if (screenRecordService != null && screenRecordService.isRunning()) {
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.Recording.value, "");
        } else {
            checkPermission();
        }
    }

    public void stopRecorder() {
        // NoRecording is sent only when the service exists but is idle; with no bound service this
        // method sends nothing at all.
        if (screenRecordService!=null && !screenRecordService.isRunning()) {
            Log.d("WJUT##RecorderSetting", "Record not start..");
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_STOP_RECORDER, RecorderEndEnum.NoRecording.value, "");
            return;
        } 
        if(screenRecordService!=null && screenRecordService.isRunning()){
            Log.d("WJUT##RecorderSetting", "Stop Recorder..");
            screenRecordService.stopRecord();
        }
    }

    public void saveToGallery(String srcPath) {
        // A missing or nonexistent file is reported on code 303 with NoRecording rather than
        // ERROR.
        if (srcPath == null || srcPath.isEmpty() || !new File(srcPath).exists()) {
            Log.e("WJUT##RecorderSetting", "saveToGallery: srcPath invalid: " + srcPath);
            Toast.makeText(mActivity, R.string.toast_save_gallery_fail_text, Toast.LENGTH_SHORT).show();
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_SAVE_TO_GALLERY, RecorderEndEnum.NoRecording.value, "");
            return;
        }
        // From Android 10 the save runs without a storage permission check; older versions need
        // WRITE_EXTERNAL_STORAGE first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            doSaveToGallery(srcPath);
        } else {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                doSaveToGallery(srcPath);
            } else {
                pendingSaveSrcPath = srcPath;
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SAVE_TO_GALLERY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void doSaveToGallery(String srcPath) {
        if (srcPath == null || srcPath.isEmpty()) {
            Toast.makeText(mActivity, R.string.toast_save_gallery_fail_text, Toast.LENGTH_SHORT).show();
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_SAVE_TO_GALLERY, RecorderEndEnum.ERROR.value, "");
            return;
        }
        // The helper returns the saved item's URI string, or null when the save failed.
        String uriStr = MediaStoreVideoHelper.saveToGallery(mActivity, srcPath);
        if (uriStr != null) {
            Log.d("WJUT##RecorderSetting", "saveToGallery success: " + uriStr);
            Toast.makeText(mActivity, R.string.toast_save_gallery_success_text, Toast.LENGTH_SHORT).show();
            // On success the StopRecord value is sent with the URI as its data; every failure
            // sends an empty string.
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_SAVE_TO_GALLERY, RecorderEndEnum.StopRecord.value, uriStr);
        } else {
            Log.e("WJUT##RecorderSetting", "saveToGallery failed");
            Toast.makeText(mActivity, R.string.toast_save_gallery_fail_text, Toast.LENGTH_SHORT).show();
            SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_SAVE_TO_GALLERY, RecorderEndEnum.ERROR.value, "");
        }
    }

    public void onDestroy() {
        // The flag makes repeated destroy calls safe, since unbindService is only called after a
        // bind.
        if (serviceBound) {
            mActivity.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d("WJUT##RecorderSetting", "MediaProjection stopped by system");
            if (screenRecordService != null && screenRecordService.isRunning()) {
                screenRecordService.stopRecord();
            }
            // With the reference dropped, the next start has to get a new projection through the
            // consent screen.
            mediaProjection = null;
        }
    }
}
