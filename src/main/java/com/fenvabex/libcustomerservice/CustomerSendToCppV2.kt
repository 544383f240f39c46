package com.fenvabex.libcustomerservice

import wj.utils.WJUtils

/**
 * Replies from the customer-service page to the game.
 */
object CustomerSendToCppV2 {
    fun sendToCpp(action: Int, message: String) {
        WJUtils.sendMessageToCpp(action, message)
    }
}
