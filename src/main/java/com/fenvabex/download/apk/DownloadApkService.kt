/*
 * Runs a foreground service whose only job is to show and update one download notification from
 * command intents. It posts the notification in onCreate and then reacts to each intent in
 * onStartCommand. Progress, completion and error intents rewrite the single lazily built
 * notification builder. Completion and error then stop the service. Progress updates between 1 and
 * 99 are throttled to one per second through the shared lastUpdateTime, while start, completion
 * and error updates always go through.
 */
package com.fenvabex.download.apk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.fenvabex.download.helper.NotificationHelper

import kotlinx.coroutines.cancel

class DownloadApkService : LifecycleService() {

    companion object {
        private const val NOTIFICATION_ID = 1001
        
        // Intent Actions
        const val ACTION_START = "com.fenvabex.download.apk.START"
        const val ACTION_UPDATE_PROGRESS = "com.fenvabex.download.apk.UPDATE_PROGRESS"
        const val ACTION_DOWNLOAD_COMPLETE = "com.fenvabex.download.apk.DOWNLOAD_COMPLETE"
        const val ACTION_DOWNLOAD_ERROR = "com.fenvabex.download.apk.DOWNLOAD_ERROR"

        // Intent Extras
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_DOWNLOADED = "downloaded"
        const val EXTRA_TOTAL = "total"
        const val EXTRA_ERROR_MSG = "error_msg"
    }

    /**
     * Built once on first use and then mutated in place by updateNotification, so settings made
     * here, such as the title from the app label, persist across updates unless overwritten.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(this, NotificationHelper.getChannelId()).apply {
            val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            setContentTitle(packageManager.getApplicationLabel(applicationInfo))

            setSmallIcon(android.R.drawable.stat_sys_download)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setAutoCancel(false)
            // Shows an indeterminate bar until the first determinate update replaces it.
            setProgress(100, 0, true) // 初始为不确定模式
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setCategory(NotificationCompat.CATEGORY_PROGRESS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before the builder is first touched, because the builder reads its channel id
        // from NotificationHelper.
        NotificationHelper.init(applicationContext)
        // Posting the foreground notification in onCreate satisfies the startForegroundService
        // contract for every start path.
        startForeground(NOTIFICATION_ID, notificationBuilder.build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null or unknown action, such as the intent ApkNotifier.startService sends, changes
        // nothing beyond the notification already posted in onCreate.
        when (intent?.action) {
            ACTION_START -> {
                updateNotification(0, "Preparing download")
            }
            ACTION_UPDATE_PROGRESS -> {
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)
                val downloaded = intent.getLongExtra(EXTRA_DOWNLOADED, 0)
                val total = intent.getLongExtra(EXTRA_TOTAL, 0)
                // For example, progress 42 with 3,145,728 of 7,340,032 bytes gives "Downloading:
                // 42% (3 MB/7 MB)".
                updateNotification(progress, "Downloading: ${progress.toString()}% (${formatSize(downloaded)}/${formatSize(total)})")
            }
            ACTION_DOWNLOAD_COMPLETE -> {
                updateNotification(100, "Download completed")
                // Detached first, so the last message outlives the service.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                stopSelf()
            }
            ACTION_DOWNLOAD_ERROR -> {
                val error = intent.getStringExtra(EXTRA_ERROR_MSG)
                // -1 selects the error icon in updateNotification and skips the throttle.
                updateNotification(-1, "Download failed: ${error ?: "Download failed"}")
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                stopSelf()
            }
        }
        return START_NOT_STICKY // Service is not recreated after being killed
    }

    override fun onDestroy() {
        lifecycleScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // The call to super keeps LifecycleService's lifecycle dispatch working, and returning
        // null makes the service unbindable.
        super.onBind(intent)
        return null
    }

    /**
     * Time of the last posted notification, compared against by the throttle in
     * updateNotification.
     */
    private var lastUpdateTime = 0L

    private fun updateNotification(progress: Int, status: String? = null) {
        val currentTime = System.currentTimeMillis()
        // 限制通知刷新频率 (1000ms)，保留完成(100)和错误(-1)状态的即时更新
        if (progress in 1..99 && currentTime - lastUpdateTime < 1000) return

        lastUpdateTime = System.currentTimeMillis()

        notificationBuilder.apply {
            // A null status keeps the previous content text.
            status?.let { setContentText(it) }
            when { // 更新进度状态
                // Negative progress clears the bar by passing max 0 and shows the error icon.
                progress < 0 -> {
                    setSmallIcon(android.R.drawable.stat_notify_error)
                    setProgress(0, 0, false)
                }
                // Covers 0 through 99 as a determinate bar out of 100.
                progress < 100 -> {
                    setSmallIcon(android.R.drawable.stat_sys_download)
                    setProgress(100, progress, false)
                }
                else -> {
                    setSmallIcon(android.R.drawable.stat_sys_download_done)
                    setProgress(100, 100, false)
                }
            }
        }
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        NotificationHelper.getManager().notify(NOTIFICATION_ID, notificationBuilder.build())
    }
    private fun formatSize(bytes: Long): String {
        // Integer division truncates, so 1,536 bytes shows as "1 KB" and 1,572,864 shows as "1
        // MB".
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "${bytes / (1024 * 1024)} MB"
        }
    }
}
