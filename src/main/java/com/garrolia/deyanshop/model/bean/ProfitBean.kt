/*
 * Serializable reward summary with Float reward and sum, plus name and phone strings.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class ProfitBean(
    var id:Int =0,
    var reward:Float = 0f,
    var sum : Float = 0f,
    var name :String = "",
    var phone : String = ""
):Serializable
