/*
 * Holds one order record as plain mutable properties: buyer and seller identifiers, amounts and
 * discounts, shipping details, status codes, timestamps, the nested line items and seller, and the
 * group-buy member lists. No logic runs here; other code fills and reads the fields directly. It
 * implements Serializable, so Java serialization of an instance also serializes the nested
 * details, seller and people objects, which must be Serializable themselves whenever they are
 * non-null.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

/**
 * Every constructor parameter has a default, so the JVM class also gets a no-argument constructor.
 * The generated equals, hashCode and copy cover every property, including the lists and dates.
 * Since copy is shallow, a copied order shares those lists and dates with the original.
 */
data class OrderBean(
    var id: Int? = null,
    var no: String? = null,
    var user_type: Int = 1, //用户类型
    var goods_object: Int = 0,
    var uid: Int? = null,
    var sellerid: Int = 0, //商家ID
    var seller_name: String = "",
    var totalcast: Double = 0.0, //订单总金额
    var pay_money: Double = 0.0, //用户实际支付
    var logistics: String = "商家发货",
    var freight: Double = 0.0,//运费
    var consignee: String = "", //收货人
    var addr: String = "", //收货地址
    var phone: String = "", //收货电话
    var usernote: String? = null, //用户备注
    var deduction: Double = 0.0,//抵扣
    var first_discount: Double? = null, //首单打折
    var discount: Double = 0.0,//优惠卷打折
    var rebate: Double? = null, //  积分抵现
    var experience: Int = 0, //获得经验
    var parent_experience: Int = 0, //领导获得经验
    var courier_company: Int = 1, //快递公司
    var waybill_number: String? = null, //快递单号
    var paytime: Date? = null, //支付时间
    var senttime: Date? = null, //发货时间
    var confirmtime: Date? = null, //收货时间
    var state: Int? = null, //订单状态
    var group_status: Int? = null, //参团状态
    var modify: Int? = null, //是否被修改
    var created_at: Date? = null, //创建时间
    var updated_at: Date? = null, //更新时间
    var details: List<OrderDetails>? = null, //商品列表
    var gid: Int? = null, //团队ID

    var fare: Double? = 0.0,
    var parent_id: Int? = 0,
    var balance: Double? = 0.0,

    var free_people: Int? = null,
    var free_numbers: Int? = null,
    var still_numbers: Int? = null,
    var goods_numbers: Int? = null,
    var seller: OrderSellerBean? = null,
    var avatar: String? = null,
    var name: String? = null,
    var group_people: String? = null,
    var ended_at: Date? = null,
    var coupon_id: Int? = null,
    var card: String? = null,
    var mobile: String? = null,
    var tuan_users: ArrayList<PeopleBean>? = null, // 拼团团员

    var mian_users: ArrayList<PeopleBean>? = null // 免单用户
) : Serializable
