/*
 * Handles the archive side of a multi-file download: it pre-scans existing .zip and .zip.tmp files
 * for resume sizes, extracts each archive, moves the extracted folders into a directory under
 * filesDir, and deletes the archives. Each URL maps to a folder and an archive named after its
 * last path segment, so the URL list ties all the steps together. Moving needs a .done file inside
 * each extracted folder and halts at the first folder that cannot be moved completely, which a
 * later call with isRetry set can resume. Move failures are logged and reported through
 * sendMessageToCpp with MOVE_ERROR_CODE.
 */
package com.fenvabex.download.multifile.zip

import android.content.Context
import android.util.Log
import com.fenvabex.download.DownloadActions
import com.fenvabex.download.utils.sendMessageToCpp
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ZipControl {

    private val SUPPORTED_ARCHIVE_EXTENSIONS = setOf("zip")
    private const val BUFFER_SIZE = 8 * 1024
    private const val MOVE_ERROR_CODE = 23
    private const val TAG = "WJUtils-ZipExtractor"

    /**
     * Determine if the file is a supported ZIP archive
     */
    fun isSupportedArchive(file: File): Boolean {
        // The comparison is case-insensitive and uses only the last extension, so "A.ZIP" passes
        // and "a.zip.tmp" does not.
        val ext = file.extension.lowercase()
        return ext in SUPPORTED_ARCHIVE_EXTENSIONS
    }

    /**
     * Extract .zip file to target directory
     * @param zipFile Input ZIP compressed package
     * @param targetDir Output directory
     */
    fun extract(zipFile: File, targetDir: File): Boolean {
        if (!targetDir.exists()) targetDir.mkdirs()

        // Entries are read until nextEntry returns null, and one buffer is reused for every entry.
        // Any IOException or SecurityException propagates, so true is returned only when every
        // entry was written.
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            val buffer = ByteArray(BUFFER_SIZE)
            generateSequence { zis.nextEntry }
                .forEach { entry -> processZipEntry(zis, entry, targetDir, buffer) }
        }
        return true
    }

    /**
     * Handle individual entries inside ZIP
     */
    private fun processZipEntry(zis: ZipInputStream, entry: ZipEntry, targetDir: File, buffer: ByteArray) {
        val outputFile = File(targetDir, entry.name)
        val outputPath = outputFile.canonicalPath
        val targetPath = targetDir.canonicalPath
        // Canonical paths resolve ".." and symbolic links. With targetDir /t, an entry "../x"
        // resolves to /x, fails the "/t/" prefix test and aborts the whole extraction.
        if (outputPath != targetPath && !outputPath.startsWith(targetPath + File.separator)) {
            throw SecurityException("Invalid zip entry: ${entry.name}")
        }

        if (entry.isDirectory) {
            outputFile.mkdirs()
        } else {
            // Parent directories are created because an archive may list a file before its
            // directory entry, or without one.
            outputFile.parentFile?.mkdirs()
            BufferedOutputStream(FileOutputStream(outputFile)).use { bos ->
                var read: Int
                while (zis.read(buffer).also { read = it } > 0) {
                    bos.write(buffer, 0, read)
                }
            }
        }
        zis.closeEntry()
    }

    /**
     * Move extracted folders to the target directory on the IO dispatcher,
     * and delete the zip files in sourceDir once every folder has been moved.
     * @return Pair(moved folder count, 1 if a failure stopped the move, else 0)
     */
    suspend fun deleteAndMoveFiles(
        context: Context,
        sourceDir: File,
        moveDownloadDir: String,
        allUrls: List<String>,
        isRetry: Boolean = false
    ): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val result = moveExtractedFolders(context, sourceDir, moveDownloadDir, allUrls, isRetry)
        
        // Zips are removed only when nothing failed and every URL counts as moved; for example,
        // three URLs with moved=2 keep every archive in sourceDir.
        if (result.second <= 0 && result.first == allUrls.size) {
            // Every .zip in sourceDir is deleted, not only those named after allUrls.
            val zipFiles = sourceDir.listFiles()
                ?.filter { it.extension.equals("zip", ignoreCase = true) }
                ?: emptyList()

            zipFiles.forEach { file ->
                try {
                    if (file.delete()) Log.d(TAG, "Deleted zip: ${file.name}")
                    else Log.w(TAG, "Failed to delete zip: ${file.name}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting zip: ${file.name}", e)
                }
            }
        }
        
        result
    }

    /**
     * Move the contents of each extracted folder (named after the last URL segment)
     * into filesDir/<part of moveDownloadDir after "/files/">. Stops at the first failure.
     */
    internal fun moveExtractedFolders(
        context: Context,
        sourceDir: File,
        moveDownloadDir: String,
        allUrls: List<String>,
        isRetry: Boolean
    ): Pair<Int, Int> {
        // For "/data/user/0/app/files/games/pack" this gives "games/pack", so the target is
        // filesDir/games/pack; if "/files/" is absent, the whole string is used.
        val relativeDir = moveDownloadDir.substringAfter("/files/")

        val targetRoot = File(context.filesDir, relativeDir).apply { mkdirs() }

        Log.d(TAG, "Move target: ${targetRoot.absolutePath}, usable=${targetRoot.usableSpace}")

        var moved = 0
        var hasFailure = false

        // forEachIndexed cannot break, so after a failure each remaining index returns at once,
        // and moved counts only the folders before the first failure.
        allUrls.forEachIndexed { index, url ->
            // Once a folder fails, the remaining folders are not processed
            if (hasFailure) return@forEachIndexed

            val folderName = url.substringAfterLast("/")
            val srcDir = File(sourceDir, folderName)

            if (!srcDir.exists() || !srcDir.isDirectory) {
                // On a retry, a missing folder is taken as already moved by an earlier call and is
                // counted; on a first pass it is a failure that stops the move.
                if (isRetry) {
                    moved++
                    Log.d(TAG, "Already moved, skip: $folderName")
                    return@forEachIndexed
                } else {
                    sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "Extracted folder not found, STOP move")
                    Log.e(TAG, "Extracted folder not found, STOP move: $folderName")
                    hasFailure = true
                    return@forEachIndexed
                }
            }

            // Without .done the folder is treated as incompletely extracted, and nothing is moved
            // out of it.
            if (!File(srcDir, ".done").exists()) {
                sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "No .done marker, extraction incomplete, STOP move")
                Log.e(TAG, "No .done marker, extraction incomplete, STOP move: $folderName")
                hasFailure = true
                return@forEachIndexed
            }

            val files = srcDir.listFiles()
            if (files == null) {
                sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "listFiles() returned null, KEEP folder")
                Log.e(TAG, "listFiles() returned null, KEEP folder: $folderName")
                hasFailure = true
                return@forEachIndexed
            }

            Log.d(TAG, "Processing [$index/${allUrls.size}]: $folderName")

            var allMoved = true

            // Each top-level child except .done goes directly into targetRoot, so the extracted
            // folder's own name does not appear in the destination.
            files
                .filter { it.name != ".done" }
                .forEach { src ->
                    val target = File(targetRoot, src.name)
                    try {
                        if (src.isDirectory) {
                            val ok = mergeCopyDirectory(src, target)
                            if (ok) {
                                src.deleteRecursively()
                                Log.d(TAG, "Merged dir: ${src.name}")
                            } else {
                                allMoved = false
                                Log.e(TAG, "Merge dir incomplete, keep source: ${src.name}")
                            }
                        } else {
                            val srcSize = src.length()
                            // Whatever already holds the target name is removed first, even a
                            // directory, so the source file replaces it.
                            if (target.isDirectory) {
                                target.deleteRecursively()
                            } else if (target.exists()) {
                                target.delete()
                            }
                            
                            // renameTo is tried first. When it fails, for example across file
                            // systems, the file is copied, its length is compared with the size
                            // read before the move, and the source is deleted only after the sizes
                            // match.
                            if (src.renameTo(target)) {
                                Log.d(TAG, "Moved file: ${src.name}")
                            } else {
                                src.copyTo(target, overwrite = true)
                                if (target.length() != srcSize) {
                                    sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "target.length() != srcSize")
                                    throw IOException("size mismatch: $srcSize -> ${target.length()}")
                                }
                                src.delete()
                                Log.d(TAG, "Copied file: ${src.name}")
                            }
                        }
                    } catch (e: Exception) {
                        // A failed child stays in place and marks the folder incomplete, but the
                        // loop still tries the remaining children.
                        allMoved = false
                        sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "Failed to move:${e.message}")
                        Log.e(
                            TAG,
                            "Failed to move ${src.name}, size=${src.length()}, usable=${targetRoot.usableSpace}",
                            e
                        )
                    }
                }

            // The source folder, including .done, is deleted only after every child has moved.
            // Otherwise it is kept with .done, so a retry call passes the marker check again.
            if (allMoved) {
                srcDir.deleteRecursively()
                moved++
                Log.d(TAG, "Deleted extracted folder: $folderName")
            } else {
                hasFailure = true
                Log.e(TAG, "Move incomplete, KEEP folder for retry, STOP move: $folderName")
                return@forEachIndexed
            }
        }

        Log.d(TAG, "moveExtractedFolders finished, moved=$moved, failed=${if (hasFailure) 1 else 0}")

        // The second value is 1 on any failure and 0 otherwise; for example, four URLs where the
        // third fails return (2, 1).
        return Pair(moved, if (hasFailure) 1 else 0)
    }

    /**
     * 合并复制目录内容到目标目录
     * @param source 源目录
     * @param target 目标目录
     * @return true 表示所有文件合并成功，false 表示有文件失败
     */
    private fun mergeCopyDirectory(source: File, target: File): Boolean {
        // A plain file at the target path is replaced by a directory. An existing directory is
        // merged into, and target files the source lacks are kept.
        if (!target.exists()) {
            target.mkdirs()
        } else if (target.isFile) {
            target.delete()
            target.mkdirs()
        }

        var success = true
        // walkTopDown visits parents before children, so each directory exists before its files
        // are copied; source/a/b.txt lands at target/a/b.txt.
        source.walkTopDown().forEach { srcFile ->
            val relativePath = srcFile.relativeTo(source).path
            val targetFile = File(target, relativePath)

            if (srcFile.isDirectory) {
                targetFile.mkdirs()
            } else {
                try {
                    // A directory at a file's path is removed so that copyTo with overwrite can
                    // write the file.
                    if (targetFile.isDirectory) {
                        targetFile.deleteRecursively()
                    }
                    val srcSize = srcFile.length()
                    srcFile.copyTo(targetFile, overwrite = true)
                    if (targetFile.length() != srcSize) {
                        sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "targetFile.length() != srcSize")
                        throw IOException("size mismatch: $srcSize -> ${targetFile.length()}")
                    }
                } catch (e: Exception) {
                    sendMessageToCpp(DownloadActions._ACTION_DOWNLOAD_PATCH_STATUS, MOVE_ERROR_CODE, "Copy failed:${e.message}")
                    Log.e(
                        TAG,
                        "Copy failed: $relativePath, size=${srcFile.length()}, usable=${target.usableSpace}",
                        e
                    )
                    // A failed file only clears success; the walk goes on, and the caller then
                    // keeps the source folder.
                    success = false
                }
            }
        }
        return success
    }

    /**
     * 删除ZIP文件
     * @param zipFile ZIP文件
     * @param fileName 文件名（用于日志）
     */
    fun deleteZipFile(zipFile: File, fileName: String) {
        runCatching {
            // A missing file is a no-op, and delete failures or exceptions are only logged.
            if (zipFile.exists()) {
                if (zipFile.delete()) {
                    Log.d(TAG, "Deleted zip file: $fileName")
                } else {
                    Log.w(TAG, "Failed to delete zip file: $fileName")
                }
            }
        }.onFailure { e ->
            Log.e(TAG, "Error deleting zip file: $fileName", e)
        }
    }

    /**
     * 预扫描已存在的文件并计算已下载大小
     * 每个已存在文件的大小按其在 allUrls 中的下标写入 orderLastDownloaded
     */
    fun preCalculateDownloadedSize(
        allUrls: List<String>,
        targetDir: File,
        orderLastDownloaded: ConcurrentHashMap<Int, Long>
    ): Long {
        var totalDownloaded = 0L
        // When targetDir is absent, 0 is returned and orderLastDownloaded is left unchanged.
        if (!targetDir.exists()) return totalDownloaded

        allUrls.forEachIndexed { index, url ->
            val fileName = url.substringAfterLast("/") + ".zip"
            val targetFile = File(targetDir, fileName)
            val tmpFile = File(targetDir, "$fileName.tmp")

            // A finished zip takes precedence over its .tmp, and an index with neither gets no map
            // entry. For example, a 100-byte level1.zip at index 0 and a 40-byte level3.zip.tmp at
            // index 2 give {0=100, 2=40} and a total of 140.
            when {
                targetFile.exists() -> {
                    // ZIP文件已存在,记录其大小
                    val fileSize = targetFile.length()
                    totalDownloaded += fileSize
                    orderLastDownloaded[index] = fileSize
                    Log.d(TAG, "Pre-scan: $fileName exists, size=$fileSize")
                }

                tmpFile.exists() -> {
                    // 临时文件存在,记录已下载大小
                    val fileSize = tmpFile.length()
                    totalDownloaded += fileSize
                    orderLastDownloaded[index] = fileSize
                    Log.d(TAG, "Pre-scan: $fileName.tmp exists, size=$fileSize")
                }
            }
        }

        return totalDownloaded
    }
}
