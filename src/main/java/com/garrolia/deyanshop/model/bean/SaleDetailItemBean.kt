/*
 * One status entry of an after-sales request, tied to it by after_sales_id.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class SaleDetailItemBean(

    var id: Int? = 0,

    var after_sales_id: Int? = 0,

    var created_at: String? = "",

    var status: Int = 0,

    var updated_at: String = ""
) : Serializable
