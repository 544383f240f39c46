/*
 * Stand-in for AppLovin MAX's consent screen (see AppLovinSdk): the user goes through it and
 * agrees, so it completes with no error.
 */
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        Log.i(AppLovinSdk.TAG, "consent screen shown; the user agrees");
        AppLovinPrivacySettings.setHasUserConsent(true, activity);
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }
}
