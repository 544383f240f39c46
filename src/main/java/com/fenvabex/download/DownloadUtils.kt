/*
 * Downloads files into a fenvabex_download folder under the app's files directory, resuming through a
 * ".tmp" file and saved progress, and runs multi-patch downloads. startDownload rejects a URL
 * already in downloadQueue and sends a HEAD request through fetchFileInfo to get the server size
 * and ETag. It compares these with the DownloadStateHelper record and the real ".tmp" length, then
 * starts a ranged GET through HttpUtils. That request's FileCallBack saves progress on every
 * chunk, renames ".tmp" to the final name on success and removes the URL from the queue when it
 * ends. APK entry points name files by the MD5 of the URL and report to the native side with
 * sendMessageToCpp. The patch methods fetch PatchInfo first and then hand URL/name pairs to
 * MultiFileDownloadManager.
 */
package com.fenvabex.download

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.JsonSyntaxException
import com.fenvabex.download.apk.notifier.ApkNotifier
import com.fenvabex.download.bean.CallInfo
import com.fenvabex.download.bean.TotalBytesPayload
import com.fenvabex.download.helper.DownloadStateHelper
import com.fenvabex.download.listener.FileCallBackListener
import com.fenvabex.download.listener.MultiFileDownloadListener
import com.fenvabex.download.multifile.MultiFileDownloadManager
import com.fenvabex.download.multifile.PatchInfoFetcher
import com.fenvabex.download.utils.MD5Utils
import com.fenvabex.download.utils.sendMessageToCpp
import com.fenvabex.download.utils.sendToCpp
import com.fenvabex.download.viewmodel.MyViewModel
import com.fenvabex.network.callback.FileCallBack
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 下载工具类
 *
 * 负责 APK 下载（含后台通知）、断点续传以及多补丁文件下载。
 */
class DownloadUtils private constructor(private val context: Context, private val myViewModel: MyViewModel) {

