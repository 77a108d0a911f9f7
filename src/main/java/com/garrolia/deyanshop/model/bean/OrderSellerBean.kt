/*
 * Serializable shop name and avatar pair, both defaulting to empty strings.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class OrderSellerBean(
        //售后店铺名称
        var name:String="",
        //售后店铺头像
        var avatar:String=""
) : Serializable
