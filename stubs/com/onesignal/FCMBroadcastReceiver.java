/*
 * Stand-in for OneSignal's push receiver (see OneSignal). A push is a broadcast with the extras
 * "title", "alert" (the body), "bicon" (the big picture) and "custom" (JSON whose "a" holds the
 * additional data). Once OneSignal has an app id, the push goes, off the main thread, to the
 * extension named by the meta-data com.onesignal.NotificationServiceExtension, or is shown as it is.
 */
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTENSION_META = "com.onesignal.NotificationServiceExtension";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OneSignal.appId == null || OneSignal.appContext == null) {
            Log.w(OneSignal.TAG, "push dropped: OneSignal is not initialised with an app id");
            return;
        }
        JSONObject additionalData = null;
        try {
            String custom = intent.getStringExtra("custom");
            additionalData = custom == null ? null : new JSONObject(custom).optJSONObject("a");
        } catch (JSONException e) {
            Log.w(OneSignal.TAG, "bad custom data: " + e.getMessage());
        }
        OSNotification notification = new OSNotification(intent.getStringExtra("title"),
                intent.getStringExtra("alert"), intent.getStringExtra("bicon"), additionalData);
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(context.getApplicationContext(), notification);
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                OneSignal.OSRemoteNotificationReceivedHandler extension = extension(context);
                if (extension == null) {
                    event.complete(notification);
                } else {
                    extension.remoteNotificationReceived(context.getApplicationContext(), event);
                }
            } finally {
                if (pending != null) {
                    pending.finish();
                }
            }
        }, "OneSignal-push").start();
    }

    private static OneSignal.OSRemoteNotificationReceivedHandler extension(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String name = metaData == null ? null : metaData.getString(EXTENSION_META);
            if (name == null) {
                return null;
            }
            return (OneSignal.OSRemoteNotificationReceivedHandler) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(OneSignal.TAG, "no notification extension: " + e);
            return null;
        }
    }
}
