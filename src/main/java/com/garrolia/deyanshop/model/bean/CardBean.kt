/*
 * Holds one card record with amount, validity and usage fields, and is Serializable so it can go
 * through Java serialization.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

data class CardBean(
    var amount: Double = 0.0,
    var created_at: String = "",
    var desc: String = "",
    var grade: MutableList<Int>? = null,
    var id:Int? = 0,
    var invalid_at: Date? = null,
    var is_used: Int = 0,
    var type: Int = 0,
    var updated_at: String = "",
    var user_id: String = "",
    var from: Int = 0
) : Serializable
