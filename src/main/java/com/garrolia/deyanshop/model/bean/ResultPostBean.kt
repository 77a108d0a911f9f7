/*
 * Holds a code and an optional message; toString labels it ResultBean and prints null as 'null'.
 */
package com.garrolia.deyanshop.model.bean

/**
 * 无数据返回的 Bean
 */
data class ResultPostBean(
    var code: String = "",
    var message: String? =null
){
    override fun toString(): String {
        return "ResultBean(code='$code', message='$message')"
    }
}
