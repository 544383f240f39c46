package com.fenvabex.download.listener

import java.io.File

/**
 * The outcome of one file download.
 */
interface FileCallBackListener {
    /**
     * @param progress percent of the server total, 0 to 100
     * @param speed bytes per second on this connection
     */
    fun onProgress(progress: Int, safeDownloaded: Long, serverTotal: Long, speed: Float)

    fun onSuccess(file: File?)

    /**
     * @param error the error key, e.g. "TIMEOUT_ERROR"
     */
    fun onFailure(error: String)
}
