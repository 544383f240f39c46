/* Stand-in for OneSignal's received-notification event (see OneSignal): complete shows it. */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * complete shows the notification on a fixed channel with a stock icon, using only title, body and
 * extender and ignoring the big picture OneSignal would display.
 */
public class OSNotificationReceivedEvent {
    static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static int nextId = 1;

    private final Context context;
    private final OSNotification notification;

    OSNotificationReceivedEvent(Context context, OSNotification notification) {
        this.context = context;
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /**
     * Shows the notification as the extension left it; null shows nothing.
     */
    public void complete(OSNotification shown) {
        if (shown == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(shown.title)
                .setContentText(shown.body)
                .setAutoCancel(true);
        if (shown.extender != null) {
            builder = shown.extender.extend(builder);
        }
        manager.notify(nextId++, builder.build());
    }
}
