package com.fenvabex.download.bean

/** 补丁信息回调原始载荷 */
data class PatchInfo(val md5: String, val size: Long)
