/*
 * Holds a serializable status record whose properties all have defaults, so it can be built
 * without arguments.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class StatusBean(
        var portalname: String?=null,
        var characters: Int=0,
        var teachername:String?=null,
        var principal_phone:String?=null,
        var city: String?=null,
        var area: String?=null,
        var payment_method: String?=null,
        var overrule: String?=null
):Serializable
