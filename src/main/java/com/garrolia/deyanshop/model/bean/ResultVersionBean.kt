/*
 * Holds a name with optional android and ios strings, all mutable with defaults.
 */
package com.garrolia.deyanshop.model.bean

data class ResultVersionBean(
        var name: String = "",
        var android: String? = null,
        var ios: String? = null
        ){
    /**
     * Null fields print as 'null' inside the quotes.
     */
    override fun toString(): String {
        return "ResultBean(name='$name', android='$android', ios='$ios')"
    }
}
