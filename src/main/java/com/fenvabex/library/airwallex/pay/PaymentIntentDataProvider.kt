/*
 * Defines the contract an app implements to create a server-side PaymentIntent and report it back
 * to AirwallexPayManager. createPaymentIntent does the network call and answers through
 * PaymentIntentCallback; onSuccess leads to the payment sheet, and onFailure is reported to the
 * payer's callback. handleServerResponse is an optional helper that takes a response body and
 * turns it into exactly one onSuccess or onFailure call. It checks the response code, then the
 * required fields, in a fixed order.
 */
package com.fenvabex.library.airwallex.pay

import com.fenvabex.library.airwallex.bean.AirBillingErrorCode
import org.json.JSONObject

/**
 * 客户端 PaymentIntent 数据提供者
 *
 * 由 App 层（client）实现：负责发起网络请求创建服务器侧 PaymentIntent、校验返回体、
 * 解析 id / client_secret / returnUrl，并通过 [PaymentIntentCallback] 回传。
 */
interface PaymentIntentDataProvider {

    /**
     * Each creation request should answer once, through either onSuccess or onFailure. The manager
     * forwards either one to the main thread.
     */
    interface PaymentIntentCallback {
        /**
         * 创建 PaymentIntent 成功（服务器返回成功，id / client_secret / returnUrl 均已提取）
         *
         * @param paymentIntentData 服务器返回的完整 PaymentIntent JSON 字符串，
         *   用于直接解析 PaymentIntent 对象，跳过 retrievePaymentIntent 网络请求。
         *   如果 provider 无法获取完整 JSON，传入 null，SDK 会 fallback 到 retrievePaymentIntent。
         */
        fun onSuccess(
            paymentIntentId: String,
            clientSecret: String,
            returnUrl: String,
            countryCode: String,
            paymentIntentData: String? = null
        )

        /**
         * The code is passed on unchanged to AirwallexPayCallback.onFailure, so it may be a server
         * code or -1.
         */
        fun onFailure(code: Int, errorMessage: String)
    }

    /**
     * 请求服务器创建 Airwallex PaymentIntent
     *
     * 实现类应：
     * - 在线程中 POST (在这里启动线程更为方便)
     * - 校验响应 code（例如仅 code==200 继续）
     * - 从 data 中取出 returnUrl，并从 paymentIntentData 里取 id / client_secret
     * - 全部成功后仅调用一次 [PaymentIntentCallback.onSuccess]
     *
     * 这里只做网络请求，具体逻辑由调用方处理
     *
     * @param packageName 当前包名
     * @param requestBody  上层透传的账单业务 JSON
     * @param callback 结果回调
     */
    fun createPaymentIntent(packageName: String, requestBody:String, callback: PaymentIntentCallback)

    companion object {
        // Only this exact value of the top-level "code" field counts as success.
        private const val CODE_SUCCESS = 200

        /**
         * 可供实现类在拿到 HTTP body 后复用的解析方法（可选使用）
         *
         * @param responseJson 完整 JSON 响应字符串
         * @param countryCode ISO 国家码，原样透传到 onSuccess
         * @param callback 解析成功/失败均通过此 callback 回传
         */
        fun handleServerResponse(
            responseJson: String,
            countryCode: String,
            callback: PaymentIntentCallback
        ) {
            // Any parse error, including a malformed inner paymentIntentData string, ends in
            // onFailure(-1, ...). It is never thrown to the caller.
            try {
                val root = JSONObject(responseJson)
                // A missing or non-numeric code reads as -1, which fails the check below.
                val code = root.optInt("code", -1)
                if (code != CODE_SUCCESS) {
                    val msg = root.optString("message", "Unknown error")
                    // If AirBillingErrorCode knows the code, its message leads the text.
                    // Otherwise, code 500 with message "busy" becomes "Server request
                    // failed(code=500): busy".
                    val errorNo = AirBillingErrorCode.fromCode(code)
                    val errorMessage = errorNo?.let { "${it.message}(code=$code): $msg" }
                        ?: "Server request failed(code=$code): $msg"
                    callback.onFailure(code, errorMessage)
                    return
                }

                val data = root.optJSONObject("data")
                if (data == null) {
                    callback.onFailure(-1, "Missing 'data' field in server response")
                    return
                }

                // optString turns a JSON null into the text "null".
                val returnUrl = if (data.isNull("returnUrl")) "" else data.optString("returnUrl", "")
                if (returnUrl.isEmpty()) {
                    callback.onFailure(-1, "Missing 'returnUrl' in server response")
                    return
                }

                // paymentIntentData is a string field holding JSON of its own. It is parsed again
                // below, and the raw string is also passed to onSuccess.
                val paymentIntentDataStr = data.optString("paymentIntentData", "")
                if (paymentIntentDataStr.isEmpty()) {
                    callback.onFailure(-1, "Missing 'paymentIntentData' in server response")
                    return
                }

                // Fields are checked in order (returnUrl, paymentIntentData, id, client_secret),
                // so only the first missing one is reported.
                val intentJson = JSONObject(paymentIntentDataStr)
                val paymentIntentId = intentJson.optString("id", "")
                if (paymentIntentId.isEmpty()) {
                    callback.onFailure(-1, "Missing 'id' in paymentIntentData")
                    return
                }

                val clientSecret = intentJson.optString("client_secret", "")
                if (clientSecret.isEmpty()) {
                    callback.onFailure(-1, "Missing 'client_secret' in paymentIntentData")
                    return
                }

                // Passing the raw JSON lets launchHPPInternal parse the intent directly and skip
                // retrievePaymentIntent.
                callback.onSuccess(paymentIntentId, clientSecret, returnUrl, countryCode, paymentIntentDataStr)
            } catch (e: Exception) {
                callback.onFailure(-1, "Failed to parse server response: ${e.message}")
            }
        }
    }
}
