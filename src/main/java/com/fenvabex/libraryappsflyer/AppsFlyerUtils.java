package com.fenvabex.libraryappsflyer;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppsFlyerUtils {

    /**
     * True when the installed APK is a debuggable build.
     */
    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
