package com.garrolia.deyanshop.model.bean

import java.io.Serializable

//地址数据bean类
data class AddrBean(
    var id: Int = 0,
    var uid: Int = 0,
    var api_token: String = "",
    var province: String = "",
    var city: String = "",
    var area: String = "",
    var address: String = "",
    var phone: String = "",
    var consignee: String = "",
    var flag: Int = 0
):Serializable
