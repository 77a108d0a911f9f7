/*
 * Serializable data class for one goods-and-seller record with price and quantity; because every
 * parameter has a default, Kotlin also emits a no-argument constructor.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

/**
 * parent_id defaults to -1, not 0; both Date fields start null; backticks let object, a Kotlin
 * keyword, serve as a property name.
 */
data class CarBean(
        var id: Int = 0,
        var goodsid: Int = 0,
        var goods_name: String = "",
        var sellerid: Int = 0,
        var seller_name: String = "",
        var key_id: String = "",
        var key_name: String = "",
        var price: Double = 0.0,
        var num: Int = 0,
        var kc_num: Int = 0,
        var state: Int = 0,
        var onsale: Int = 0,
        var created_at: Date? = null,
        var deleted_at: Date? = null,
        var img: String = "",
        var `object`: Int = 0,
        var fare: Double = 0.0,
        var parent_id: Int = -1,
        var gid: Int = 0,
        var balance: Int = 0
) : Serializable
