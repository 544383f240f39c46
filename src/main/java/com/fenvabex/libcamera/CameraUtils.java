/*
 * Answers capability questions from the package manager: whether the device has any camera or a
 * front one, and whether the app's manifest requests a given permission. Toasts are posted to the
 * main looper, so callers on any thread can show one.
 */
package com.fenvabex.libcamera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CameraUtils {

    /**
     * FEATURE_CAMERA_ANY counts a camera facing any direction, external ones included, so this can
     * be true on a device with no back camera.
     */
    public static boolean supportCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean supportFrontCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * True when the app's manifest asks for the permission.
     */
    public static boolean permissionDeclaredInManifest(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing, so the loop is
            // skipped and false is returned.
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    // The match is exact and case-sensitive; a null permission argument never
                    // equals an entry, so it gives false.
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Not declared.
        }
        return false;
    }

    /**
     * Shows a short toast from any thread.
     */
    public static void toast(final Context context, final String msg) {
        // post always queues, even when called on the main thread, so the toast appears after the
        // current main-thread work finishes.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
