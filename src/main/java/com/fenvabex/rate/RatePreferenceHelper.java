package com.fenvabex.rate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the rate dialog remembers: whether it may still be shown, and when it was last put off.
 */
final class RatePreferenceHelper {
    private static final String PREF_FILE_NAME = "android_rate_pref_file";
    private static final String PREF_KEY_IS_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";
    private static final String PREF_KEY_REMIND_INTERVAL = "android_rate_remind_interval";

    private RatePreferenceHelper() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    static void setAgreeShowDialog(Context context, boolean isAgree) {
        getPreferences(context).edit().putBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, isAgree).apply();
    }

    /**
     * The next reminder counts from now.
     */
    static void setRemindDate(Context context) {
        getPreferences(context).edit().putLong(PREF_KEY_REMIND_INTERVAL, System.currentTimeMillis()).apply();
    }
}
