package com.fenvabex.channels;

import android.text.TextUtils;

public class Channels {

    /**
     * The domestic publishing channels (FENVABEX_CHANNEL values).
     */
    public enum LBPublish {
        CHUANYIN("chuanyin");

        public final String value;

        LBPublish(String value) {
            this.value = value;
        }
    }

    /**
     * True for every channel that is not a domestic publishing channel.
     */
    public static boolean isForeignChannel(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return true;
        }
        for (LBPublish publish : LBPublish.values()) {
            if (publish.value.equalsIgnoreCase(channel)) {
                return false;
            }
        }
        return true;
    }
}
