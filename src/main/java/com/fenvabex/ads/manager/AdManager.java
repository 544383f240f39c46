package com.fenvabex.ads.manager;

import com.fenvabex.utils.LogUtils;

/**
 * Entry of the ad stack: the ad modules load and show ads only once it is initialised.
 */
public class AdManager {
    private static boolean debugModule;

    public static void setDebugModule(boolean debug) {
        debugModule = debug;
    }

    public static void init() {
        LogUtils.D("AdManager init, debug=" + debugModule);
    }
}
