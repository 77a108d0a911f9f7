/*
 * Serializable brand record whose properties all default to zero or an empty string.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class BrandsBean(var id: Int = 0, var name: String = "", var logo: String = "", var typeid: Int = 0) : Serializable
