package com.fenvabex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvabex.modules.ModuleProvider;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaDataUtils {

    private static Bundle metaData() {
        Context context = ModuleProvider.get().getApplication();
        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return bundle == null ? new Bundle() : bundle;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The string value of the key, "" when it is absent or not a string.
     */
    public static String getStringValue(String key) {
        Object value = metaData().get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * The value of the key whatever its type (a number written in the manifest comes as an int),
     * as a string; "" when it is absent.
     */
    public static String getValueCaseToString(String key) {
        Object value = metaData().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static boolean getBooleanValue(String key) {
        return metaData().getBoolean(key);
    }
}
