/*
 * Resolves the md5 and size of each patch from a PatchInfo.jb URL. Results are kept in an
 * in-memory map keyed by patch name and mirrored to a JSON file in app storage. The constructor
 * loads that file first, so getPatchInfo can answer from memory before making up to three HTTP
 * attempts. fetchPatchInfos fans getPatchInfo out over many patch URLs, at most eight at a time,
 * sums their sizes into cachedTotalSize, then rewrites the file with the whole map. Map access in
 * the fetch paths goes through cacheMutex, while file writes are serialised by a separate monitor.
 */
package com.fenvabex.download.multifile

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenvabex.download.bean.PatchInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * PatchInfo 缓存管理器
 */

class PatchInfoFetcher(
    private val context: Context,
    internal val okHttpClient: OkHttpClient = OkHttpClient(),
) {
    internal val TAG = "WJUtils-PatchInfoFetcher"
    internal val gson = Gson()
    /**
     * Keyed by the last path segment before /PatchInfo.jb, so two URLs sharing that segment share
     * one entry.
     */
    internal val patchInfoCache = ConcurrentHashMap<String, PatchInfo>() // patchName -> PatchInfo
    internal val cacheMutex = Mutex()

    /**
     * Written by fetchPatchInfos, the disk load and clearCache, and read from any thread through
     * cachedTotalSize, hence volatile.
     */
    @Volatile
    private var _cachedTotalSize: Long = 0L
    val cachedTotalSize: Long get() = _cachedTotalSize

    // 持久化缓存文件，存储在 App 内部存储中
    private val cacheFile: File by lazy {
        File(context.filesDir, "patch_info_cache.json")
    }

    /**
     * Runs on the constructing thread, including file I/O and JSON parsing; a missing, blank or
     * unreadable file leaves the cache empty and the total at zero.
     */
    init {
        // 初始化时从磁盘加载缓存
        loadCacheFromDisk()
    }

    /**
     * 获取 patch 的 PatchInfo（带缓存）
     * @param url 完整的 PatchInfo.jb URL
     * @return PatchInfo 对象，如果获取失败返回 null
     */
    suspend fun getPatchInfo(url: String): PatchInfo? = withContext(Dispatchers.IO) {
        // 1. 提取 patchName 作为缓存 key（URL 去掉 /PatchInfo.jb 后的最后部分）
        val patchName = url.substringBeforeLast("/PatchInfo.jb").substringAfterLast("/")

        // 2. 先查缓存（线程安全）
        var cachedInfo: PatchInfo? = null
        // For a URL ending in a/b/p1/PatchInfo.jb the key is p1; the lock is released before any
        // network work starts.
        cacheMutex.withLock {
            cachedInfo = patchInfoCache[patchName]
            if (cachedInfo != null) {
                Log.d(TAG, "Memory cache hit for ${url.substringBeforeLast("/PatchInfo.jb")}")
            }
        }

        if (cachedInfo != null) return@withContext  cachedInfo

        // 3. 缓存没有，从网络获取
        Log.d(TAG, "Cache miss for $url, fetching from network...")

        // Three attempts in total (0..2); a retry follows both a thrown error and a response that
        // fails validation, though only thrown errors are logged.
        val maxRetries = 2
        for (attempt in 0..maxRetries) {
            if (attempt > 0) {
                // Attempt 1 waits 1500 ms and attempt 2 waits 3000 ms; attempt 0 runs at once.
                val delayMs = attempt * 1500L // 1.5s, 3s
                Log.d(TAG, "Retry #$attempt for $url, after ${delayMs}ms")
                delay(delayMs)
            }

            val result = runCatching {
                val request = Request.Builder().url(url).build()
                // use closes the response on every path, including the thrown IOExceptions.
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code}")
                    }
                    val json = response.body?.string() ?: throw IOException("Null response")
                    val patchInfo = gson.fromJson(json, PatchInfo::class.java)
                    Log.d(TAG, "Obtained the JSON: $json")
                    // Rebuilds the object from md5 and size only, so any other field in the JSON
                    // is neither cached nor returned.
                    val validatedPatchInfo = PatchInfo(
                        md5 = patchInfo.md5,
                        size = patchInfo.size
                    )
                    // Only an entry with a non-empty md5 and a positive size is cached and
                    // returned; otherwise null sends the loop to its next attempt.
                    if (validatedPatchInfo.md5.isNotEmpty() && validatedPatchInfo.size > 0L) {
                        cacheMutex.withLock {
                            patchInfoCache[patchName] = validatedPatchInfo
                        }
                        Log.d(TAG, "Cached patch info for $url")
                        validatedPatchInfo
                    } else {
                        Log.e(TAG, "Invalid patch info for $url: $validatedPatchInfo")
                        null
                    }
                }
            }

            // A non-null result ends the loop at once; after the last attempt the method returns
            // null.
            result.getOrNull()?.let { return@withContext it }

            if (attempt == maxRetries) {
                result.exceptionOrNull()?.let {
                    Log.e(TAG, "Failed to obtain patch information after ${maxRetries + 1} attempts: ${it.message}")
                }
            } else {
                result.exceptionOrNull()?.let {
                    Log.w(TAG, "Attempt #$attempt failed for $url: ${it.message}, will retry...")
                }
            }
        }

        return@withContext null
    }

    /**
     * 批量获取 PatchInfo（并发执行）
     * @param patchUrlsList 所有 patch 的 URL 列表
     * @return Pair<Long, Map<String, PatchInfo>> 返回：1. 计算出的总大小，2. 所有 patch 的信息 Map (patchUrl -> PatchInfo)
     */
    suspend fun fetchPatchInfos(
        patchUrlsList: List<String>
    ): Pair<Long, Map<String, PatchInfo>> = withContext(Dispatchers.IO) {
        // 并发执行，限制并发数为 8
        val semaphore = Semaphore(8)

        // Each URL gets its own coroutine; the semaphore lets at most eight into the fetch
        // section, and the finally block releases the permit even when getPatchInfo throws.
        val results = patchUrlsList.map { url ->
            async {
                semaphore.acquire()
                try {
                    // Patch URLs come without the file name, so a/b/p1 becomes a/b/p1/PatchInfo.jb
                    // and is cached under p1.
                    val infoUrl = url.plus("/PatchInfo.jb")
                    url to getPatchInfo(infoUrl)
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()

        // Patches whose info could not be obtained are dropped, so the map may hold fewer entries
        // than the input list.
        val patchInfoMap = results.filter { it.second != null }.associate { it.first to it.second!! }

        // The sum below covers only this call's patches and replaces the stored total, whereas the
        // disk load sums every cached entry.
        val validPatchInfos: Map<String, PatchInfo> = patchInfoMap.filter { it.value.md5.isNotEmpty() }

        // 计算总大小
        val totalSize = validPatchInfos.values.sumOf { it.size }

        // 更新缓存的 totalSize
        _cachedTotalSize = totalSize
        Log.d(TAG, "totalSize= $totalSize bytes, ${validPatchInfos.size} patch")

        // 保存到磁盘持久化
        saveCacheToDisk()

        Pair(totalSize, validPatchInfos)
    }

    /**
     * 获取当前缓存的所有 PatchInfo
     */
    suspend fun getCachedPatchInfos(patchUrlsList: List<String>): Map<String, PatchInfo> = withContext(Dispatchers.IO) {
        // Keys each lookup by the last segment of the patch URL, matching getPatchInfo's keys;
        // URLs with no cached entry are left out rather than mapped to null.
        val result = mutableMapOf<String, PatchInfo>()
        cacheMutex.withLock {
            patchUrlsList.forEach { patchUrl ->
                val patchName = patchUrl.substringAfterLast("/")
                patchInfoCache[patchName]?.let { result[patchUrl] = it }
            }
        }
        return@withContext result
    }

    /**
     * 从磁盘加载缓存
     */
    private fun loadCacheFromDisk() {
        try {
            if (cacheFile.exists()) {
                val json = cacheFile.readText()
                if (json.isNotBlank()) {
                    // TypeToken keeps the generic map type so Gson builds PatchInfo values instead
                    // of raw maps.
                    val type = object : TypeToken<Map<String, PatchInfo>>() {}.type
                    val cached: Map<String, PatchInfo>? = gson.fromJson(json, type)
                    if (cached != null) {
                        // Disk entries are merged without the md5 and size checks applied to
                        // network results.
                        patchInfoCache.putAll(cached)
                        // 同步恢复 totalSize
                        _cachedTotalSize = cached.values.sumOf { it.size }
                        Log.d(TAG, "Loaded ${cached.size} entries from disk,totalSize=$_cachedTotalSize bytes")
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable stops a corrupt file from failing construction.
            Log.e(TAG, "Failed to load cache from disk: ${e.message}")
        }
    }

    // 用于串行化磁盘写入的锁对象
    private val diskWriteLock = Any()

    /**
     * 保存缓存到磁盘
     * 
     * 使用 synchronized 确保同一时刻只有一个线程写入磁盘
     */
    private fun saveCacheToDisk() {
        synchronized(diskWriteLock) {
            try {
                // Serialises a copy of the whole map, so each save rewrites every entry.
                val json = gson.toJson(patchInfoCache.toMap())
                cacheFile.writeText(json)
                Log.d(TAG, "Saved ${patchInfoCache.size} entries to disk")
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to save cache to disk: ${e.message}")
            }
        }
    }

    /**
     * 清除缓存（包括内存和磁盘）
     * 用于 CDN 切换等需要重新获取 PatchInfo 的场景
     */
    fun clearCache() {
        // After clearing, getPatchInfo goes to the network for every patch until entries are
        // cached again.
        patchInfoCache.clear()
        _cachedTotalSize = 0L
        // 删除磁盘缓存文件
        if (cacheFile.exists()) {
            cacheFile.delete()
        }
        Log.d(TAG, "Cache cleared (CDN switch)")
    }
}
