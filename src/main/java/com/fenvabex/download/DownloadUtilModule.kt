/*
 * Connects native (Unity/C++) action codes to Android download work: downloading and installing an
 * APK, storing patch URLs, measuring sizes, downloading patch archives from several URLs with
 * resume, and moving the extracted files. The lifecycle callbacks must run in order:
 * onApplicationCreate sets applicationContext, then onActivityCreate sets mActivity and
 * downloadUtils. A message that arrives before then reaches an uninitialized lateinit property.
 * Listener callbacks and a once-per-second progress job share the download counters through
 * atomics and volatile flags. Results go back through sendToCpp/sendMessageToCpp: 99992 for bytes,
 * 99991 for extraction count, 99990 for success or error codes.
 */
package com.fenvabex.download

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.gson.Gson
import com.fenvabex.download.apk.DownloadApkService
import com.fenvabex.download.apk.install.InstallRelate
import com.fenvabex.download.bean.PatchPath
import com.fenvabex.download.bean.PatchUrls
import com.fenvabex.download.bean.PatchesBytes
import com.fenvabex.download.bean.PatchesDecompress
import com.fenvabex.download.helper.DownloadStateHelper
import com.fenvabex.download.listener.MultiFileDownloadListener
import com.fenvabex.download.multifile.notifier.MultiFileNotifier
import com.fenvabex.download.multifile.zip.ZipControl
import com.fenvabex.download.utils.sendMessageToCpp
import com.fenvabex.download.utils.sendToCpp
import com.fenvabex.download.viewmodel.MyViewModel
import com.fenvabex.modules.IModule
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.utils.LogUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class DownloadUtilModule : IModule {

    internal val TAG: String = "WJUtils-DownloadUtilModule"
    private val gson = Gson()
    /**
     * Built from a ViewModelStore that only this module holds, so no Activity lifecycle clears it;
     * onActivityDestroy calls reset on it instead.
     */
    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(ViewModelStore(), ViewModelProvider.NewInstanceFactory()).get(
            MyViewModel::class.java
        )
    }
    /**
     * Assigned in onActivityCreate. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity
    /**
     * Assigned in onApplicationCreate. Every other use, including the lazy multiFileNotifier,
     * depends on it being set first.
     */
    private lateinit var applicationContext: Context
    /**
     * Set by action 99999. Read by 99997 to find the APK file and by the 1101 permission result to
     * start the download.
     */
    private var androidLink: String? = null
    /**
     * Set by 99996 or 99995, restored from DownloadStateHelper by 99988, and cleared only after a
     * move succeeds in full.
     */
    private var patchUrls: List<String>? = null
    internal var downloadUtils: DownloadUtils?=null

    // 多文件下载相关变量
    internal var totalFileCount = 0
    /**
     * Increased in onFileDownloaded and passed to the notification with totalFileCount; it is not
     * read anywhere else.
     */
    internal val completedFileCount = AtomicInteger(0)
    /**
     * Bytes downloaded across all files. It starts from the pre-scan of partial files and then
     * grows by per-file deltas.
     */
    internal val totalDownloadedAtomic = AtomicLong(0)
    /**
     * Total patch size from fetchPatchInfos (99996), replaced by startMultiDownload's size when
     * that differs. It feeds the disk check and the 100% report.
     */
    internal val totalSizeAtomic = AtomicLong(0)
    /**
     * Last byte count counted per file order, so each progress callback adds only the new bytes.
     * Example: file 2 reports 300 then 500, which adds 300 and then 200.
     */
    private val orderLastDownloaded = ConcurrentHashMap<Int, Long>()
    /**
     * Set by any download or extraction failure; the progress loop stops when it sees it.
     */
    @Volatile internal var isDownloadCancelled = false
    @Volatile internal var isDownloadCompleted = false  // 标记是否已触发 100% 进度上报
    /**
     * Handle of the progress loop, cancelled before a new download starts and in
     * onActivityDestroy.
     */
    private var progressTimerJob: Job? = null
    
    // 只让报错最早的线程提交给cpp报错信息去cancel,以便多线程避免重复状态通知cpp
    private val downloadErrorReport = AtomicBoolean(false)
    /**
     * Works like downloadErrorReport for extraction errors, so only the first failed archive is
     * reported.
     */
    private val isExtractionErrorReport = AtomicBoolean(false)

    /**
     * Set only by onAllFilesExtracted. Action 99988 moves nothing unless this is set or a move is
     * still pending from an earlier launch.
     */
    @Volatile private var isAllFilesExtracted = false

    /**
     * Destination given to ZipControl.deleteAndMoveFiles; action 99988 overwrites it from
     * PatchPath.
     */
    private var moveDownloadDir: String = "/fenvabex_download/"
    
    // 多文件通知器
    internal val multiFileNotifier by lazy {
        // Lazy so applicationContext is read on first use. onActivityDestroy creates it if no
        // download ever touched it.
        MultiFileNotifier(applicationContext)
    }

    override fun onActivityPause() {
    }

    /**
     *用于C#发送消息获取平台数据以及回调C#，主要通过sendMessageToCpp回调C#
     *action事件ID，params数据
     */
    override fun onReceiveCppMessage(action: Int, params: String?) {
        LogUtils.D("action:$action----------params:$params")
        when (action) {
            // Stores the link even when downloadUtils is still null, so the 1101 permission result
            // can use it later.
            DownloadActions._ACTION_DOWNLOAD -> {
                androidLink = params
                if (androidLink != null && downloadUtils != null) {
                    downloadUtils?.startDownloadService(mActivity, androidLink!!)
                }
            }
            // Parses and saves the URLs, then measures their total size on IO. The size fetch runs
            // even when params is null, using whatever patchUrls already holds.
            DownloadActions._ACTION_DOWNLOAD_PATCH_URLS -> {
                params?.let { config ->
                    val patchUrlsMap = gson.fromJson(config, PatchUrls::class.java)
                    patchUrls = patchUrlsMap.patchUrls
                    patchUrls?.let {
                        // 保存到本地，供下次启动时恢复
                        DownloadStateHelper.savePatchUrls(applicationContext, it)
                    }
                }
                myViewModel.launchInIOViewModel {
                    patchUrls?.let {
                        // A null downloadUtils gives 0, which leaves the disk check requiring only
                        // the fixed 100 MiB margin.
                        val totalSize = downloadUtils?.fetchPatchInfos(it) ?: 0L
                        totalSizeAtomic.set(totalSize)
                    }
                }
            }
            //支持断点续传
            DownloadActions._ACTION_DOWNLOAD_PATCH -> {
                // Starts or resumes the download with the stored URLs. Nothing happens if neither
                // 99996 nor 99995 has provided any.
                myViewModel.launchInIOViewModel {
                    // 开始多文件下载
                    patchUrls?.let { startDownloadWithUrls(it) }
                }
            }

            // Stores the URLs like 99996 but does not fetch sizes, so totalSizeAtomic keeps its
            // earlier value unless startMultiDownload returns a size.
            DownloadActions._ACTION_DOWNLOAD_PATCH_URLS_CHANGE -> {
                params?.let { config ->
                    val patchUrlsMap = gson.fromJson(config, PatchUrls::class.java)
                    patchUrls = patchUrlsMap.patchUrls
                    // 保存到本地，供下次启动时恢复
                    patchUrls?.let {
                        DownloadStateHelper.savePatchUrls(applicationContext, it)
                    }
                }
            }

            // Installs the APK already downloaded for androidLink, on the main dispatcher;
            // runCatching drops any exception from installApk.
            DownloadActions._ACTION_INSTALL_APK -> {
                androidLink?.let { link ->
                    val file = downloadUtils?.getApkFile(link)
                    if (file != null && file.exists()) {
                        Log.d(TAG, "Starting installation: ${file.path}")
                        myViewModel.launchInMainViewModel {
                            runCatching {
                                InstallRelate.installApk(mActivity, file)
                            }
                        }
                    } else {
                        Log.e(TAG, "APK File does not exits:${file?.path}")
                    }
                } ?: Log.e(TAG, "androidLink is null, check unity params")
            }
            // params is the link to measure. The size comes back under the same action with code
            // 0, and a null size is sent as the text "null"; a link that cannot be asked gets code 1.
            DownloadActions._ACTION_DOWNLOAD_APK_SIZE -> {
                myViewModel.launchInIOViewModel {
                    if (params == null) return@launchInIOViewModel
                    try {
                        val size = downloadUtils?.getApkSize(params)
                        sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_APK_SIZE,0,size.toString())
                    }catch (e:Throwable){
                        Log.d(TAG, "Failed to obtain the APK size:$e")
                        sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_APK_SIZE,1,null)
                    }
                }
            }

            DownloadActions._ACTION_GET_PATCH_ASSETS -> {
                if (params == null) return
                moveDownloadDir = gson.fromJson(params, PatchPath::class.java).patchPath
                // True when a previous launch started a move and never confirmed it, so the move
                // is retried even if this session extracted nothing.
                val movePending = DownloadStateHelper.isMovePending(applicationContext)
                if (!isAllFilesExtracted && !movePending) {
                    Log.w(TAG, "Files not fully downloaded/extracted yet,skip deleteAndMoveFiles")
                    return
                }
                val sourceDir = File(mActivity.filesDir, "/fenvabex_download/")
                if (!sourceDir.exists()) {
                    // With no source directory there is nothing to move, so the pending flag is
                    // cleared to stop retries on later launches.
                    DownloadStateHelper.setMovePending(applicationContext, false)
                    Log.e(TAG, "Source directory does not exist, clear movePending")
                    return
                }
                // 确保 patchUrls 已恢复
                if (patchUrls == null) {
                    // After a restart the URLs exist only in storage; without them
                    // deleteAndMoveFiles has no merge order.
                    patchUrls = DownloadStateHelper.getPatchUrls(applicationContext)
                    Log.d(TAG, "Restored patchUrls from local: size=${patchUrls?.size}")
                }
                val localPatchUrls = patchUrls
                if (localPatchUrls.isNullOrEmpty()) {
                    Log.e(TAG, "patchUrls is empty, cannot decide merge order, please checking data")
                    return
                }

                Log.d(TAG, "Start move, movePending=$movePending, urls=${localPatchUrls.size}")
                // Blocks the calling thread until the whole move finishes, so the native side gets
                // control back only afterwards.
                runBlocking {
                    val result = runCatching {
                        // Marked pending before moving, so a crash partway through leaves the flag
                        // set and the next launch retries with movePending true.
                        DownloadStateHelper.setMovePending(applicationContext, true)
                        val (movedCount, failCount) = ZipControl.deleteAndMoveFiles(
                            mActivity,
                            sourceDir,
                            moveDownloadDir,
                            localPatchUrls,
                            movePending
                        )
                        // Success needs every URL moved and no failures. Example: 5 URLs with
                        // moved=4 keeps the flag and the URLs for a retry.
                        if (failCount > 0 || movedCount != localPatchUrls.size) {
                            Log.e(TAG, "Move incomplete: moved=$movedCount, failed=$failCount, retry on next launch")
                            return@runCatching
                        }

                        // The flag and the saved URLs are cleared only after a full success, so a
                        // retry always has the same list to work from.
                        DownloadStateHelper.setMovePending(applicationContext, false)
                        DownloadStateHelper.clearPatchUrls(applicationContext)
                        patchUrls = null
                        Log.d(TAG, "deleteAndMoveFiles completed, moved=$movedCount")
                    }
                    // Exceptions are only logged; if the throw came after setMovePending(true),
                    // the flag stays set for the next launch.
                    result.exceptionOrNull()?.let {
                       Log.e(TAG, "deleteAndMoveFiles failed:${it.message}")
                    }
                }
            }
        }
    }

    /**
     * 获取当前Activity实例并初始化下载工具
     */
    override fun onActivityCreate() {
        mActivity = ModuleProvider.get().activity
        // DownloadUtils.init uses applicationContext, so onApplicationCreate must already have
        // run.
        downloadUtils = DownloadUtils.init(applicationContext, myViewModel)
    }

    override fun onActivityDestroy() {
        // 停止通知服务
        val serviceIntent = Intent(applicationContext, DownloadApkService::class.java)
        // Stops the APK download notification service; the multi-file service is stopped
        // separately on the next step.
        applicationContext.stopService(serviceIntent)

        // 停止多文件通知服务
        multiFileNotifier.stopService()
        
        // 取消进度上报并重置ViewModel
        progressTimerJob?.cancel()
        progressTimerJob = null
        // Resets the module's own ViewModel, because no lifecycle owner clears its store.
        myViewModel.reset()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        when (requestCode) {
            1101 -> {
                // An empty or null grant array does nothing, so no download starts on that result.
                if (grantResults?.isNotEmpty() == true) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (androidLink != null && downloadUtils != null) {
                            // Permission granted: the download runs through the notification
                            // service.
                            downloadUtils?.startDownloadService(mActivity, androidLink!!)
                        }
                    } else {
                        // 權限被拒絕 - 仍嘗試下載（但不顯示通知）
                        Log.d(TAG, "The notification permission has been rejected,download without notification")
                        if (androidLink != null && downloadUtils != null) {
                            // Permission denied: downloads directly with a null second argument,
                            // without the service.
                            downloadUtils?.startDownloadApk(androidLink!!, null)
                        } else {
                            Log.e(TAG, "androidLink is null, cannot start download after permission denied")
                        }
                    }
                }
            }
        }
    }

    override fun onApplicationCreate() {
        applicationContext = ModuleProvider.get().application.applicationContext
    }

    /**
     * 开始多文件下载
     *
     * 流程：
     * 1. 磁盘容量检测，空间不足时通知Unity并返回，不开启下载
     * 2. 预扫描已部分下载的文件大小
     * 3. 开始下载所有文件（多线程），并定时上报进度
     */
    private suspend fun startDownloadWithUrls(allUrls: List<String>) {
        // Must run on a coroutine; action 99993 calls it from launchInIOViewModel.
        Log.d(TAG, "allUrls=$allUrls")

        // 【关键】清理上一次的进度上报 Job，防止重复上报
        progressTimerJob?.cancel()
        // Cancelled first so a previous loop cannot keep reporting alongside the new one.
        progressTimerJob = null

        val sourceDir = File(mActivity.filesDir, "/fenvabex_download/")
        if (!sourceDir.exists()) {
            sourceDir.mkdirs()
        }

        // 重置原子计数器和报错标记
        totalDownloadedAtomic.set(0)
        // All counters and flags are reset so a second run does not add onto the first run's
        // totals or stay blocked by its error flags.
        orderLastDownloaded.clear()
        completedFileCount.set(0)
        totalFileCount = allUrls.size
        downloadErrorReport.set(false)
        isExtractionErrorReport.set(false)
        isDownloadCancelled = false
        isDownloadCompleted = false
        isAllFilesExtracted = false

        // 磁盘空间检测
        val requiredSpace = totalSizeAtomic.get() * 3 + 100 * 1024 * 1024
        if (requiredSpace > 0) {
            val availableSpace = sourceDir.usableSpace
            if (availableSpace < requiredSpace) {
                Log.e(TAG, "Insufficient disk space: available=$availableSpace, required=$requiredSpace")
                // Sends code 22, the same code as a disk-space failure during download, and
                // returns before any download starts.
                sendMessageToCpp(
                    DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS,
                    22,
                    "DISK_SPACE_INSUFFICIENT"
                )
                return
            }
            Log.d(TAG, "Disk space check passed: available=$availableSpace, required=$requiredSpace")
        }

        // 【关键】预扫描已存在的部分文件大小，避免断点续传后进度从 0 开始
        val preScannedSize = ZipControl.preCalculateDownloadedSize(allUrls, sourceDir, orderLastDownloaded)
        totalDownloadedAtomic.set(preScannedSize)
        Log.d(TAG, "Pre-scanned downloaded size: $preScannedSize")

        multiFileNotifier.startNotificationService()

        // 启动多文件下载
        val result = downloadUtils?.startMultiDownload(
            patchUrlsList = allUrls,
            targetDir = sourceDir,
            listener = object : MultiFileDownloadListener {
                override fun onAllDownloadsStarted(totalFiles: Int) {
                    // Replaces the URL count with the count reported by the downloader.
                    totalFileCount = totalFiles
                }

                override fun onPartialFileDetected(order: Int, fileName: String, downloadedSize: Long) {
                    // 预扫描阶段已处理过同一个文件，这里直接跳过
                    if (orderLastDownloaded.containsKey(order)) {
                        Log.d(TAG, "Partial file already pre-scanned: $fileName, skip")
                        return
                    }
                    totalDownloadedAtomic.addAndGet(downloadedSize)
                    orderLastDownloaded[order] = downloadedSize
                    Log.d(TAG, "Partial file detected: $fileName, size=$downloadedSize, total=${totalDownloadedAtomic.get()}")
                }

                override fun onFileProgress(order: Int, fileName: String, progress: Int, downloadedSize: Long, totalSize: Long, speed: Float) {
                    val lastRecorded = orderLastDownloaded[order] ?: 0L
                    // Only growth is counted. If a file's size drops, the total stays the same and
                    // the stored value stays higher until new progress passes it.
                    val delta = downloadedSize - lastRecorded
                    if (delta > 0) {
                        totalDownloadedAtomic.addAndGet(delta)
                        orderLastDownloaded[order] = downloadedSize
                    }
                }

                override fun onFileDownloaded(order: Int, fileName: String, file: File) {
                    val fileSize = file.length()
                    val lastRecorded = orderLastDownloaded[order] ?: 0L
                    // Uses the real file length for the last delta. The stored value is updated
                    // even when the delta is not positive.
                    val delta = fileSize - lastRecorded
                    if (delta > 0) {
                        totalDownloadedAtomic.addAndGet(delta)
                    }
                    orderLastDownloaded[order] = fileSize
                    completedFileCount.incrementAndGet()
                }

                override fun onFileDownloadFailed(order: Int, fileName: String, error: String) {
                    Log.w(TAG, "File download failed: order=$order, file=$fileName, error=$error")
                    multiFileNotifier.notifyDownloadError(error)
                    // Stops the progress loop for the whole batch, even when other files are still
                    // downloading.
                    isDownloadCancelled = true

                    val errorCode = when (error) {
                        "NETWORK_ERROR" -> 1
                        "SSL_ERROR" -> 2
                        "TIMEOUT_ERROR" -> 3
                        "CONNECT_ERROR" -> 4
                        "TASK IS RUNNING" -> 5
                        "HTTP_RESPONSE_ERROR" -> 10
                        "PARSE_ERROR" -> 11
                        "DISK_IO_ERROR" -> 12
                        "SECURITY_ERROR" -> 13
                        "NULL_RESPONSE" -> 14
                        "RANGE_STATE_ERROR" -> 15
                        "DISK_SPACE_INSUFFICIENT" -> 22
                        else ->
                            when {
                                // Messages starting with LAUNCH_DOWNLOAD_TASK map to 6; any other
                                // unknown text maps to -10086.
                                error.startsWith("LAUNCH_DOWNLOAD_TASK") -> 6
                                else -> -10086
                            }
                    }

                    // Only the first failing file reaches the native side with code 99990; later
                    // failures are only logged.
                    if (downloadErrorReport.compareAndSet(false, true)) {
                        sendMessageToCpp(
                            DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS,
                            errorCode,
                            error
                        )
                        Log.d(TAG, "Reported error to Unity: code=$errorCode, error=$error")
                    } else {
                        Log.d(TAG, "Download error already reported, skip: $fileName")
                    }
                }

                override fun onAllDownloadsCompleted(outputDir: File) {
                    // 固定最终进度为 100%，避免上报误差或负值
                    totalDownloadedAtomic.set(totalSizeAtomic.get())
                    // Stops the progress loop, so no message with an older byte count can follow
                    // the 100% message.
                    isDownloadCompleted = true  // 标记已触发 100%，阻止进度定时器重复上报
                    sendToCpp(
                        PatchesBytes(
                            DownloadActions._ACTION_DOWNLOAD_PATCH_PROGRESS,
                            totalSizeAtomic.get(),
                            totalSizeAtomic.get()
                        )
                    )
                    Log.d(TAG, "All files downloaded, sent 100% progress to Unity")
                    multiFileNotifier.notifyDownloadComplete()
                }

                override fun onAllFilesVerified(allValid: Boolean) {}
                override fun onFileVerified(fileName: String, isValid: Boolean) {}

                override fun onExtractionStarted(current: Int, total: Int, fileName: String) {}
                override fun onFileExtracted(current: Int, total: Int, fileName: String) {
                    // Sends the count of extracted archives and the total on action 99991.
                    sendToCpp(
                        PatchesDecompress(
                            DownloadActions._ACTION_DECOMPRESS_PATCH_PROGRESS,
                            current,
                            total
                        )
                    )
                }
                override fun onExtractionFailed(order: Int, fileName: String, error: String) {
                    if (isExtractionErrorReport.compareAndSet(false, true)) {
                        // Stops the progress loop. The failed archive is deleted on IO so the next
                        // attempt downloads it again.
                        isDownloadCancelled = true

                        // 删除下载的ZIP文件
                        myViewModel.launchInIOViewModel {
                            val sourceDir = File(mActivity.filesDir, "/fenvabex_download/")
                            val zipFile = File(sourceDir, fileName)
                            ZipControl.deleteZipFile(zipFile, fileName)
                        }

                        val errorCode = when (error) {
                            "DISK_SPACE_INSUFFICIENT" -> 22
                            "MD5 verification failed" -> 7
                            "EXTRACT_CORRUPT_ZIP" -> 9
                            "Extraction failed" -> 8
                            "EXTRACT_DISK_IO_ERROR" -> 12
                            "EXTRACT_SECURITY_ERROR" -> 13
                            else -> -10087
                        }
                        sendMessageToCpp(
                            DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS,
                            errorCode,
                            error
                        )
                        Log.d(TAG, "Reported extraction error to Unity: code=$errorCode, error=$error")
                    } else {
                        Log.d(TAG, "Extraction error already reported, skip: $fileName")
                    }
                }

                override fun onAllFilesExtracted() {
                    isAllFilesExtracted = true
                    // Code 0 with no text on 99990 signals success; it also sets
                    // isAllFilesExtracted, which allows 99988 to move the files.
                    sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, 0, null)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Download error: $error")
                    // Only updates the notification. This error does not stop the progress loop or
                    // reach the native side.
                    multiFileNotifier.notifyDownloadError(error)
                }
            }
        )

        // 如果 startMultiDownload 返回了有效的总大小，优先使用该总大小
        val actualTotalSize = result?.second ?: 0L
        if (actualTotalSize > 0L && actualTotalSize != totalSizeAtomic.get()) {
            totalSizeAtomic.set(actualTotalSize)
            Log.d(TAG, "Updated totalSizeAtomic from startMultiDownload: $actualTotalSize")
        }

        // Waits one second, then checks once per second. It reports only when the byte count has
        // changed, and exits on cancel, on completion, or when the count reaches the total.
        progressTimerJob = myViewModel.launchInIOViewModel {
            var lastTotalDownloaded = -1L
            delay(1000)
            while (true) {
                if (isDownloadCancelled || isDownloadCompleted) {
                    break
                }
                val currentTotal = totalDownloadedAtomic.get()
                val totalSize = totalSizeAtomic.get()

                if (currentTotal != lastTotalDownloaded) {
                    // Nothing is reported while either value is 0, so the native side never gets a
                    // progress message with zero or unknown size.
                    if (totalSize > 0 && currentTotal > 0) {
                        // 仅在总大小有效且所有文件尚未完成时上报进度
                        if (totalSize == currentTotal) {
                            // 已完成所有文件，由 onAllDownloadsCompleted 负责上报 100%，跳过定时器
                            break
                        }
                        sendToCpp(
                            PatchesBytes(
                                DownloadActions._ACTION_DOWNLOAD_PATCH_PROGRESS,
                                currentTotal,
                                totalSize
                            )
                        )
                        // The notification gets the same values plus the file counts, so both stay
                        // in step.
                        multiFileNotifier.updateNotificationProgress(currentTotal, totalSize, totalFileCount, completedFileCount.get())
                    }
                    Log.d(TAG, "totalDownloaded:$currentTotal" + "totalSize:$totalSize")
                    lastTotalDownloaded = currentTotal
                }
                delay(1000)
            }
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {

    }

    fun attachBaseContext(base: Context) {


    }

    override fun onActivityResume() {
        
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onReceiveCppMessageAndReturn(action: Int, params: String?): String? {
        // No action returns data; every reply goes through sendMessageToCpp or sendToCpp instead.
        return null
    }

    override fun onRestart() {

    }

    override fun onNewIntent(intent: Intent?) {

    }

    override fun onTerminate() {

    }
}
