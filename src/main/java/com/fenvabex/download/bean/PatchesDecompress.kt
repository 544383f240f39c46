package com.fenvabex.download.bean

/** 补丁解压进度回调载荷 */
data class PatchesDecompress(val action: Int, val count: Int, val totalCount: Int)
