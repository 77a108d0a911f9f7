/*
 * Process-wide singleton holding shared app state: cart and interest amounts, the signed-in user,
 * browsing history, token and header.
 */
package com.garrolia.deyanshop.utils

import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.UserBean

/**
 * 用于存储全局共享的数据实体
 */
object DataUtils {
    var carMoney : Double= 0.0
    /**
     * linkedMapOf keeps entries in insertion order.
     */
    @JvmField val datas : MutableMap<String,Any> = linkedMapOf()
    @JvmField var userBean:UserBean?= null
    /**
     * history stays null until it is assigned, whereas api_token starts as an empty string.
     */
    @JvmField var history:MutableList<GoodsBean>?= null
    @JvmField var api_token:String?= ""
    var userheader:String? = ""
    var  intrestsMoney :Double= 0.0

    // Callers also use Java-style accessors.
    fun getDatas() = datas
    fun getUserBean() = userBean
    fun setUserBean(bean: UserBean?) { userBean = bean }
    fun getHistory() = history
    fun getApi_token() = api_token
    fun setApi_token(token: String?) { api_token = token }

}
