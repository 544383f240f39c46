package com.fenvabex.utils;

import android.app.Application;

/**
 * Keeps the application for the helpers that are called without a context.
 */
public class AppHelper {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }
}
