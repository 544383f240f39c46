/*
 * Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt here). Its login and
 * share screens are FacebookActivity, which the app starts for a result: the user signs in to the
 * stand-in's local account, or posts, and the result goes back through the callbacks the app
 * registered on its CallbackManager. Graph "me" answers from that account; no network.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onInitialized);
    }
}
