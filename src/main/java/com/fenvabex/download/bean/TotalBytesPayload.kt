package com.fenvabex.download.bean

import com.fasterxml.jackson.annotation.JsonProperty

/** 总字节数回调载荷 */
data class TotalBytesPayload(
    val action: Int,
    val totalBytes: Long,
    @get:JsonProperty("isResume")
    val isResume: Boolean
)
