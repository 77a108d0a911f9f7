/*
 * Serializable person record in which mobile is the only field that cannot hold null.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class PeopleBean(
    var name: String? = "",
    var mobile: String = "",
    var avatar: String? = "",
    var phone: String? = "",
    var info: String? = ""
): Serializable
