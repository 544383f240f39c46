package com.fenvabex.statistics;

import android.content.Context;

import com.fenvabex.utils.LogUtils;

/**
 * The app's own event tracking; it starts with the application.
 */
public class FenvabexTracking {
    private static boolean debugModule;
    private static Context context;

    public static void setDebugModule(boolean debug) {
        debugModule = debug;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        LogUtils.D("FenvabexTracking init, debug=" + debugModule);
    }
}
