/*
 * Links a customer-service page in a WebView to native code: it saves blob downloads, gives the
 * page the user's details as JSON and handles back presses. A download runs in two steps. First,
 * getBase64StringFromBlobUrl stores the file name and returns a script that turns the blob into a
 * data URL and calls getBase64FromBlobData. Then convertToFileAndProcess decodes that data URL
 * into the public Downloads folder. The two steps share only mFileName, so the script step must
 * come first for its name to be used.
 */
package com.fenvabex.libcustomerservice.interface_

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fenvabex.libcustomerservice.CustomerSendToCppV2
import com.fenvabex.libcustomerservice.CustomerWebViewActivity
import com.fenvabex.utils.LogUtils

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * JavaScript 与 原生交互桥接类
 */
class CustomerJSInterface(activity: CustomerWebViewActivity) {

    /**
     * Receives the absolute path of each file that convertToFileAndProcess writes.
     */
    interface DownloadFileSuccessListener {
        fun downloadFileSuccess(absolutePath: String)
    }

    private val mActivityRef: CustomerWebViewActivity? = WeakReference(activity).get()
    private val REQUEST_CODE = 200
    /**
     * Matches the data-URL header: for "data:image/png;base64,XYZ" group 1 is "image/png", and
     * removing the match leaves "XYZ".
     */
    private val pattern = Pattern.compile("^data:(.*);base64,")
    /**
     * Set by getBase64StringFromBlobUrl and read on the next save; when it is null or empty, a
     * name is guessed from the MIME type.
     */
    private var mFileName: String? = null
    private var downloadFileSuccessListener: DownloadFileSuccessListener? = null

    fun setDownloadFileSuccessListener(listener: DownloadFileSuccessListener?) {
        downloadFileSuccessListener = listener
    }

    /**
     * Page script calls this, so either argument may arrive null; in that case the download is
     * dropped and a log entry is written.
     */
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String?, blobUrl: String?) {
        if (base64Data == null || blobUrl == null) {
            LogUtils.E("getBase64FromBlobData: base64Data or blobUrl is null")
            return
        }
        convertToFileAndProcess(base64Data, blobUrl)
    }

    fun getBase64StringFromBlobUrl(blobUrl: String, filename: String): String {
        mFileName = filename
        // The script reaches this class only if the WebView registered it under the name
        // AndroidBridge; a URL not starting with "blob" gets a script that only logs.
        return if (blobUrl.startsWith("blob")) {
            "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','*');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobFile = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobFile);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            AndroidBridge.getBase64FromBlobData(base64data, '" +
                    blobUrl + "');" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();"
        } else "javascript: console.log('It is not a Blob URL');"
    }

    fun convertToFileAndProcess(base64Str: String, blobUrl: String) {
        val activity = mActivityRef ?: run {
            LogUtils.E("convertToFileAndProcess: activity is null")
            return
        }
        // Without write permission, the request is shown and this data URL is dropped, so the page
        // must send it again after permission is granted.
        if (ContextCompat.checkSelfPermission(
                activity.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE
            )
            return
        }
        val matcher = pattern?.matcher(base64Str)
        if (matcher != null && matcher.find()) {
            val mimeType = matcher.group(1)
            val filePath = matcher.replaceFirst("")
            if (mFileName.isNullOrEmpty()) {
                mFileName = URLUtil.guessFileName(null, null, mimeType)
            }
            // File(name).name keeps only the last path part, so "a/b.pdf" is saved as "b.pdf" in
            // Downloads.
            val downloadDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadDir, File(mFileName.orEmpty()).name)
            if (!isInsideDirectory(downloadDir, file)) {
                LogUtils.E("convertToFileAndProcess: invalid file name $mFileName")
                return
            }
            if (!saveFileToPath(filePath!!, file)) return
            Toast.makeText(activity, "文件${mFileName}已下载成功", Toast.LENGTH_SHORT).show()
            downloadFileSuccessListener?.downloadFileSuccess(file.absolutePath)
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The added separator stops a sibling
     * such as "/sdcard/DownloadX/f" from matching "/sdcard/Download", and any error counts as
     * outside.
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    private fun saveFileToPath(base64: String, filePath: File?): Boolean {
        try {
            val fileBytes = Base64.decode(base64, Base64.DEFAULT)
            // The file is opened without append, so an existing file with the same name is
            // overwritten.
            FileOutputStream(filePath, false).use { fos ->
                fos.write(fileBytes)
                fos.flush()
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    @JavascriptInterface
    fun getUserInfo(): String {
        // Missing extras become empty strings; with no activity, or if building the JSON fails,
        // the page gets "{}".
        val activity = mActivityRef ?: return "{}"
        val userId = activity.intent.getStringExtra("extra_user_id") ?: ""

        val userSig =
            activity.intent.getStringExtra("extra_user_sig") ?: ""

        val nickname =
            activity.intent.getStringExtra("extra_nickname") ?: ""

        val avatarUrl =
            activity.intent.getStringExtra("extra_avatar_url") ?: ""

        return try {
            JSONObject().apply {
                put("userId", userId)
                put("userSig", userSig)
                put("nickname", nickname)
                put("avatarUrl", avatarUrl)
            }.toString()
        } catch (e: Exception) {
            LogUtils.E("getUserInfo JSON 构建失败: ${e.message}")
            "{}"
        }
    }

    @JavascriptInterface
    fun onBackPressed() {
        LogUtils.D("onBackPressed:CustomerJSInterface")
        // Sent before the activity check, so native code hears of every back press even when the
        // activity is gone.
        CustomerSendToCppV2.sendToCpp(21217, "")
        val activity = mActivityRef ?: run {
            LogUtils.E("[JS Bridge] Activity 引用为空")
            return
        }
        // JavascriptInterface methods run off the main thread, so the WebView work is posted to
        // the UI thread. There it steps back when the page has history and otherwise closes the
        // screen.
        activity.runOnUiThread {
            if (activity.webView.canGoBack()) {
                activity.webView.goBack()
            } else {
                activity.finish()
            }
        }
    }
}
