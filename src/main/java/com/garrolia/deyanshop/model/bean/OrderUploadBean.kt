/*
 * Serializable upload payload pairing an api_token with a nullable list of OrderBean and nullable
 * totals.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class OrderUploadBean(
        var api_token:String="",
        var data:List<OrderBean>?=null,
        var total: OrderUploadTotalBean?=null
) : Serializable
