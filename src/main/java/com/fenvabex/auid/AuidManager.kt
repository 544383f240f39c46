package com.fenvabex.auid

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.fenvabex.utils.LogUtils
import java.util.UUID

/**
 * Makes the app's unique id once and keeps it. It is built from the first device id that the
 * options enable and the device gives: the Android id here, as the Google advertising and app set
 * ids come from Play services, which this build does not carry. With none, a random id is kept.
 */
object AuidManager {
    private const val PREFS = "fenvabex_auid"
    private const val KEY_AUID = "auid"

    private var context: Context? = null
    private var options: Options = Options.Builder().build()

    fun setContext(context: Context): AuidManager {
        this.context = context.applicationContext
        return this
    }

    fun setOptions(options: Options): AuidManager {
        this.options = options
        return this
    }

    fun initUniqueId() {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_AUID, null)
        if (id == null) {
            val source = deviceId(ctx)
            id = if (source != null) {
                UUID.nameUUIDFromBytes(source.toByteArray()).toString()
            } else {
                UUID.randomUUID().toString()
            }
            prefs.edit().putString(KEY_AUID, id).apply()
        }
        LogUtils.D("AUID: $id")
    }

    @SuppressLint("HardwareIds")
    private fun deviceId(ctx: Context): String? {
        if (options.androidID) {
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrEmpty()) return "android:$androidId"
        }
        return null
    }
}
