package com.garrolia.deyanshop.model.bean

import java.io.Serializable

/**
 * @ClassName ConfirmationOrderBean
 */
data class ConfirmationOrderBean (
        var id : Int = 0,
        var img : String = "",
        var title : String = "",
        var weight : String = "",
        var color : String = "",
        var info : String = "",
        var price : String = "",
        var number : String = ""
) : Serializable
