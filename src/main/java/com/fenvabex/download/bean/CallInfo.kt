package com.fenvabex.download.bean

/** 进度回调原始载荷 */
data class CallInfo(val safeDownloaded: Long, val serverTotal: Long)
