package com.fenvabex.utils;

import android.content.Context;

import com.fenvabex.modules.ModuleProvider;

public class ResourcesUtils {

    /**
     * The id of the app's resource of this name and type ("drawable", "string", ...), 0 if absent.
     */
    public static int findIdByResName(String name, String type) {
        Context context = ModuleProvider.get().getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
