/*
 * Entry point for Airwallex payments. init stores the environment flag and initialises
 * AirwallexPayManager. setProvider installs a PaymentIntentDataProvider that adds fixed fields to
 * the caller's JSON body and posts it to a place-order endpoint. startPay hands a request body to
 * AirwallexPayManager.startPayment. The skuId overload wraps the result in a callback that turns
 * success, failure and cancel into IabResult codes sent to Unity. isProductionInApp picks the
 * endpoint each time the provider runs. Unity messages join fields with the ##@## separator and go
 * to Iap_Native_Callback on __IAP_MANAGER__.
 */
package com.fenvabex.library.airwallex

import android.app.Activity
import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.fenvabex.applink.BaseData
import com.fenvabex.library.airwallex.pay.AirwallexPayCallback
import com.fenvabex.library.airwallex.pay.AirwallexPayManager
import com.fenvabex.library.airwallex.pay.PaymentIntentDataProvider
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.network.callback.StringCallback
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.utils.JacksonUtils
import com.fenvabex.utils.LogUtils
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * AirWallex 支付管理器
 * 对外提供统一的支付接口，封装 AirwallexPayManager 初始化、PaymentIntent 创建、支付流程和 Unity 回调
 */
object AirBillingManager {

    /** Unity 回调消息的动作码 */
    private const val _ACTION_AIRWALLEX_PAY = 8110

    /** 当前是否为正式环境，供内部类和方法访问 */
    internal var isProductionInApp: Boolean = true

    /**
     * Sent to Unity as value; the startPay callback here produces only Success, UserCancelled and
     * Other.
     */
    enum class IabResult(val value: Int) {
        Success(0),
        RepeatedPurchase(1),
        UserCancelled(100),
        InvalidReceipt(200),
        InvalidSku(300),
        Other(400)
    }

    /**
     * 初始化 AirwallexPayManager
     * @param application 应用实例
     * @param isProduction 是否为正式环境，false 为沙盒测试环境
     */
    fun init(
        application: Application,
        isProduction: Boolean = false
    ) {
        // The field defaults to true but this parameter defaults to false, so calling init without
        // the flag switches the provider to the test endpoint.
        isProductionInApp = isProduction
        AirwallexPayManager.init(application, isProduction)
    }

    /**
     * 设置 PaymentIntent 数据提供者，向服务端下单并解析返回结果
     */
    fun setProvider() {
        AirwallexPayManager.setPaymentIntentDataProvider(object : PaymentIntentDataProvider {
            override fun createPaymentIntent(
                packageName: String,
                requestBody: String,
                callback: PaymentIntentDataProvider.PaymentIntentCallback
            ) {
                // JSONObject throws if requestBody is not valid JSON, and nothing here catches it,
                // so it reaches whoever called createPaymentIntent.
                val requestBodyJson = JSONObject(requestBody)
                // put overwrites keys the caller already sent, e.g. a caller quantity of 3 is
                // posted as 1.
                requestBodyJson.put("bundleId", packageName)
                requestBodyJson.put("channel", "DEFAULT_CHANNEL")
                requestBodyJson.put("os", "android")
                requestBodyJson.put("devicePlatform", "Android")
                requestBodyJson.put("quantity", 1)
                // The AppsFlyer UID is read using the activity held by ModuleProvider as context.
                val appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(ModuleProvider.get().activity)
                requestBodyJson.put("appsflyerId", appsflyerId)
                // getString throws when region is missing, so callers must supply it; it is
                // captured here for handleServerResponse after the async reply.
                val countryCode = requestBodyJson.getString("region")
                val url = if (!isProductionInApp) {
                    "https://pay-test.example/airwallex/api/transactions/place"
                } else {
                    "https://pay.example/airwallex/api/transactions/place"
                }
                LogUtils.D("request body is $requestBodyJson")
                val requestBuilder = HttpRequest.ClientBuilder()
                    .addBodyParams(requestBodyJson.toString())
                    .build()
                // Asynchronous post: transport errors map to -2 (a null throwable message becomes
                // the text null), and a null or empty body maps to -1.
                HttpUtils.getInstance().post("", url, requestBuilder, object : StringCallback() {
                    override fun onFailure(throwable: Throwable) {
                        callback.onFailure(-2, throwable.message.toString())
                    }

                    override fun onSuccess(body: String?) {
                        if (body.isNullOrEmpty()) {
                            callback.onFailure(-1, "Empty response from server")
                            return
                        }
                        LogUtils.D("call back:$body")
                        // Parsing the reply and completing the callback are left to
                        // handleServerResponse.
                        PaymentIntentDataProvider.handleServerResponse(body, countryCode, callback)
                    }
                })
            }
        })
    }

    /**
     * 发起 AirWallex 支付
     * @param activity 当前 Activity
     * @param requestBody 请求参数 JSON 字符串
     * @param callback 支付回调，包含 success、failure 和 cancel 回调
     */
    fun startPay(activity: Activity, requestBody: String, callback: AirwallexPayCallback) {
        AirwallexPayManager.startPayment(activity, requestBody, callback = callback)
    }

    /**
     * 发起 AirWallex 支付（带 Unity 消息回调）
     * @param activity 当前 Activity
     * @param skuId 商品 SKU ID，用于回调时标识商品
     * @param requestBody 请求参数 JSON 字符串
     */
    fun startPay(activity: Activity, skuId: String?, requestBody: String?) {
        // A null requestBody becomes the text null through toString before it reaches the
        // provider.
        AirBillingManager.startPay(activity, requestBody.toString(), object : AirwallexPayCallback {
            override fun onSuccess(paymentIntentId: String) {
                sendMessageToUnity(IabResult.Success, skuId)
            }

            override fun onFailure(code: Int, errorMessage: String) {
                // Every failure collapses to Other (400); the numeric code is dropped and only the
                // message is forwarded.
                sendMessageToUnity(IabResult.Other, skuId, errorMessage)
            }

            override fun onCancel() {
                sendMessageToUnity(IabResult.UserCancelled, skuId)
            }
        })
    }

    /**
     * Builds action##@##result##@##sku##@##message, e.g. a cancel for sku a1 gives
     * 8110##@##100##@##a1##@## with an empty message; a null skuId is written as null.
     */
    private fun sendMessageToUnity(iabResult: IabResult, skuId: String?, message: String = "") {
        val unityMsg = StringBuilder()
        unityMsg.append(_ACTION_AIRWALLEX_PAY)
        unityMsg.append("##@##")
        unityMsg.append(iabResult.value)
        unityMsg.append("##@##")
        unityMsg.append(skuId)
        unityMsg.append("##@##")
        unityMsg.append(message)
        LogUtils.D("Send message to unity:$unityMsg")
        UnityPlayer.UnitySendMessage(
            "__IAP_MANAGER__",
            "Iap_Native_Callback",
            unityMsg.toString()
        )
    }

    /**
     * Sends the action code, the separator, then BaseData serialised by JacksonUtils with status 0
     * and data set only for non-null param, to the same Unity target.
     */
    fun <T> sendMessageToCpp(param: T?) {
        val baseData = BaseData<T>()
        baseData.action = _ACTION_AIRWALLEX_PAY
        baseData.status = 0
        param?.let {
            baseData.data = it
        }
        var callbackParams = _ACTION_AIRWALLEX_PAY.toString() + "##@##"
        callbackParams += JacksonUtils.beanAsString(baseData)
        LogUtils.D("Air pay call back params:$callbackParams")
        UnityPlayer.UnitySendMessage(
            "__IAP_MANAGER__",
            "Iap_Native_Callback",
            callbackParams
        )
    }
}
