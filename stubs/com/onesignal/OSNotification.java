/* Stand-in for OneSignal's received notification (see OneSignal). */
package com.onesignal;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Holds only title, body, picture, extra data and an extender; OneSignal's class has many more.
 */
public class OSNotification {
    final String title;
    final String body;
    final String bigPicture;
    final JSONObject additionalData;
    NotificationCompat.Extender extender;

    OSNotification(String title, String body, String bigPicture, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.bigPicture = bigPicture;
        this.additionalData = additionalData;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getBigPicture() {
        return bigPicture;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
