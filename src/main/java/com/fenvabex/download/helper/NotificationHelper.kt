/*
 * Creates the low-importance download channel and keeps the NotificationManager for later posts.
 * init must run before getManager, which otherwise throws because the manager is lateinit.
 */
package com.fenvabex.download.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The notification channel of the download notifications.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "fenvabex_download"
    private const val CHANNEL_NAME = "Downloads"

    private lateinit var manager: NotificationManager

    fun init(context: Context) {
        manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second one, so init may run on
        // every service start.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun getChannelId(): String = CHANNEL_ID

    fun getManager(): NotificationManager = manager
}
