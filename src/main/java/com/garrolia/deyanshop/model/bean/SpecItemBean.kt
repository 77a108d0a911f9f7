/*
 * Holds one spec item record as a serializable data class, with every field defaulted.
 */
package com.garrolia.deyanshop.model.bean

import java.io.Serializable

data class SpecItemBean(
        var id: Int = 0,
        var sid: Int = 0,
        var item: String = "",
        var state: Int = 0
) : Serializable
