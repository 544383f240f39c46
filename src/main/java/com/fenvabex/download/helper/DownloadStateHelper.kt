package com.fenvabex.download.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * What the downloads keep across launches: the patch URLs, whether a patch move is pending, and
 * per URL the bytes saved so far, the server total and the ETag they belong to.
 */
object DownloadStateHelper {
    private const val PREFS = "fenvabex_download_state"
    private const val KEY_PATCH_URLS = "patch_urls"
    private const val KEY_MOVE_PENDING = "move_pending"
    private const val PREFIX_DOWNLOADED = "downloaded_"
    private const val PREFIX_TOTAL = "total_"
    private const val PREFIX_ETAG = "etag_"

    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun savePatchUrls(context: Context, urls: List<String>) {
        prefs(context).edit().putString(KEY_PATCH_URLS, gson.toJson(urls)).apply()
    }

    fun getPatchUrls(context: Context): List<String>? {
        val json = prefs(context).getString(KEY_PATCH_URLS, null) ?: return null
        return gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
    }

    fun clearPatchUrls(context: Context) {
        prefs(context).edit().remove(KEY_PATCH_URLS).apply()
    }

    fun isMovePending(context: Context): Boolean = prefs(context).getBoolean(KEY_MOVE_PENDING, false)

    fun setMovePending(context: Context, pending: Boolean) {
        // Written at once: a move that dies halfway must find the flag on the next launch.
        prefs(context).edit().putBoolean(KEY_MOVE_PENDING, pending).commit()
    }

    /**
     * (bytes saved, server total, ETag) for the URL; (0, 0, null) when nothing is saved.
     */
    fun getProgressWithETag(context: Context, url: String): Triple<Long, Long, String?> {
        val prefs = prefs(context)
        return Triple(
            prefs.getLong(PREFIX_DOWNLOADED + url, 0L),
            prefs.getLong(PREFIX_TOTAL + url, 0L),
            prefs.getString(PREFIX_ETAG + url, null)
        )
    }

    fun saveProgressWithETag(context: Context, url: String, downloaded: Long, total: Long, eTag: String?) {
        prefs(context).edit()
            .putLong(PREFIX_DOWNLOADED + url, downloaded)
            .putLong(PREFIX_TOTAL + url, total)
            .putString(PREFIX_ETAG + url, eTag)
            .apply()
    }

    fun clearProgress(context: Context, url: String) {
        prefs(context).edit()
            .remove(PREFIX_DOWNLOADED + url)
            .remove(PREFIX_TOTAL + url)
            .remove(PREFIX_ETAG + url)
            .apply()
    }
}
