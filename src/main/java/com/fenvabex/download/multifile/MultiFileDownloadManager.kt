/*
 * Downloads a list of files in parallel into one directory, then checks each file's MD5 against a
 * cached patch entry and unpacks supported archives next to it, reporting every stage to an
 * optional listener. startMultiFileDownload resets the shared counters and launches one coroutine
 * per file. Each coroutine runs launchDownloadTask, then either handleDownloadResult or the
 * already-exists branch, and then verifyAndExtractSingleFile. The atomic counters and state maps
 * are shared by all those coroutines, and each "all done" callback fires from whichever task
 * brings a counter up to totalFiles. Any failure sets the shared cancel flag, so tasks still
 * waiting for a semaphore permit return without downloading.
 */
package com.fenvabex.download.multifile

import android.util.Log
import com.fenvabex.download.DownloadUtils
import com.fenvabex.download.bean.PatchInfo
import com.fenvabex.download.listener.FileCallBackListener
import com.fenvabex.download.listener.MultiFileDownloadListener
import com.fenvabex.download.multifile.zip.ZipControl
import com.fenvabex.download.utils.MD5Utils
import com.fenvabex.download.viewmodel.MyViewModel
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 *  多文件下载管理器
 *  - 支持多文件并行下载
 *  - 支持进度回调
 *  - 解压前MD5校验优化
 */
