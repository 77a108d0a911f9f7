/*
 * Holds one product record as a mutable data class, with scalar price and stock fields, nested
 * evaluation, spec, seller and label beans, and support for Java serialization.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor; nested
 * beans default to null, slideList defaults to an empty list, and the object field needs backticks
 * because object is a keyword.
 */
data class GoodsBean(
    var id: Int = 0,
    var name: String = "",
    var weight: Double = 0.0,
    var volume: Double = 0.0,
    var intro: String = "",
    var market_price: Double = 0.0,
    var min_price: Double = 0.0,
    var cost_price: Double = 0.0,
    var price: Double = 0.0,
    var onsale: Int = 0,
    var num: Int = 0,
    var sellerid: Int = 0,
    var typeid: Int = 0,
    var click: Int = 0,
    var snum: Int = 0,
    var expressFee: Int = 0,
    var sales_volume: Int = 0,
    var vsc: Int = 0,
    var vxs: Int = 0,
    var slide: String = "",
    var slideList: ArrayList<String>? = arrayListOf(),
    var video_detail: String = "",
    var video_banner: String = "",
    var src: String = "",
    var time: Date? = null,
    var desc: String = "",
    var `object`: Int = 0,
    var evalsnum: EvalsBean? = null,
    var spec: List<SpecBean>? = null,
    var goodsseller: SellerBean? = null,
    var goodsspec: List<GoodsSpecBean>? = null,
    var fare: Double? = null,
    var free_people:Int?=0,
    var label: LabelBean? = null,
    var subsidy: Int? = 0
) : Serializable
