/*
 * Serializable message record; every field has a default, so it builds without arguments.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

data class MessageBean(
        var id: Int = 0,
        var userIdInt: MutableList<Int>? = null,
        var title: String = "",
        var video: String = "",
        var intro: String = "",
        var content: String = "",
        var is_read: Int = 0,
        var is_pay: Int = 1, //是否支付 默认1
        var money: Float = 0.0f,
        var created_at: Date? = null
) : Serializable
