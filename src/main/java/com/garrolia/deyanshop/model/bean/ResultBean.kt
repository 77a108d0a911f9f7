/*
 * Response wrapper with a non-null code and nullable message and data strings; it also nests a
 * keyword-only search item.
 */
package com.garrolia.deyanshop.model.bean

data class ResultBean (
    var code: String = "", //返回结果码。可能结果码的示例值，请参考错误码列表
    var message: String? = null, //返回描述
    var data: String? = null
) {
    override fun toString(): String {
        return "ResultBean(code='$code', message='$message', data='$data')"
    }

    data class SearchItemBean (
        var keyword: String = ""
    )
}
