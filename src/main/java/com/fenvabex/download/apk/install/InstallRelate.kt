/*
 * Hands a downloaded APK file to the system package installer. The file must first pass a path
 * suffix check and FileValidator's check. It is then exposed through a FileProvider content URI
 * with temporary read permission.
 */
package com.fenvabex.download.apk.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import com.fenvabex.download.apk.validator.FileValidator

import java.io.File

/**
 * 安装相关
 *
 * */
object InstallRelate {
    private const val TAG = "WJUtils-InstallRelate"
    fun installApk(mContext: Context, apkFile: File) {
        val path = apkFile.path
        // The check is on the raw path text without a dot, so any path whose last letters are
        // "apk" passes.
        if (!path.endsWith("apk")) {
            Log.e(TAG, "APK validation failed")
            return
        }

        // APK 校验
        if (!FileValidator.validateApkByPackageManager(mContext, apkFile)) {
            Log.e(TAG, "APK validation failed")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        // The authority must match a FileProvider declared with packageName + ".apk.cache".
        // Otherwise FileProvider throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            mContext,
            mContext.packageName + ".apk.cache",
            apkFile
        )
        // Lets the installer activity read the content URI without the file being world-readable.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Required when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        mContext.startActivity(intent)
    }
    private fun createInstallIntent(mContext: Context, file: File): PendingIntent {
        // Targets the context's own class with an action string and the file's absolute path as
        // extras.
        val intent = Intent(mContext, mContext.javaClass).apply {
            action = "ACTION_INSTALL_APK"
            putExtra("apk_path", file.absolutePath)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse one PendingIntent and
        // replace its extras.
        return PendingIntent.getActivity(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
