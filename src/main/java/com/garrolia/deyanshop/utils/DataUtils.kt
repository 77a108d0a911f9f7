package com.garrolia.deyanshop.utils

import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.UserBean

/**
 * 用于存储全局共享的数据实体
 */
object DataUtils {
    var carMoney : Double= 0.0
    /**
     * A linked map keeps entries in insertion order when iterated.
     */
    val datas : MutableMap<String,Any> = linkedMapOf()
    var userBean:UserBean?= null
    var history:List<GoodsBean>?= null
    var api_token:String?= ""
    var userheader:String? = ""
    var  intrestsMoney :Double= 0.0

}
