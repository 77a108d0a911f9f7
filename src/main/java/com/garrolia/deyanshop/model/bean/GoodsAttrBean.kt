package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * 商品属性
 */
data class GoodsAttrBean(var values: String="") : Serializable
