/*
 * Stand-in for the OneSignal 4.x push SDK (an outside push service, not reachable here). It keeps
 * the settings it is given; pushes arrive through FCMBroadcastReceiver, which hands each to the
 * extension the manifest names before it is shown.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    static final String TAG = "OneSignal";

    public enum LOG_LEVEL {
        NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    static Context appContext;
    static String appId;

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        Log.d(TAG, "log level " + logCatLevel + ", visual " + visualLevel);
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        Log.d(TAG, "app id " + newAppId);
    }
}
