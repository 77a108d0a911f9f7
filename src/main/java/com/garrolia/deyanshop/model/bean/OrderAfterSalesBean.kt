/*
 * Serializable after-sales record pairing an id with a status that defaults to -1.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class OrderAfterSalesBean(
        //售后id
        var after_id: Int = 0,
        //售后状态
        var status: Int = -1
) : Serializable
