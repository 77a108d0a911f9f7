/*
 * Holds a code and an optional msg, both mutable and defaulted.
 */
package com.garrolia.deyanshop.model.bean

/**
 * 无数据返回的 Bean
 */
data class ResultMsgBean(
    var code: String = "",
    var msg: String? =null
){
    /**
     * Replaces the generated form, so a null msg prints as 'null'.
     */
    override fun toString(): String {
        return "ResultBean(code='$code', msg='$msg')"
    }
}
