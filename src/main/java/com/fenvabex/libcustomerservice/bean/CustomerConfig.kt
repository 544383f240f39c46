/*
 * Immutable settings for the customer-service SDK; Builder lets callers set the four strings one
 * property at a time, and build() copies them into a new instance.
 */
package com.fenvabex.libcustomerservice.bean

/**
 * 客服 SDK 初始化配置
 */
data class CustomerConfig(
    val userId: String,
    val userSig: String,
    val nickname: String,
    val avatarUrl: String
) {
    /**
     * 建造者模式，方便外部构建配置
     */
    class Builder {
        /**
         * Any field left unset is passed to the config as an empty string.
         */
        var userId: String = ""
        var userSig: String = ""
        var nickname: String = ""
        var avatarUrl: String = ""

        fun build(): CustomerConfig {
            return CustomerConfig(
                userId = userId,
                userSig = userSig,
                nickname = nickname,
                avatarUrl = avatarUrl
            )
        }
    }
}
