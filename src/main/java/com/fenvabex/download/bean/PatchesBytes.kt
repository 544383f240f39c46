package com.fenvabex.download.bean

/** 补丁进度字节回调载荷 */
data class PatchesBytes(val action: Int, val bytes: Long, val totalBytes: Long)
