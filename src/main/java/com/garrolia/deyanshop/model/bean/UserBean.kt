/*
 * Holds a user's profile, login token and account figures as one mutable value object; every
 * property has a default, so it can be built with no arguments and filled in afterwards.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * Serializing this object also writes userIntrests, so that type must stay Serializable; because
 * the properties are var, changing one changes equals and hashCode.
 */
data class UserBean(
    var name:String = "",
    var phone:String = "",
    var api_token:String = "",
    var wxid:String = "",
    var qqid:String = "",
    var avatar:String? = null,
    var age :Int  = 0,
    var sex: Int? = null,
    var flag:Int = 0,
    var portalname:String = "",
    var characters:Int = 0,
    var teachername:String = "",
    var principal_phone:String = "",
    var city:String = "",
    var area:String = "",
    var truename:String = "",
    var experience:Int = 0,
    var reward:Double = 0.0,
    var retail_first:Int = 1,
    var wholesale_first:Int = 1,
    var active:Int = 1,
    var userIntrests: UserIntrestsBean?= null,
    var balance:Double = 0.0
): Serializable
