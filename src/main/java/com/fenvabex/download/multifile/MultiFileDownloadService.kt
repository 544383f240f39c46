/*
 * Shows one notification under a fixed id, which onCreate puts in the foreground, and redraws it
 * from intents. A progress intent turns the indeterminate bar into a percentage with a file count.
 * A completion or error intent swaps the icon, removes the bar, makes the notice dismissible and
 * stops the service. An intent with another action, or none, only keeps the service started.
 */
package com.fenvabex.download.multifile

import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.fenvabex.download.helper.NotificationHelper

/**
 * The foreground service that keeps a patch batch alive and shows its progress. MultiFileNotifier
 * starts it with no action, then sends it the batch's progress, its end or its error.
 */
class MultiFileDownloadService : LifecycleService() {

    companion object {
        /**
         * Every update and the final state reuse this id, so each one redraws the same
         * notification.
         */
        private const val NOTIFICATION_ID = 1002
        const val ACTION_UPDATE_PROGRESS = "com.fenvabex.download.UPDATE_PROGRESS"
        const val ACTION_DOWNLOAD_COMPLETE = "com.fenvabex.download.DOWNLOAD_COMPLETE"
        const val ACTION_DOWNLOAD_ERROR = "com.fenvabex.download.DOWNLOAD_ERROR"
    }

    /**
     * Built on first use in onCreate, then changed in place by every update, so settings left by
     * an earlier intent carry over to the next build.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(this, NotificationHelper.getChannelId())
            .setContentTitle(packageManager.getApplicationLabel(applicationInfo))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.init(applicationContext)
        // The channel is created just before, so the foreground notification has a channel to post
        // to.
        startForeground(NOTIFICATION_ID, notificationBuilder.build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_UPDATE_PROGRESS -> {
                val downloaded = intent.getLongExtra("downloaded", 0)
                val total = intent.getLongExtra("total", 0)
                // Percent of total bytes, 0 when the total is unknown: 30 MB of 120 MB gives
                // 3000/120 = 25. Multiplying before dividing keeps precision, and Long holds the
                // product.
                val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                notificationBuilder.setProgress(100, progress, false).setContentText(
                    "Downloading: $progress% (${intent.getIntExtra("completed_count", 0)}/${intent.getIntExtra("file_count", 0)} files)"
                )
                NotificationHelper.getManager().notify(NOTIFICATION_ID, notificationBuilder.build())
            }
            ACTION_DOWNLOAD_COMPLETE -> finish(android.R.drawable.stat_sys_download_done, "Download completed")
            ACTION_DOWNLOAD_ERROR -> finish(
                android.R.drawable.stat_notify_error,
                "Download failed: ${intent.getStringExtra("error_msg") ?: "Download failed"}"
            )
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    private fun finish(icon: Int, text: String) {
        // Max 0 removes the bar, and setOngoing(false) lets the user dismiss the final notice.
        notificationBuilder.setSmallIcon(icon).setProgress(0, 0, false).setOngoing(false).setContentText(text)
        NotificationHelper.getManager().notify(NOTIFICATION_ID, notificationBuilder.build())
        stopSelf()
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }
}
