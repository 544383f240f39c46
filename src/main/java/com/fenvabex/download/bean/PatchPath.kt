package com.fenvabex.download.bean

/** 补丁路径载荷 */
data class PatchPath(val patchPath: String)
