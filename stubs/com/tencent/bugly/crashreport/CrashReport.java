/*
 * Stand-in for Bugly crash reporting (com.tencent.bugly:crashreport). The real package is served
 * and runs under Robolectric, but on init it uploads to Tencent's servers, which no run or test here
 * may contact. This one takes the app id from the manifest (BUGLY_APPID) as the real one does, and
 * keeps each uncaught crash as a report file in the app's files/crash_reports folder instead of
 * uploading it; the crash then goes on to the handler that was there before.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context) {
        Context app = context.getApplicationContext();
        String appId = null;
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = metaData == null ? null : metaData.getString("BUGLY_APPID");
        } catch (PackageManager.NameNotFoundException ignored) {
            // No app id.
        }
        if (appId == null) {
            Log.e(TAG, "no BUGLY_APPID in the manifest, crash reporting is off");
            return;
        }
        final String reportAppId = appId;
        final File folder = new File(app.getFilesDir(), "crash_reports");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            folder.mkdirs();
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, System.currentTimeMillis() + ".txt")))) {
                out.println("app id: " + reportAppId);
                out.println("thread: " + thread.getName());
                error.printStackTrace(out);
            } catch (IOException e) {
                Log.e(TAG, "crash report not kept: " + e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        Log.i(TAG, "crash reporting on for app " + appId);
    }
}
