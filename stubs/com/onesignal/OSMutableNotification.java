/* Stand-in for OneSignal's editable notification (see OneSignal). */
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification {
    OSMutableNotification(OSNotification notification) {
        super(notification.title, notification.body, notification.bigPicture, notification.additionalData);
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }
}
