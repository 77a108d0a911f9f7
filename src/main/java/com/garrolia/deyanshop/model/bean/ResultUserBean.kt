/*
 * Holds a response code plus optional message, status and data, with data kept as a plain string.
 */
package com.garrolia.deyanshop.model.bean

data class ResultUserBean(
        var code: String = "",
        var message: String? = null,
        var status: String? = null,
        var data: String? =null
){
    override fun toString(): String {
        return "ResultBean(code='$code', message='$message',status='$status', data='$data')"
    }
}
