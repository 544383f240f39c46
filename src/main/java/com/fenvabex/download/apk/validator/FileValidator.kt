/*
 * Checks whether a file on disk parses as an APK through the system package manager, giving only
 * true or false.
 */
package com.fenvabex.download.apk.validator

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import java.io.File

object FileValidator {
    /**
     * 通过 PackageManager 验证 Apk 文件是否有效（系统级软校验）
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun validateApkByPackageManager(context: Context, file: File): Boolean {
        return try {
            val packageManager = context.packageManager
            // 解析 Apk 基础信息，不获取权限、签名等耗时内容
            val packageInfo = packageManager.getPackageArchiveInfo(
                file.path, PackageManager.GET_ACTIVITIES
            )
            packageInfo != null
        } catch (e: Exception) {
            // Any exception thrown while parsing is reported as an invalid file and is never
            // propagated.
            false
        }
    }
}
