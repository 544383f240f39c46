/*
 * Starts the OneSignal SDK when the application starts, using an app ID read from meta-data. The
 * other lifecycle and native-message hooks do nothing, and the returning hook answers null.
 */
package com.fenvabex.libraryonesignal;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.onesignal.OneSignal;

public class OneSignalModule implements IModule {
    /**
     * Read when the module is constructed, so ModuleProvider must already hold the application by
     * then.
     */
    private final Application application = ModuleProvider.get().getApplication();

    @Override
    public void onApplicationCreate() {
        String appId = MetaDataUtils.getValueCaseToString("ONESIGNAL_APP_ID");

        // With no ID the module logs an error and returns, leaving OneSignal uninitialised for the
        // whole run.
        if (TextUtils.isEmpty(appId)) {
            LogUtils.E("Please check ONESIGNAL ID..");
            return;
        }
        // Logcat output is verbose, while on-screen alert logging is turned off.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(application);
        // The context is set first, then the app ID, matching OneSignal's init sequence.
        OneSignal.setAppId(appId);
    }

    @Override
    public void onReceiveCppMessage(int action, String message) {

    }

    @Override
    public String onReceiveCppMessageAndReturn(int action, String message) {
        // No action is handled, so every caller receives null.
        return null;
    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityDestroy() {

    }
}
