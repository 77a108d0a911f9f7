package com.garrolia.deyanshop.model.bean

import java.io.Serializable

//商品详情产品属性
data class AttrBean(
    var values: String = ""
):Serializable
