/*
 * Serializable holder of amount, deduction and balance totals, each defaulting to 0.0.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class OrderUploadTotalBean(
    var total_amount :Double = 0.0,
    var total_deduction :Double = 0.0,
    var total_balance:Double = 0.0
):Serializable
