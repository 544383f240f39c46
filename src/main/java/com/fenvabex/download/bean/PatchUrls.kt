package com.fenvabex.download.bean

/** 补丁下载 URL 列表回调 */
data class PatchUrls(val patchUrls: List<String>)
