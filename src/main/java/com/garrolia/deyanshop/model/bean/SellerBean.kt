/*
 * Holds one seller's details as a Serializable data class where every parameter has a default, so
 * it can be built with no arguments.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class SellerBean(
    var id: Int = 0,            // id
    var name: String? = "",     // 名字
    var goods_num: Int? = 0,        //货物数
    var sellers_num: Int? = 0,      //商家数
    var desc: String? = "",          // 描述
    var linkman: String? = "",
    var phone: String? = "",
    var telnumber: String? = "",
    var address: String? = "",
    var src: String? = "",
    var logo: String? = "",
    var flag: Int = 0,
    var state: Int = 0,
    var goods: List<GoodsBean>? = null
) : Serializable
