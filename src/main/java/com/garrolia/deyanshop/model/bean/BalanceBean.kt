/*
 * Holds one balance record with account, amount, reward and status; five fields are nullable, and
 * every field has a default value.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor.
 */
data class BalanceBean(
    var id: Int = 0, var account: String = "", var account_name: String = "", var method: Int = 0, var type: Int = 0,
    var amount: Double = 0.0, var reward: Double = 0.0, var status: Int = 0, var created_at: String? = "", var bank: String? = "",
    var remark: String? = "", var user_id: Int? = 0, var order_no: String? = ""
):Serializable
