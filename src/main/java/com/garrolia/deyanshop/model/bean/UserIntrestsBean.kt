/*
 * Level, experience and discount values nested in UserBean, Serializable so UserBean serializes
 * whole.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class UserIntrestsBean(
    var id:Int = 0,
    var experience:Int = 0,
    var lv:String? = null,
    var discount:Int = 0
): Serializable
