/*
 * Generic envelope pairing an action code and status with an optional payload.
 */
package com.fenvabex.download.bean

data class BaseData<T>(
    var action: Int = 0,
    var status: Int = 0,
    var data: T? = null,
)