class MultiFileDownloadManager(
    private val myViewModel: MyViewModel,
    private val downloadUtils: DownloadUtils
) {

    companion object {
        private const val TAG = "WJUtils-MultiFileDownloadManager"

        // 默认最大并行下载数量
        private const val DEFAULT_MAX_CONCURRENT_DOWNLOADS = 8
    }

    // 下载任务数据类
    data class DownloadTask(
        val id: String,
        val url: String,
        val fileName: String,
        val saveFile: File,
        val order: Int,

        )

    // 下载状态枚举
    enum class DownloadState {
        /**
         * EXTRACTING and EXTRACTED follow COMPLETED only for files whose MD5 check passed. A
         * failed check moves the task to FAILED, while a failed extraction leaves it at
         * EXTRACTING.
         */
        PENDING, DOWNLOADING, COMPLETED, FAILED, EXTRACTING, EXTRACTED
    }

    // 下载状态跟踪
    private val downloadStates = ConcurrentHashMap<String, DownloadState>()
    /**
     * Keyed by the task's order as a string, not by task id. Each value holds (downloadedSize,
     * totalSize) from the latest progress callback.
     */
    private val downloadProgress = ConcurrentHashMap<String, Pair<Long, Long>>()

    // 并发控制
    private val semaphore = Semaphore(DEFAULT_MAX_CONCURRENT_DOWNLOADS)
    /**
     * Serialises the state updates to downloadStates with each other; the counters beside it are
     * atomics and are not taken under this lock.
     */
    private val mutex = Mutex()

    /**
     * Makes onAllDownloadsCompleted fire at most once per run, even if two tasks both see the
     * final completed count.
     */
    private val hasNotifiedAllDownloadsCompleted = AtomicBoolean(false)

    // 总任务数
    var totalFiles = 0

    // 取消下载标志
    private val downloadsCancelled = AtomicBoolean(false)

    // 完成计数（用于统计）
    private val completedCount = AtomicInteger(0)
    private val failedCount = AtomicInteger(0)

    // 补丁信息缓存（用于解压前MD5校验）
    private var patchInfosCache: Map<String, PatchInfo> = emptyMap()

    // 解压计数
    private val extractedCount = AtomicInteger(0)
    /**
     * verifiedCount counts every file that went through the MD5 step, pass or fail, and
     * verifiedSuccessCount counts only the passes. Together they decide when onAllFilesVerified
     * fires and with which flag.
     */
    private val verifiedCount = AtomicInteger(0)
    private val verifiedSuccessCount = AtomicInteger(0)

    /**
     * 开始下载多个文件
     */
    fun startMultiFileDownload(
        fileList: List<Pair<String, String>>, // List of Pair(url, fileName)
        targetDir: String,
        listener: MultiFileDownloadListener? = null,
        patchInfos: Map<String, PatchInfo>
    ) {

        // 在方法开始时就缓存 patchInfos
        patchInfosCache = patchInfos

        // Cleared before the coroutine starts, so a flag left set by an earlier failed run does
        // not make the new tasks skip themselves.
        downloadsCancelled.set(false)

        // 使用全局的 myViewModel 连续执行
        myViewModel.launchInIOViewModel {
            // An exception that escapes the setup or the join below is reported once through
            // onError. Failures inside a single task are handled in launchDownloadTask instead.
            try {
                val saveDirFile = File(targetDir)
                if (!saveDirFile.exists()) {
                    saveDirFile.mkdirs()
                }

                // 重置状态
                totalFiles = fileList.size
                // All counters are reset inside the coroutine before any task is launched, so
                // every task sees this run's totalFiles and zeroed counts.
                completedCount.set(0)
                failedCount.set(0)
                extractedCount.set(0)

                verifiedCount.set(0)
                verifiedSuccessCount.set(0)
                downloadStates.clear()
                downloadProgress.clear()

                hasNotifiedAllDownloadsCompleted.set(false)


                Log.d(TAG, "🎬 Start downloading multiple files. Total number: $totalFiles")
                listener?.onAllDownloadsStarted(fileList.size)

                val downloadJobs = mutableListOf<Job>()

                // 为每个文件创建下载任务
                fileList.forEachIndexed { index, (url, fileName) ->


                    val taskId = "${System.nanoTime()}_$index"
                    // Each file is saved directly under targetDir by its given name, so two
                    // entries with the same fileName map to the same File.
                    val saveFile = File(saveDirFile, fileName)


                    val task = DownloadTask(
                        taskId, url, fileName, saveFile, index
                    )

                    // Task ids combine nanoTime with the list index, so entries stay distinct keys
                    // in downloadStates even when their names repeat.
                    downloadStates[taskId] = DownloadState.PENDING
                    // Each file gets its own coroutine, but at most
                    // DEFAULT_MAX_CONCURRENT_DOWNLOADS (8) get past the semaphore at once. With 20
                    // files, 12 wait for permits.
                    val job = myViewModel.launchInIOViewModel {
                        launchDownloadTask(task, listener)
                    }
                    downloadJobs.add(job)
                }

                // 等待所有下载任务完成
                Log.d(TAG, "⌛️ Wait for ${downloadJobs.size} download tasks to complete...")

                // Suspends until every task coroutine has finished, including its verification and
                // extraction, so the statistics read below are final for this run.
                downloadJobs.joinAll()


                // 验证下载结果
                val finalCompleted = completedCount.get()
                val finalFailed = failedCount.get()

                Log.d(
                    TAG,
                    "📊 Download Statistics - Success: $finalCompleted, Failure: $finalFailed, Total: $totalFiles"
                )

                // A task that returned early on the cancel flag counts as neither completed nor
                // failed. For example, after one failure among 5 files the sum can fall short of
                // 5, and the mismatch error is reported instead of the failure count.
                if (finalCompleted + finalFailed == totalFiles) {
                    if (finalFailed == 0) {
                        Log.d(TAG, "✓ All files have been downloaded successfully")
                        // 成功回调已在 checkAllDownloadsCompleted 中处理
                    } else {
                        val error = "✗ Some files failed to download: $finalFailed/$totalFiles"
                        Log.e(TAG, error)
                        listener?.onError(error)
                    }
                } else {
                    val error =
                        "⚠ Task count mismatch: Success $finalCompleted + failure $finalFailed ≠ total $totalFiles"
                    Log.e(TAG, error)
                    listener?.onError(error)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Multi-file download failed", e)
                listener?.onError(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * 启动单个下载任务
     */
    private suspend fun launchDownloadTask(
        task: DownloadTask, listener: MultiFileDownloadListener?
    ) {
        // The whole task, covering download, verification and extraction, runs while holding one
        // semaphore permit.
        withContext(Dispatchers.IO) {
            try {
                // acquire sits outside the inner try, so the finally below releases only a permit
                // that was actually taken.
                semaphore.acquire()

                try {
                    // Checked after the permit is granted, so tasks queued behind a failed one
                    // stop here without downloading. They change no counter and stay PENDING.
                    if (downloadsCancelled.get()) {
                        Log.d(TAG, "Download task cancelled: ${task.fileName}")
                        return@withContext
                    }

                    // 标记为下载中
                    mutex.withLock { downloadStates[task.id] = DownloadState.DOWNLOADING }
                    Log.d(TAG, "Start the download task: ${task.order} - ${task.fileName}")


                    // 检查是否已存在且有效（但先验证MD5）
                    if (!task.saveFile.exists()) {

                        // 检查是否有部分下载文件（.tmp）
                        val partialFile = File(task.saveFile.path + ".tmp")
                        // A leftover .tmp file beside the target is only reported to the listener;
                        // this class neither deletes nor reads it.
                        if (partialFile.exists()) {
                            val partialSize = partialFile.length()
                            Log.d(TAG, "Partial download detected: ${task.fileName}.tmp, size=$partialSize")
                            listener?.onPartialFileDetected(task.order, task.fileName, partialSize)
                        }

                        // 使用 CompletableDeferred 包装回调
                        val downloadResult = CompletableDeferred<Boolean>()
                        // Keeps onSuccess and onFailure from completing the deferred more than
                        // once, or from sending a second failure callback, if the downloader
                        // reports twice.
                        var isDownloadCompleted = false // 标记是否已收到下载结果

                        // The callback object bridges the listener-style downloader to this
                        // coroutine, which suspends on downloadResult.await() until one of the
                        // result callbacks fires.
                        downloadUtils.startDownloadForMultiFile(task.url, task.saveFile, object : FileCallBackListener {
                            override fun onProgress(
                                progress: Int,
                                downloadedSize: Long,
                                totalSize: Long,
                                speed: Float
                            ) {
                                // 更新进度跟踪
                                downloadProgress[task.order.toString()] = Pair(downloadedSize, totalSize)

                                // 直接在onProgress中回调给Unity
                                listener?.onFileProgress(
                                    task.order,
                                    task.fileName,
                                    progress,
                                    downloadedSize,
                                    totalSize,
                                    speed
                                )
                            }

                            override fun onSuccess(file: File?) {
                                if (!isDownloadCompleted) {
                                    isDownloadCompleted = true
                                    downloadResult.complete(true)
                                    Log.d(TAG, "Download onSuccess:${task.fileName}")
                                }
                            }

                            override fun onFailure(error: String) {
                                if (!isDownloadCompleted) {
                                    isDownloadCompleted = true
                                    downloadResult.complete(false)
                                    listener?.onFileDownloadFailed(task.order, task.fileName, error)
                                    Log.d(TAG, "Download failure:${error}")
                                }
                            }
                        }
                        )

                        val downloadSuccess = try {
                            // Any exception thrown while waiting becomes a false result, so the
                            // task still reaches handleDownloadResult and is counted as failed.
                            downloadResult.await()
                        } catch (e: Exception) {
                            Log.e(TAG, "The download result is abnormal while waiting: ${task.fileName}", e)
                            // 即使等待失败，也要记录任务状态
                            false
                        }

                        // 根据下载结果处理
                        handleDownloadResult(task, downloadSuccess, listener)
                    } else {

                        // A file already at the final path counts as downloaded without any size
                        // check; its MD5 is checked right after, in verifyAndExtractSingleFile.
                        Log.d(TAG, "File already exists: ${task.fileName}")
                        mutex.withLock {
                            downloadStates[task.id] =
                                DownloadState.COMPLETED
                        }
                        val currentCompleted = completedCount.incrementAndGet()
                        listener?.onFileDownloaded(task.order, task.fileName, task.saveFile)

                        // 检查是否所有文件都已完成（包括已存在的文件）
                        checkAllDownloadsCompleted(currentCompleted, task, listener)

                        // 文件已存在，直接开始验证流程，避免重复逻辑
                        val verificationResult = verifyAndExtractSingleFile(task, listener)
                        if (!verificationResult) {
                            Log.e(TAG, "✗ The local file verify failed: ${task.fileName}")
                            // A bad local file stops queued tasks the same way a failed download
                            // does. The file itself is left in place.
                            downloadsCancelled.set(true)
                        }
                    }

                } finally {
                    // Released on the early cancel return and on exceptions too, so a failing task
                    // never keeps its permit.
                    semaphore.release()
                }

            } catch (e: Exception) {
                // Reached for exceptions thrown anywhere in the task, including from listener
                // callbacks. The error text is prefixed with LAUNCH_DOWNLOAD_TASK+ to mark this
                // path.
                mutex.withLock { downloadStates[task.id] = DownloadState.FAILED }
                failedCount.incrementAndGet()

                Log.e(TAG, "Download task failed: ${task.fileName}", e)
                listener?.onFileDownloadFailed(
                    task.order, task.fileName, "LAUNCH_DOWNLOAD_TASK+" + (e.message ?: "Unknown error")
                )
                downloadsCancelled.set(true)
            }
        }
    }

    /**
     * 处理下载结果回调
     */
    private suspend fun handleDownloadResult(
        task: DownloadTask, downloadSuccess: Boolean, listener: MultiFileDownloadListener?
    ) {
        // For failures the downloader reported, onFileDownloadFailed was already sent from
        // onFailure, so only the state, the counter and the cancel flag are updated here.
        if (!downloadSuccess) {
            mutex.withLock { downloadStates[task.id] = DownloadState.FAILED }
            failedCount.incrementAndGet()

            Log.e(TAG, "✗ The file download failed: ${task.fileName}")
            downloadsCancelled.set(true)
            return
        }

        // 标记为完成
        mutex.withLock { downloadStates[task.id] = DownloadState.COMPLETED }
        // Completion is counted before verification, so onAllDownloadsCompleted can fire while
        // files are still being verified and extracted.
        val currentCompleted = completedCount.incrementAndGet()

        // 直接回调给Unity
        listener?.onFileDownloaded(task.order, task.fileName, task.saveFile)

        // 检查是否所有文件都已完成
        checkAllDownloadsCompleted(currentCompleted, task, listener)

        // 验证和解压
        val verificationResult = verifyAndExtractSingleFile(task, listener)

        if (verificationResult) {
            Log.d(TAG, "✓ The file download and verify complete: ${task.fileName}")
        } else {
            Log.e(TAG, "✗ The file verify failed: ${task.fileName}")
            downloadsCancelled.set(true)
        }
    }

    /**
     * 检查是否所有下载都已完成
     */
    private fun checkAllDownloadsCompleted(
        currentCompleted: Int, task: DownloadTask, listener: MultiFileDownloadListener?
    ) {
        // Fires only on a run with no failures so far. With 3 files, the task whose increment
        // returns 3 sends the callback, provided failedCount is still 0 at that moment.
        if (currentCompleted == totalFiles && failedCount.get() == 0) {
            if (hasNotifiedAllDownloadsCompleted.compareAndSet(false, true)) {
                // Uses the parent of the triggering task's file, which is targetDir for every
                // task. The fallback to the file itself applies only when it has no parent.
                val saveDir = task.saveFile.parentFile ?: task.saveFile

                Log.d(TAG, "✓ All downloads completed, send unity callback before extraction")

                listener?.onAllDownloadsCompleted(saveDir)
            }
        }
    }

    /**
     * 验证并解压单个文件
     * @return true=成功, false=失败（将触发全局 downloadsCancelled）
     */
    private suspend fun verifyAndExtractSingleFile(
        task: DownloadTask,
        listener: MultiFileDownloadListener?
    ): Boolean {
        return withContext(Dispatchers.IO) {
        val isValid: Boolean
        val saveFile = task.saveFile

        // Patch entries are looked up by the URL with its last path segment removed. For example,
        // a/b/pack.zip gives a/b, so all files under one URL directory share a single PatchInfo.
        val url = task.url.substringBeforeLast("/")
        // MD5校验
        val patchInfo = patchInfosCache[url]
        // A missing patch entry or a missing file counts as a failed check, not a skipped one.
        if (patchInfo != null && saveFile.exists()) {
            val calculatedMd5 = MD5Utils.calculate(saveFile)
            // The comparison ignores case, so an upper-case expected hash still matches a
            // lower-case computed one.
            isValid = calculatedMd5.equals(patchInfo.md5, true)
            Log.d(TAG, "Verify ${task.fileName}: expected=${patchInfo.md5}, actual=$calculatedMd5, valid=$isValid")
            listener?.onFileVerified(task.fileName, isValid)
        } else {
            Log.w(TAG, "Non-verified ${task.fileName}: patchInfo=${patchInfo != null}, exists=${saveFile.exists()}")
            listener?.onFileVerified(task.fileName, false)
            isValid = false
        }

        // 统计验证结果
        // A pass is counted before the file is, so the task that counts the last file sees it.
        if (isValid) {
            verifiedSuccessCount.incrementAndGet()
        }
        val currentVerifyCount = verifiedCount.incrementAndGet()

        // 检查所有文件验证完成
        if (currentVerifyCount == totalFiles) {
            // Sent by the task whose increment reaches totalFiles. allValid is false if any file
            // failed; for example, 4 verified with 3 passes gives false.
            val allValid = verifiedSuccessCount.get() == totalFiles
            Log.d(TAG, "✓ All files verified, allValid=$allValid")
            listener?.onAllFilesVerified(allValid)
        }

        // A failed check returns here without extracting, and the caller then sets the cancel
        // flag.
        if (!isValid) {
            Log.e(TAG, "✗ MD5 verification failed: ${task.fileName}")
            mutex.withLock { downloadStates[task.id] = DownloadState.FAILED }
            listener?.onExtractionFailed(task.order, task.fileName, "MD5 verification failed")
            return@withContext false
        }

        // 解压
        mutex.withLock { downloadStates[task.id] = DownloadState.EXTRACTING }
        // Read before the increment further down, so it is the 1-based position this file would
        // take among the extractions.
        val currentExtractCount = extractedCount.get() + 1
        // Archives unpack into a sibling directory named after the file minus its last extension.
        // So pack.zip goes to pack, and data.tar.gz would go to data.tar.
        val saveDir = File(saveFile.parent, saveFile.nameWithoutExtension)
        // .done is written only after a successful extraction, and it marks the directory as
        // complete for later runs.
        val doneFile = File(saveDir, ".done")

        // 检查是否已解压完成（目录存在且有 .done 标记）
        val alreadyExtracted = saveDir.exists() && saveDir.isDirectory && doneFile.exists()

        // 目录存在但没有 .done，说明上次解压不完整，删除重解压
        if (saveDir.isDirectory && !doneFile.exists()) {
            Log.w(TAG, "Incomplete extraction detected, deleting: ${saveDir.name}")
            // Deleting first makes a half-written directory from an interrupted run get rebuilt
            // from scratch instead of being treated as finished.
            saveDir.deleteRecursively()
        }

        listener?.onExtractionStarted(currentExtractCount, totalFiles, task.fileName)

        // Set only by the catch below, to a short code for disk-space, security or I/O failures.
        // Other failures fall back to the generic text.
        var errorType: String? = null
        val success = when {
            alreadyExtracted -> {
                Log.d(TAG, "Skip extracted directory: ${saveDir.name}")
                true
            }
            // Files that ZipControl does not recognise as archives are not extracted but still
            // count as extracted.
            ZipControl.isSupportedArchive(saveFile) -> {
                try {
                    ZipControl.extract(saveFile, saveDir)
                } catch (e: Throwable) {
                    Log.e(TAG, "Extraction error: ${saveFile.name}", e)
                    errorType = when {
                        // The disk-space test goes first because it matches on message text and
                        // can apply to an IOException, which would otherwise get the I/O code.
                        isDiskSpaceError(e) -> "DISK_SPACE_INSUFFICIENT"
                        e is SecurityException -> "EXTRACT_SECURITY_ERROR"
                        e is IOException -> "EXTRACT_DISK_IO_ERROR"
                        else -> null
                    }
                    false
                }
            }
            else -> {
                Log.d(TAG, "Skip non-compressed file: ${saveFile.name}")
                true
            }
        }

        // 创建 .done 标记文件
        if (success && saveDir.isDirectory && !doneFile.exists()) {
            // A non-archive file creates no directory and so gets no marker here, unless a
            // directory of that name already existed.
            doneFile.createNewFile()
            Log.d(TAG, "Created done marker: ${saveDir.name}")
        }

        // This task's own count, so two tasks ending together do not both see the last one.
        var extractedNow = -1
        if (success) {
            // A failed extraction leaves the state at EXTRACTING and touches no counter. The
            // caller then sets the cancel flag.
            mutex.withLock { downloadStates[task.id] = DownloadState.EXTRACTED }
            extractedNow = extractedCount.incrementAndGet()
            listener?.onFileExtracted(extractedNow, totalFiles, task.fileName)
            Log.d(TAG, "✓ Extracted: ${task.fileName}")
        } else {
            listener?.onExtractionFailed(task.order, task.fileName, errorType ?: "Extraction failed")
            Log.e(TAG, "✗ Extraction failed: ${task.fileName}")
        }

        // 检查所有文件解压完成
        if (verifiedSuccessCount.get() == totalFiles &&
            extractedNow == verifiedSuccessCount.get()) {
            // Needs every file verified and as many extractions as verifications, so skipped
            // non-archives count. With 3 files, it fires from the task whose extraction makes
            // extractedCount 3.
            Log.d(TAG, "✓ All files extracted, verifiedSuccessCount=${verifiedSuccessCount.get()}, extractedCount=${extractedCount.get()}, totalFiles=$totalFiles")
            listener?.onAllFilesExtracted()
        }

        return@withContext success
        }
    }

    /**
     * 取消所有下载
     */
    fun cancelAllDownloads() {
        // Tasks still waiting for a permit stop there; running ones finish their file.
        downloadsCancelled.set(true)

        // 清空状态
        downloadStates.clear()
        // The next startMultiFileDownload resets every counter again before launching.
        downloadProgress.clear()
        completedCount.set(0)
        failedCount.set(0)

        extractedCount.set(0)

        totalFiles = 0
        // With the cache emptied, any task that reaches verification afterwards finds no PatchInfo
        // and fails its check.
        patchInfosCache = emptyMap()

        Log.d(TAG, "All downloads have been cancelled")
    }

    /**
     * 判断异常是否为磁盘空间不足
     */
    private fun isDiskSpaceError(e: Throwable): Boolean {
        // Matches on the lower-cased message, so an ENOSPC error text becomes enospc. A null
        // message means it is not treated as a disk-space error.
        val msg = e.message?.lowercase() ?: return false
        return msg.contains("enospc") ||
               msg.contains("no space left") ||
               msg.contains("disk full")
    }
}
