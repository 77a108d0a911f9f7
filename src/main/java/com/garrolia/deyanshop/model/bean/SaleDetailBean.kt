/*
 * Holds one after-sales request with its amount, reason, type, images, waybill data for user and
 * seller, linked order details and SaleDetailItemBean records.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * All properties have defaults, so it builds with no arguments; reason starts at 7.
 */
data class SaleDetailBean(

    var id: Int? = null,

    // 售后的金额
    var amount: String? = "",

    // 售后申请时间
    var created_at: String = "",

    var after_records: List<SaleDetailItemBean>? = null,

    var detail: OrderDetails? = null,

    var explanation: String = "",

    var image: List<String>? = null,

    var order_id: String = "",

    // 售后订单类型
    var order_type: String = "",

    var product_id: String = "",

    // 售后原因
    var reason: Int? = 7,

    var product_status: Int = 0,

    var type: Int? = null, // 售后类型

    var updated_at: String = "",

    var user_courier_company: Int = 0,

    var user_waybill_number: String = "",

    var seller_waybill_number: String = "",

    var seller_courier_company: Int = 0
) : Serializable