    /**
     * Process-wide singleton built with double-checked locking over a volatile field.
     */
    companion object {
        @Volatile
        private var INSTANCE: DownloadUtils? = null

        /**
         * Only the first call builds the instance, so context and myViewModel passed on later
         * calls are ignored; the stored context is always the application context.
         */
        fun init(context: Context, myViewModel: MyViewModel): DownloadUtils =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadUtils(context.applicationContext, myViewModel).also {
                    INSTANCE = it
                }
            }
    }

    /**
     * Created on first access, with mkdirs making any missing parent folders; File(parent, child)
     * resolves the leading slash under filesDir.
     */
    private val cacheFile: File by lazy {
        File(context.filesDir.path, "/fenvabex_download/").apply { if (!exists()) mkdirs() }
    }

    private val TAG = "WJUtils-DownloadUtils"

    // 任务去重：用来存正在下载的地址
    private val downloadQueue = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Used only for HEAD requests and patch info; file bodies go through HttpUtils, so
     * cancelAllDownloads has to cancel both.
     */
    private val okHttpClient by lazy { OkHttpClient() }
    /** 分包信息拉取与缓存 */
    val patchInfoFetcher by lazy { PatchInfoFetcher(context, okHttpClient) }

    // APK 后台通知管理器
    private val apkNotifier: ApkNotifier by lazy { ApkNotifier(context) }
    //================================APK 后台服务 ====================================== //
    /**
     * 启动 APK 下载前台服务（带通知权限检查）。
     *
     *   1. checkAndRequestPermission() — 权限检查，未通过时直接返回
     *   2. startService() — 启动前台服务通知
     *   3. 开始下载并更新通知进度
     *
     * @param mActivity 用于请求通知权限的 Activity
     * @param url       当前下载链接
     */
    fun startDownloadService(mActivity: Activity, url: String) {
        // When permission is not granted, neither the service nor the download is started.
        if (!apkNotifier.checkAndRequestPermission(mActivity)) return
        // The service is started before the download, so the notification exists before the
        // listener begins updating it.
        apkNotifier.startService(url)
        startDownloadApkWithNotification(url)
    }

    /**
     * 获取安装包大小：通过 HEAD 请求获取远程大小
     */
    suspend fun getApkSize(androidLink: String): Long =
        withContext(Dispatchers.IO) {
            // Gives 0 when the HEAD request fails, returns a non-2xx status, returns an HTML page
            // or has no Content-Length.
            fetchFileInfo(androidLink).first
        }

    /**
     * 启动 APK 下载（自动 md5 命名）
     *
     * @param link 下载链接
     * @param listener 下载回调监听器（可选）
     */
    fun startDownloadApk(link: String?, listener: FileCallBackListener?) {
        // A null link throws IllegalArgumentException; the MD5-of-URL name matches getApkFile, so
        // both refer to the same file.
        val androidLink = requireNotNull(link) { "Download link cannot be null" }
        startDownload(downloadName = "${MD5Utils.calculateString(androidLink)}.apk", androidLink = androidLink, silent = false, listener = listener)
    }

    /**
     * 启动 APK 下载并自动更新通知
     *
     * 由 startDownloadService() 调用，下载过程中同步更新通知进度、完成与失败状态。
     */
    fun startDownloadApkWithNotification(link: String) {
        // Forwards progress, completion and failure to the notifier instead of to a caller.
        val listener = object : FileCallBackListener {
            override fun onProgress(progress: Int, safeDownloaded: Long, serverTotal: Long, speed: Float) {
                apkNotifier.updateDownloadServiceProgress(progress, safeDownloaded, serverTotal)
            }
            override fun onSuccess(file: File?) { apkNotifier.notifyDownloadServiceComplete() }
            override fun onFailure(error: String) { apkNotifier.notifyDownloadServiceError(error) }
        }
        // Uses the same file name as startDownloadApk, so both entry points share one cached file
        // and one queue entry.
        startDownload(downloadName = "${MD5Utils.calculateString(link)}.apk", androidLink = link, silent = false, listener = listener)
    }

    /**
     * 启动单个文件下载（支持断点续传）
     *
     * @param downloadName 本地文件名
     * @param androidLink 下载链接
     * @param silent 为 true 时使用另一组日志文案
     * @param listener 下载回调监听器（可选）
     */
    fun startDownload(downloadName: String, androidLink: String, silent: Boolean, listener: FileCallBackListener?) {
        // Duplicates are keyed by URL, not by file name. A second caller gets onFailure("TASK IS
        // RUNNING") and never receives events from the running task.
        if (downloadQueue.contains(androidLink)) {
            val msg = if (silent) "This task is already running, not repeat." else "Is downloading, do not repeat."
            Log.w(TAG, msg)
            listener?.onFailure("TASK IS RUNNING")
            return
        }

        // The final file exists only after a successful rename; all partial data lives in the
        // ".tmp" file beside it.
        val file = File(cacheFile, downloadName)
        val fileCache = File(file.path + ".tmp")
        // For "abc.apk" this gives "apk". Only an "apk" suffix sends sendMessageToCpp(99999, …): 0
        // on success, 1 on failure, 2 with progress.
        val lastName = downloadName.substringAfterLast(".")

        // An existing final file skips the network entirely and takes the else branch.
        if (!file.exists()) {
            // The URL is queued before the coroutine starts, so a repeat call made during the HEAD
            // request is already rejected.
            downloadQueue.add(androidLink)
            Log.d(TAG, if (silent) "Download task is started." else "Start download.")

            // 先拉取服务器文件信息，再发起下载
            myViewModel.launchInIOViewModel {
                // (0, null) here means the server gave no usable info, and the saved record is
                // then kept as is.
                val (serverTotal, serverETag) = fetchFileInfo(androidLink)
                // cancelAllDownloads ran during the size check: end as a cancelled request does.
                if (!downloadQueue.contains(androidLink)) {
                    listener?.onFailure("NETWORK_ERROR")
                    if (lastName == "apk") sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 1, null)
                    return@launchInIOViewModel
                }
                // 使用 ETag + serverTotal 双重校验，防止同大小不同内容误判
                val (savedDownloaded, savedTotal, savedETag) = DownloadStateHelper.getProgressWithETag(context, androidLink)

                // Start offset for the Range header; the checks below may lower it to 0 or to the
                // real file length.
                var finalSavedDownloaded = savedDownloaded

                Log.d(TAG, "savedDownloaded=$savedDownloaded/savedTotal=$savedTotal/savedETag=$savedETag")
                Log.d(TAG, "serverTotal=$serverTotal/serverETag=$serverETag")

                // 服务器文件大小或 ETag 发生变化 → 文件已更新，必须强制重下
                if (serverTotal > 0 && serverETag != null && (serverETag != savedETag || serverTotal != savedTotal)) {
                    // Example: saved total 1000 with ETag "A", server now 1200 with ETag "B": the
                    // record is reset to 0 with the new total and ETag, and the ".tmp" file is
                    // deleted. A server that sends no ETag never enters this branch.
                    Log.w(TAG, "File update. Re-download")
                    // 清除本地缓存记录，防止复用错误的文件
                    DownloadStateHelper.saveProgressWithETag(context, androidLink, 0L, serverTotal, serverETag)
                    if (fileCache.exists()) {
                        val deleted = fileCache.delete()
                        Log.d(TAG, "Deleted old cache file: $deleted")
                    }
                    finalSavedDownloaded = 0L
                }

                // 服务器信息无效时沿用本地保存的总大小与 ETag
                val finalSavedTotal = if (serverTotal <= 0) savedTotal else serverTotal
                // The ETag falls back to the saved one on its own, even if the server sent a valid
                // size.
                val finalSavedETag = serverETag ?: savedETag

                // A missing ".tmp" counts as 0 bytes, so saved progress without a file resets to
                // 0.
                val fileCacheSize = if (fileCache.exists()) fileCache.length() else 0L

                // 一致性校验：缓存文件实际大小是否与保存记录一致
                if (fileCacheSize != finalSavedDownloaded) {
                    // Example: the record says 5000 but ".tmp" holds 4096 bytes; the record is
                    // rewritten to 4096 and the request resumes from there.
                    Log.w(TAG, "The cache file size does not match. The fileCache actual size $fileCacheSize. The size of savedDownloaded is $finalSavedDownloaded")
                    // 以文件实际大小为准
                    DownloadStateHelper.saveProgressWithETag(context, androidLink, fileCacheSize, finalSavedTotal, finalSavedETag)
                    finalSavedDownloaded = fileCacheSize
                }

                // ============ 状态机：检测文件已完全下载但 rename 丢失的情况 ============
                if (finalSavedTotal in 1..finalSavedDownloaded) {
                    // Reached when the total is known and at least that many bytes are held.
                    // Example: total 1000 and 1000 held: ".tmp" is renamed and success is reported
                    // with no request. With 1200 held, or a failed rename, ".tmp" is deleted and
                    // the download restarts from 0.
                    if (finalSavedDownloaded == finalSavedTotal && fileCache.exists() && fileCache.renameTo(file)) {
                        DownloadStateHelper.clearProgress(context, androidLink)
                        downloadQueue.remove(androidLink)
                        Log.d(TAG, "Complete .tmp renamed on resume: ${file.name}")
                        listener?.onSuccess(file)
                        if (lastName == "apk") sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 0, null)
                        // No HTTP callbacks will run on this path, which is why the queue entry
                        // was removed just above.
                        return@launchInIOViewModel
                    }

                    // 文件大于服务器总大小或其它非法状态，删掉重来
                    Log.w(TAG, "Invalid resume state (saved=$finalSavedDownloaded, total=$finalSavedTotal), reset")
                    fileCache.delete()
                    DownloadStateHelper.saveProgressWithETag(context, androidLink, 0L, finalSavedTotal, finalSavedETag)
                    finalSavedDownloaded = 0L
                }

                // An unknown total (0) still proceeds as a full download.
                Log.d(TAG, "request: bytes=$finalSavedDownloaded,serverTotal=$finalSavedTotal")

                val clientBuilder = HttpRequest.ClientBuilder()
                // 使用持久化进度确定断点位置
                if (finalSavedDownloaded > 0) {
                    // Example: 4096 saved bytes send "bytes=4096-"; with 0 no Range header is sent
                    // and the whole file is requested.
                    clientBuilder.addHeaderParams("RANGE", "bytes=$finalSavedDownloaded-")
                }
                // Timeouts are in milliseconds: 60 s to connect, 30 s per read or write.
                val request = clientBuilder
                    .connectTimeOut(60000)
                    .readTimeOut(30000)
                    .writeTimeOut(30000)
                    .build()

                // TAG is passed as the request tag, which lets cancelAllDownloads reach this call
                // with cancelRequestByTag(TAG); the callback writes into the ".tmp" file name.
                HttpUtils.getInstance().get(TAG, androidLink, request, object : FileCallBack(cacheFile.path, fileCache.name) {
                    // 保存断点位置作为本地变量，供回调使用
                    private val effectiveStartDownloaded = finalSavedDownloaded
                    // Set in onStart and used as the time base for speed and for the total shown
                    // in onComplete.
                    private var start = 0L
                    // Zero means no progress has been reported yet, so the first chunk always gets
                    // through the throttle.
                    private var callBackTime = 0L
                    // Set in onSuccess; onComplete clears saved progress only when it is true, so
                    // an unfinished download keeps its resume point.
                    private var downloadSuccess = false

                    override fun onStart() {
                        Log.d(TAG, "Start downloading onStart")
                        start = System.currentTimeMillis()
                    }

                    // The saved value on the next line is the uncapped absolute count; the length
                    // check at the next start corrects any overshoot.
                    override fun onDownProgress(downloadTotal: Float, fileTotal: Long) {
                        // downloadTotal 是本次 Range 连接下载的相对字节数
                        // 绝对位置 = 断点位置 + 本次已下载量
                        val absoluteDownloaded = effectiveStartDownloaded + downloadTotal.toLong()
                        // 不做 fileTotal 约束，仅用 finalSavedTotal 做上界防护
                        val safeDownloaded = absoluteDownloaded.coerceAtMost(finalSavedTotal)
                        // Example: start 4096, downloadTotal 1000, total 10000 → absolute 5096,
                        // progress 50. The cap keeps progress at 100 or below.
                        val progress = ((safeDownloaded.toFloat() / finalSavedTotal.toFloat()) * 100).toInt()

                        // 同步保存当前进度
                        DownloadStateHelper.saveProgressWithETag(context, androidLink, absoluteDownloaded, finalSavedTotal, finalSavedETag)

                        // 1 秒节流：每秒最多回调一次
                        val now = System.currentTimeMillis()
                        // Progress is saved on every chunk, but listeners and the native side hear
                        // at most once per second, so a final chunk inside the window may never be
                        // reported.
                        if (callBackTime == 0L || now - callBackTime > 1000) {
                            callBackTime = now
                            val elapsedMs = System.currentTimeMillis() - start
                            // Speed covers only this connection's bytes since onStart, not the
                            // resumed offset. Example: 2,000,000 bytes in 4000 ms → 500,000 bytes
                            // per second.
                            val speed = if (elapsedMs == 0L) 0f else downloadTotal / (elapsedMs / 1000f)
                            listener?.onProgress(progress, safeDownloaded, finalSavedTotal, speed)
                            if (lastName == "apk") {
                                sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 2, CallInfo(safeDownloaded, finalSavedTotal))
                            }
                        }
                    }

                    override fun onSuccess(success: File) {
                        Log.d(TAG, "onSuccess: ${success.name} / ${success.path}")
                        // Set at once, before the rename coroutine runs, so the success state does
                        // not depend on when the rename finishes.
                        downloadSuccess = true
                        // 在 IO 协程中将 .tmp 重命名为目标文件
                        myViewModel.launchInIOViewModel {
                            success.runCatching {
                                // Only a successful rename notifies the listener and the native
                                // side; a false result is neither reported nor logged.
                                if (renameTo(file)) {
                                    Log.d(TAG, "File renamed successfully")
                                    listener?.onSuccess(file)
                                    if (lastName == "apk") sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 0, null)
                                }
                            }.onFailure { e ->
                                Log.e(TAG, "File rename failed: ${e.message}")
                            }
                        }
                    }

                    override fun onComplete() {
                        // Removing the URL lets the same download be started again; progress is
                        // kept unless downloadSuccess was set.
                        downloadQueue.remove(androidLink)
                        if (downloadSuccess) {
                            DownloadStateHelper.clearProgress(context, androidLink)
                        }
                        Log.d(TAG, "onComplete ${System.currentTimeMillis() - start}ms")
                    }

                    override fun onFailure(error: Throwable?) {
                        Log.e(TAG, "onFailure: $error")
                        // The URL is freed on failure too, so a retry is not rejected as a
                        // duplicate.
                        downloadQueue.remove(androidLink)
                        // 自愈点：捕获 HTTP 416 异常，删除本地错误的 .tmp 缓存，下次从零开始
                        val is416 = error != null && error.toString().contains("HTTP 416")
                        // Detected from the error's text. Deleting ".tmp" and clearing progress
                        // makes the next attempt send no Range header.
                        if (is416) {
                            Log.w(TAG, "HTTP 416 self-healing, restart from 0: ${fileCache.name}")
                            if (fileCache.exists()) fileCache.delete()
                            DownloadStateHelper.clearProgress(context, androidLink)
                        }

                        // 将异常分类为具体的错误类型字符串
                        val errorKey = if (is416) {
                            "RANGE_STATE_ERROR"
                        } else {
                            // This exception is matched by class name, so the check needs no
                            // reference to that class.
                            val errorClass = error?.javaClass?.name
                            // Order matters: every typed exception below except SecurityException,
                            // NullPointerException and JsonSyntaxException is an IOException, so
                            // the general IOException branch must stay after them. A null error
                            // gives UNKNOWN_ERROR.
                            when {
                                errorClass == "retrofit2.adapter.rxjava2.HttpException" -> "HTTP_RESPONSE_ERROR"
                                error is SocketTimeoutException -> "TIMEOUT_ERROR"
                                error is ConnectException -> "CONNECT_ERROR"
                                error is SSLException -> "SSL_ERROR"
                                error is UnknownHostException -> "CONNECT_ERROR"
                                error is ProtocolException -> "HTTP_RESPONSE_ERROR"
                                error is JsonSyntaxException -> "PARSE_ERROR"
                                error is SecurityException -> "SECURITY_ERROR"
                                error is NullPointerException -> "NULL_RESPONSE"
                                error is FileNotFoundException -> "DISK_IO_ERROR"
                                // Example: a message "write failed: ENOSPC (No space left on
                                // device)" gives DISK_SPACE_INSUFFICIENT; other IOExceptions give
                                // NETWORK_ERROR.
                                error is IOException -> if (isDiskSpaceError(error)) "DISK_SPACE_INSUFFICIENT" else "NETWORK_ERROR"
                                else -> "UNKNOWN_ERROR"
                            }
                        }

                        listener?.onFailure(errorKey)
                        if (lastName == "apk") sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 1, null)
                    }
                })
            }
        } else {
            // An already finished file reports success with a null File and never touches the
            // queue.
            listener?.onSuccess(null)
            if (lastName == "apk") sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD, 0, null)
        }
    }

    /**
     * 返回缓存目录中指定 URL 对应的本地 APK 文件句柄。
     */
    fun getApkFile(url: String?): File {
        // Uses the same MD5 naming as the APK download methods; the returned file may not exist
        // yet.
        val md5 = MD5Utils.calculateString(url ?: "")
        return cacheFile.resolve("$md5.apk")
    }

    /**
     * 拉取文件信息（大小 + ETag）用于双重校验判断文件是否更新
     *
     * 使用 HEAD 请求获取 Content-Length 和 ETag：
     * - Content-Length：检测文件大小变化
     * - ETag：检测文件内容变化（即使大小相同）
     */
    private suspend fun fetchFileInfo(androidLink: String): Pair<Long, String?> = withContext(Dispatchers.IO) {
        // Sent with the default OkHttp client settings, without the longer timeouts used for the
        // GET.
        val headRequest = Request.Builder()
            .url(androidLink)
            .head()
            .build()

        try {
            // use() closes the response on every return path.
            okHttpClient.newCall(headRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "fetchFileInfo HTTP ${response.code}, treat as failed")
                    // Any non-2xx status is treated the same as a network failure, returning (0,
                    // null).
                    return@withContext Pair(0L, null)
                }
                // 返回 HTML 页面时视为失败
                val contentType = response.header("Content-Type")?.lowercase() ?: ""
                if (contentType.contains("text/html")) {
                    Log.e(TAG, "fetchFileInfo got HTML page, treat as failed")
                    return@withContext Pair(0L, null)
                }
                // A missing Content-Length gives 0, which startDownload treats as "size unknown".
                val size = response.header("Content-Length")?.toLong() ?: 0L
                // 服务器未返回 ETag 时为 null
                val eTag = response.header("ETag")
                return@withContext Pair(size, eTag)
            }
        } catch (e: IOException) {
            Log.e(TAG, "fetchFileInfo failed: ${e.message}")
            return@withContext Pair(0L, null)
        }
    }

    /**
     * 启动多文件下载中的单个文件下载
     *
     * @param url 下载链接
     * @param targetFile 目标文件
     * @param listener 下载监听器（可选）
     */
    fun startDownloadForMultiFile(url: String, targetFile: File, listener: FileCallBackListener? = null) {
        // Only targetFile.name is used; startDownload writes into cacheFile under that name and
        // dedups by url.
        startDownload(downloadName = targetFile.name, androidLink = url, silent = false, listener = listener)
    }

    /**
     * 启动多补丁文件下载
     *
     * @param patchUrlsList 补丁文件 URL 列表
     * @param targetDir 目标文件夹
     * @param listener 下载监听器（可选）
     * @return Pair<MultiFileDownloadManager, Long> 返回下载管理器和总文件大小
     */
    suspend fun startMultiDownload(
        patchUrlsList: List<String>,
        targetDir: File,
        listener: MultiFileDownloadListener? = null
    ): Pair<MultiFileDownloadManager, Long> {
        // 先停止所有正在运行的下载任务
        cancelAllDownloads()

        // Built before the checks, so even an aborted run returns a manager.
        val multiFileDownloadManager = MultiFileDownloadManager(myViewModel, this)
        // Starts from locally cached PatchInfo; only URLs with no entry are fetched from the
        // network.
        var currentCache = patchInfoFetcher.getCachedPatchInfos(patchUrlsList)
        val missingUrls = patchUrlsList.filter { !currentCache.containsKey(it) }

        if (missingUrls.isNotEmpty()) {
            Log.w(TAG, "Some PatchInfo missing from network: $missingUrls, trying cache...")
            // 对缺失项再次拉取
            val (_, cachedInfo) = patchInfoFetcher.fetchPatchInfos(missingUrls)
            // Merging with + lets freshly fetched entries replace cached ones for the same URL.
            currentCache = currentCache + cachedInfo
        }

        // 仍然缺失则放弃下载
        val stillMissing = patchUrlsList.filter { !currentCache.containsKey(it) }
        // Any URL still without info stops the whole batch: the native side gets 99990/9 and the
        // returned total is 0.
        if (stillMissing.isNotEmpty()) {
            Log.e(TAG, "PatchInfo still missing after retry: ${stillMissing.size}/${patchUrlsList.size}, abort download")
            sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, 9, "PATCH_INFO_FETCH_FAILED")
            return Pair(multiFileDownloadManager, 0L)
        }

        // 计算总大小
        var calculatedTotalSize = 0L
        // The total sums the size of every entry in currentCache.
        currentCache.values.forEach { info ->
            calculatedTotalSize += info.size
        }

        // 执行下载
        Log.d(TAG, "calculatedTotalSize=$calculatedTotalSize")
        var index = 0
        val patchUrlPairs = patchUrlsList.map { partFileName ->
            val url = "$partFileName/${partFileName.substringAfterLast("/")}.zip"
            val fileName = (url.substringAfterLast("/").takeIf { it.isNotEmpty() } ?: "file_${index}.zip")

            index++
            url to fileName
        }

        // Passes the merged PatchInfo map so the manager does not fetch it again.
        multiFileDownloadManager.startMultiFileDownload(patchUrlPairs, targetDir.path, listener, currentCache)

        return Pair(multiFileDownloadManager, calculatedTotalSize)
    }

    /**
     * 预取补丁信息并通知 C++
     *
     * 在下载前预取所有补丁的 PatchInfo，并将总大小回调到 C++
     *
     * @param patchUrlsList 补丁文件 URL 列表
     * @return 总文件大小（字节）
     */
    suspend fun fetchPatchInfos(patchUrlsList: List<String>): Long {
        // The total size, and the map of fetched PatchInfo keyed by URL.
        val (totalSize, patchInfoCache) = patchInfoFetcher.fetchPatchInfos(patchUrlsList)

        // Fewer entries than requested URLs counts as failure; the native side is told and 0 is
        // returned.
        if (patchInfoCache.size < patchUrlsList.size) {
            Log.e(TAG, "PatchInfo incomplete: ${patchInfoCache.size}/${patchUrlsList.size}")
            sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, 9, "PATCH_INFO_FETCH_FAILED")
            return 0L
        }

        // 缓存目录中已有 zip 或 zip.tmp 文件即视为续传
        val isResumeDownload = cacheFile.listFiles()?.any {
            // Only the top level of cacheFile is checked, and any zip or zip.tmp there counts as a
            // resume.
            it.name.endsWith(".zip") || it.name.endsWith(".zip.tmp")
        } ?: false

        Log.d(TAG, "isResume=$isResumeDownload, totalSize=$totalSize")
        // The native side gets the total and the resume flag before any download starts.
        sendToCpp(TotalBytesPayload(DownloadActions._ACTION_DOWNLOAD_PATCH_TOTAL_BYTES, totalSize, isResumeDownload))

        return totalSize
    }

    /**
     * 停止所有下载任务（OkHttp 层 + HttpUtils 层 双层清理）。
     */
    fun cancelAllDownloads() {
        // Cancels every call on the shared client, including HEAD and PatchInfo requests in
        // flight.
        okHttpClient.dispatcher.cancelAll()
        // Reaches the GETs started by startDownload, which were all tagged with TAG.
        HttpUtils.getInstance().cancelRequestByTag(TAG)
        // Cleared right away, so a new start is not rejected while cancelled callbacks are still
        // arriving.
        downloadQueue.clear()
        Log.d(TAG, "All downloads cancelled")
    }

    /**
     * 根据异常信息判断是否为磁盘空间不足。
     */
    fun isDiskSpaceError(e: Throwable): Boolean {
        // A null message is never treated as a disk space error; matching ignores case.
        val msg = e.message?.lowercase() ?: return false
        return msg.contains("enospc") ||
               (msg.contains("no space left"))  ||
               (msg.contains("disk full"))
    }
}
