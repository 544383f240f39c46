/*
 * Callbacks for each step of a batch of patch archives: the start with its file count, per-file
 * progress, success or failure, the batch end, MD5 results, extraction counts and a general error.
 * The per-file callbacks take the file's order and name.
 */
package com.fenvabex.download.listener

import java.io.File

/**
 * The steps of a patch batch: download, MD5 check and extraction of every archive.
 */
interface MultiFileDownloadListener {
    fun onAllDownloadsStarted(totalFiles: Int)

    /**
     * Reports a partly downloaded file already present, with its size in bytes.
     */
    fun onPartialFileDetected(order: Int, fileName: String, partialSize: Long)

    fun onFileProgress(order: Int, fileName: String, progress: Int, downloaded: Long, total: Long, speed: Float)

    fun onFileDownloaded(order: Int, fileName: String, file: File)

    fun onFileDownloadFailed(order: Int, fileName: String, error: String)

    fun onAllDownloadsCompleted(saveDir: File)

    fun onAllFilesVerified(allValid: Boolean)

    fun onFileVerified(fileName: String, isValid: Boolean)

    fun onExtractionStarted(current: Int, total: Int, fileName: String)

    fun onFileExtracted(extracted: Int, total: Int, fileName: String)

    fun onExtractionFailed(order: Int, fileName: String, error: String)

    fun onAllFilesExtracted()

    fun onError(error: String)
}
