/*
 * Opens the app's private preferences file once, on first getInstance, through the Application
 * held by ModuleProvider.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

/**
 * The app's own preferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "fenvabex_sp";
    private static SPUtils instance;

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance() {
        if (instance == null) {
            // ModuleProvider's application must be set before the first call; with a null context,
            // opening the preferences fails.
            instance = new SPUtils(ModuleProvider.get().getApplication());
        }
        return instance;
    }

    public void put(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        sp.edit().putBoolean(key, value).apply();
    }
}
