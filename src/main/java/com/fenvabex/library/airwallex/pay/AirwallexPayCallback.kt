package com.fenvabex.library.airwallex.pay

/**
 * AirWallex 支付回调接口
 */
interface AirwallexPayCallback {
    /** 支付成功 */
    fun onSuccess(paymentIntentId: String)

    /** 支付失败 */
    fun onFailure(code: Int, errorMessage: String)

    /** 用户取消支付 */
    fun onCancel()
}
