/*
 * Maps the numeric error codes of the order flow to constants, each with a fixed English message.
 * Business failures use 6000 to 6006, while request and server errors reuse 400 and 500. fromCode
 * returns null for any code not listed, such as 401.
 */
package com.fenvabex.library.airwallex.bean

/**
 * AirWallex 支付错误码枚举
 * 包含业务错误码（6000 系列）和系统错误码（400/500）
 */
enum class AirBillingErrorCode(val code: Int, val message: String) {

    /** 订单创建失败 */
    ORDER_CREATION_FAILED(6000, "Order creation failed"),

    /** 应用配置不存在 */
    APP_CONFIG_NOT_FOUND(6001, "App configuration not found"),

    /** 商品价格已变化，需要刷新后重试 */
    PRODUCT_PRICE_CHANGED(6002, "Product price has changed, please refresh and retry"),

    /** 重复的游戏服务器订单号 */
    DUPLICATE_ORDER(6003, "Duplicate game server order number"),

    /** 商品不存在 */
    PRODUCT_NOT_FOUND(6004, "Product not found"),

    /** AirWallex 支付请求失败 */
    AIRWALLEX_REQUEST_FAILED(6005, "Failed to process Airwallex payment request"),

    /** Airwallex 订单保存失败 */
    AIRWALLEX_ORDER_SAVE_FAILED(6006, "Failed to save Airwallex order to database"),

    /** 请求体提交失败 */
    AIRWALLEX_REQUEST_BODY_FAILED(400, "Failed to post request body error"),

    /** 系统内部错误 */
    AIRWALLEX_SYSTEM_ERROR(500, "Failed to INTERNAL_SERVER_ERROR");

    companion object {
        /**
         * 根据错误码获取枚举值
         */
        fun fromCode(code: Int): AirBillingErrorCode? {
            // Linear search over entries; the codes are distinct, so at most one constant matches.
            return entries.find { it.code == code }
        }
    }
}
