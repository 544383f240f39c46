package com.fenvabex.googlemax;

import android.text.TextUtils;

public class Validator {

    /**
     * An ad unit id is usable when the manifest gives one.
     */
    public static boolean idIsValid(String id) {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(id.trim());
    }
}
