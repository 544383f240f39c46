/*
 * Gives each incoming OneSignal push a custom expanded layout. Before display it installs an
 * extender that loads the push's big picture with Picasso, colours the title and body white, and
 * places them over a background image in a RemoteViews. If the picture fails to load, a bundled
 * drawable takes its place. The changed copy is then handed back to OneSignal to show.
 */
package com.fenvabex.libraryonesignal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    /**
     * Shared across pushes, which is why each build resets it before loading.
     */
    private Bitmap bigPicBitmap;

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        OSNotification notification = notificationReceivedEvent.getNotification();
        OSMutableNotification mutableNotification = notification.mutableCopy();
        // The extender runs later, when the notification is built, so it captures the context and
        // the original notification.
        mutableNotification.setExtender(builder -> {
                    //start notification..
                    Log.d("OneSignalExample", "notifiaction builder start..");
                    // A picture that fails to load leaves no earlier push's picture behind.
                    bigPicBitmap = null;
                    try {
                        // Picasso's get() blocks until the image loads or fails, and it throws
                        // IOException on failure.
                        bigPicBitmap = Picasso.get().load(notification.getBigPicture())
                                .error(R.drawable.notification_bac_img).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A push may come without a title or a body; that line stays empty.
                    String title = notification.getTitle() == null ? "" : notification.getTitle();
                    String body = notification.getBody() == null ? "" : notification.getBody();
                    Spannable titleSpannable = new SpannableString(title);
                    // The span covers the whole string; an empty title gives a zero-length span
                    // from 0 to 0.
                    titleSpannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), 0);
                    Spannable bodySpannable = new SpannableString(body);
                    bodySpannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, body.length(), 0);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                            R.layout.notification);
                    if (bigPicBitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.image_bac, bigPicBitmap);
                    } else {
                        Log.d("OneSignalExample", "get big picture fail.. ");
                        //get fail,set default image
                        remoteViews.setImageViewResource(R.id.image_bac, R.drawable.notification_bac_img);
                    }
                    remoteViews.setImageViewResource(R.id.image, R.drawable.ic_onesignal_large_icon_default);
                    remoteViews.setTextViewText(R.id.title, titleSpannable);
                    remoteViews.setTextViewText(R.id.text, bodySpannable);
                    // Only the expanded view is replaced; the collapsed view keeps the builder's
                    // default content.
                    builder.setCustomBigContentView(remoteViews);
                    return builder;
                }
        );

        Log.d("OneSignalExample", "Received Notification Data: " + notification.getAdditionalData());
        // Completing with the mutable copy makes OneSignal display it with the extender applied.
        notificationReceivedEvent.complete(mutableNotification);
    }
}
