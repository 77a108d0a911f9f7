/*
 * Serializable profit record; created_at may be null, and reward is a String rather than
 * ProfitBean's Float.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable
import java.util.Date

data class ProfitRecordBean(
    var id:Int = 0,
    var created_at : Date? = null,
    var type:Int = 0,
    var reward:String = "",
    var phone :String = "",
    var name :String = ""
):Serializable
