/*
 * Declares image and video sharing from a file path, plus an enum of share kinds that each carry a
 * lowercase type string.
 */
package com.fenvabex.libraryshare;

import android.content.Context;

public interface IShare {

    void shareImage(Context context, String path);

    void shareVideo(Context context, String path);

    enum Share {
        IMAGE("image"),
        VIDEO("video"),
        MEDIA("media"),
        ;

        private String type;

        Share(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
