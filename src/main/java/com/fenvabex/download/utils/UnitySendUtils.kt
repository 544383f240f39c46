/*
 * Serializes messages to JSON with JacksonUtils and passes them to
 * AndroidUnityGameV2.nativeCallback. The shared isUnityCallbackEnabled flag gates both senders:
 * when it is false they only log.
 */
package com.fenvabex.download.utils

import android.util.Log
import com.fenvabex.download.bean.BaseData
import com.fenvabex.utils.JacksonUtils
import wj.utils.AndroidUnityGameV2

var isUnityCallbackEnabled = true

fun <T> sendMessageToCpp(
    action: Int,
    status: Int,
    param: T?
) {
    if (!isUnityCallbackEnabled) {
        Log.d("UnitySendUtils", "Unity 通信已禁用: $action, $status, $param")
        return
    }

    val bean = BaseData<T>().apply {
        this.action = action
        this.status = status
        // A null param leaves data at BaseData's default instead of assigning null.
        param?.let { this.data = it }
    }
    AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(bean))
}

/**
 * Sends the object itself as the JSON, with no action or status wrapper.
 */
fun sendToCpp(bean: Any) {
    if (!isUnityCallbackEnabled) {
        Log.d("UnitySendUtils", "Unity 通信已禁用: $bean")
        return
    }
    AndroidUnityGameV2.nativeCallback(JacksonUtils.beanAsString(bean))
}
