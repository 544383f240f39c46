/*
 * Requests the notification permissions and drives DownloadApkService by sending it intents. Each
 * progress, completion or error call becomes a fresh startService intent that the service handles
 * in onStartCommand. startService starts the service in the foreground first.
 */
package com.fenvabex.download.apk.notifier

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fenvabex.download.apk.DownloadApkService

class ApkNotifier(private val context: Context) {
    companion object {
        private const val TAG = "WJUtils-ApkNotifier"
        /**
         * Both permissions are always requested together, even if only one is missing.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            android.Manifest.permission.POST_NOTIFICATIONS,
            android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
        )

        private const val PERMISSION_REQUEST_CODE = 1101
    }
    /**
     * 检查并请求通知权限
     * @param activity 用于请求权限的 Activity
     * @return true 已有权限或系统版本低于 Android 13，false 正在请求权限
     */
    fun checkAndRequestPermission(activity: Activity): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

            // The data-sync permission exists from Android 14 on, and below it is never granted.
            if (granted || (permission == android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                continue // 如果权限已授予，继续检查下一个权限
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
                ActivityCompat.requestPermissions(
                    activity,
                    REQUIRED_PERMISSIONS,
                    PERMISSION_REQUEST_CODE
                )
                Log.d(TAG, "Requesting notification permission")
                return false // 请求权限后，直接返回，待回调结果
            }
            break // 不支持动态权限时，直接跳出循环
        }
        return true // 所有权限都已授予，或系统版本低于 Android 13
    }

    fun startService(downloadUrl: String) {
        val intent = Intent(context, DownloadApkService::class.java).apply {
            putExtra("download_url", downloadUrl)
        }
        // From Android O a background start must use startForegroundService, which the service
        // honours by calling startForeground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This intent carries no action, so the service only shows its initial notification.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun updateDownloadServiceProgress(progress: Int, downloaded: Long, total: Long) {
        // Any exception from startService, such as a background-start IllegalStateException, is
        // swallowed, so a failed update is silently lost.
        runCatching {
            val intent = Intent(context, DownloadApkService::class.java).apply {
                action = DownloadApkService.ACTION_UPDATE_PROGRESS
                putExtra(DownloadApkService.EXTRA_PROGRESS, progress)
                putExtra(DownloadApkService.EXTRA_DOWNLOADED, downloaded)
                putExtra(DownloadApkService.EXTRA_TOTAL, total)
            }
            // Each call is one onStartCommand delivery, where updates within a second of the last
            // post may be dropped.
            context.startService(intent)
        }
    }
    fun notifyDownloadServiceComplete() {
        runCatching {
            val intent = Intent(context, DownloadApkService::class.java).apply {
                action = DownloadApkService.ACTION_DOWNLOAD_COMPLETE
            }
            // The service stops itself after handling this.
            context.startService(intent)
        }
    }
    fun notifyDownloadServiceError(error: String) {
        runCatching {
            val intent = Intent(context, DownloadApkService::class.java).apply {
                action = DownloadApkService.ACTION_DOWNLOAD_ERROR
                putExtra(DownloadApkService.EXTRA_ERROR_MSG, error)
            }
            // A blank message is passed as is, and only a missing extra falls back to the default
            // text.
            context.startService(intent)
        }
    }
}
