/*
 * Starts and stops the download foreground service, and forwards progress, completion and error
 * events to it as intents. Starting only goes ahead when the app's own process is in the
 * foreground, with a single 800 ms delayed retry on the main looper when it is not. The progress,
 * completion and error methods first check the running services and send nothing unless the
 * service is already up, so startNotificationService must have succeeded before any event reaches
 * it. Every intent targets the same service class and differs only in its action string and
 * extras.
 */
package com.fenvabex.download.multifile.notifier

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvabex.download.multifile.MultiFileDownloadService

/**
 * 多文件下载通知管理器
 * 负责与前台服务通信，更新下载通知
 */
class MultiFileNotifier(private val context: Context) {

    companion object {
        private const val TAG = "MultiFileNotifier"
    }

    /**
     * 启动前台服务显示通知
     */
    fun startNotificationService() {
        // Only one retry is scheduled; if the app is still in the background after 800 ms, the
        // internal method logs and gives up, so the service is not started for that call.
        if (!isAppInForeground()) {
            Log.w(TAG, "App is not in foreground, retry after 800ms")
            Handler(Looper.getMainLooper()).postDelayed({
                startNotificationServiceInternal()
            }, 800)
            return
        }

        startNotificationServiceInternal()
    }

    private fun startNotificationServiceInternal() {
        if (!isAppInForeground()) {
            Log.w(TAG, "App still not in foreground, skip starting foreground service")
            return
        }

        runCatching {
            val intent = Intent(context, MultiFileDownloadService::class.java)

            // From Android O the service is started with startForegroundService, and older
            // versions use a plain startService; any exception is logged and not rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }.onFailure { e ->
            Log.e(TAG, "Failed to start foreground service: ${e.message}")
        }
    }

    private fun isAppInForeground(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background, and only a process whose name equals the
        // package name can match, so secondary processes with suffixed names never count.
        val processes = activityManager.runningAppProcesses ?: return false
        val currentPackageName = context.packageName

        return processes.any { process ->
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                process.processName == currentPackageName
        }
    }

    /**
     * 停止前台服务
     */
    fun stopService() {
        val intent = Intent(context, MultiFileDownloadService::class.java)
        context.stopService(intent)
    }

    /**
     * 通知服务更新进度
     */
    fun updateNotificationProgress(
        downloaded: Long, 
        total: Long, 
        totalFileCount: Int, 
        completedFileCount: Int
    ) {
        // Events sent while the service is not running are dropped rather than starting it, and
        // any failure from startService is swallowed by runCatching.
        if (!isServiceRunning()) return

        runCatching {
            val intent = Intent(context, MultiFileDownloadService::class.java).apply {
                action = "com.fenvabex.download.UPDATE_PROGRESS"
                putExtra("downloaded", downloaded)
                putExtra("total", total)
                putExtra("file_count", totalFileCount)
                putExtra("completed_count", completedFileCount)
            }

            context.startService(intent)
        }
    }

    /**
     * 通知下载完成
     */
    fun notifyDownloadComplete() {
        if (!isServiceRunning()) return

        runCatching {
            val intent = Intent(context, MultiFileDownloadService::class.java).apply {
                action = "com.fenvabex.download.DOWNLOAD_COMPLETE"
            }

            context.startService(intent)
        }
    }

    /**
     * 通知下载错误
     */
    fun notifyDownloadError(error: String) {
        if (!isServiceRunning()) return

        runCatching {
            val intent = Intent(context, MultiFileDownloadService::class.java).apply {
                action = "com.fenvabex.download.DOWNLOAD_ERROR"
                putExtra("error_msg", error)
            }

            context.startService(intent)
        }
    }

    /**
     * 检查服务是否正在运行
     */
    private fun isServiceRunning(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // The service is matched by fully qualified class name over the list from the
            // deprecated getRunningServices.
            if (MultiFileDownloadService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
