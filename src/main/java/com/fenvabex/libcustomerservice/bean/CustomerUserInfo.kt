/*
 * Holds one user's ids and profile details as mutable strings.
 */
package com.fenvabex.libcustomerservice.bean

data class CustomerUserInfo(var userId: String,
                       var userSig:String,
                       var nickname:String,
                       var avatarUrl:String)
