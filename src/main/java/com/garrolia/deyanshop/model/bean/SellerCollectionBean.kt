/*
 * Pairs uid and sid with a nullable seller list that defaults to null.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class SellerCollectionBean(
    var uid: Int = 0,           // 用户id
    var sid: Int = 0,           // 操作的sellerid
    var sellerCollects: List<SellerBean>? = null    // 商家列表
) : Serializable
