/*
 * Serializable order line item holding goods id, name, quantity, unit price, spec key and name,
 * and thumbnail, plus optional image lists and evaluation and after-sales fields.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * id and orderid default to null rather than 0; imgPath is a MutableList, so it can be changed in
 * place.
 */
data class OrderDetails(
        var id: Int? = null,
        var orderid: Int? = null,
        //商品id
        var goodsid: Int = 0,
        //商品名称
        var goods_name: String = "",
        //数量
        var num: Int = 0,
        //单价
        var price: Double = 0.0,
        //商品规格key
        var spec_key: String = "",
        //商品规格key值
        var spec_key_name: String = "",
        //缩略图
        var img: String = "",
        var imgNetUrl:List<String>?=null,
        var imgPath:MutableList<String>?=null,
        var eval_status:Int?=null,
        //售后状态集合
        var after:String?=null
) : Serializable
