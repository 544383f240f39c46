/*
 * Defines distinct integer action codes between 99988 and 99999 as compile-time constants, so any
 * code that dispatches on an action number can share one set of values.
 */
package com.fenvabex.download

object DownloadActions {
    const val _ACTION_DOWNLOAD = 99999
    const val _ACTION_DOWNLOAD_APK_SIZE = 99998
    const val _ACTION_INSTALL_APK = 99997
    const val _ACTION_DOWNLOAD_PATCH_URLS_CHANGE = 99995
    const val _ACTION_GET_PATCH_ASSETS = 99988
    const val _ACTION_DOWNLOAD_PATCH_URLS = 99996
    const val _ACTION_DOWNLOAD_PATCH = 99993
    const val _ACTION_DOWNLOAD_PATCH_TOTAL_BYTES = 99994
    const val _ACTION_DOWNLOAD_PATCH_PROGRESS = 99992
    const val _ACTION_DECOMPRESS_PATCH_PROGRESS = 99991
    const val _ACTION_DOWNLOAD_PATCH_STATUS = 99990
}
