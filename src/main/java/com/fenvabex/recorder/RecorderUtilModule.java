/*
 * Routes native action codes to RecorderSetting: 301 starts recording, 302 stops it and 303 saves
 * the file at the given path to the gallery. RecorderSetting reports back with these same codes. A
 * RecorderSetting is created in onActivityCreate, and every entry point checks it for null, so
 * messages and results that arrive before then are dropped. Activity results and permission
 * results must be forwarded through here for the capture flow to finish, and activity destroy
 * unbinds the service.
 */
package com.fenvabex.recorder;

import android.content.Intent;
import android.content.res.Configuration;

import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;

public class RecorderUtilModule implements IModule {

    public static final int _ACTION_VOID_START_RECORDER = 301;
    public static final int _ACTION_VOID_STOP_RECORDER = 302;
    public static final int _ACTION_VOID_SAVE_TO_GALLERY = 303;

    private RecorderSetting recorderSetting;

    /**
     * The data string is used only by the save action; unknown action codes fall through the
     * switch and do nothing.
     */
    @Override
    public void onReceiveCppMessage(int action, String data) {
        switch (action) {
            case _ACTION_VOID_START_RECORDER:
                if (recorderSetting != null) {
                    recorderSetting.startRecorder();
                }
                break;
            case _ACTION_VOID_STOP_RECORDER:
                if (recorderSetting != null) {
                    recorderSetting.stopRecorder();
                }
                break;
            case _ACTION_VOID_SAVE_TO_GALLERY:
                if (recorderSetting != null) {
                    recorderSetting.saveToGallery(data);
                }
                break;

        }
    }
    @Override
    public String onReceiveCppMessageAndReturn(int action, String data) {
        // This module answers no synchronous queries and always returns null.
        return null;
    }

    @Override
    public void onApplicationCreate() {

    }
    @Override
    public void onActivityCreate() {
        // The recorder is bound to whatever activity ModuleProvider returns at creation time, and
        // a new one is made on each activity creation.
        recorderSetting = new RecorderSetting(ModuleProvider.get().getActivity());
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityDestroy() {
        if (recorderSetting != null) {
            // Unbinding here keeps the bound service from outliving the activity that bound it.
            recorderSetting.onDestroy();
        }
    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (recorderSetting != null) {
            // Without this forwarding the consent result never reaches RecorderSetting and
            // recording never starts.
            recorderSetting.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (recorderSetting != null) {
            recorderSetting.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
